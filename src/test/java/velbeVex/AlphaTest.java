/*
 * Runs the alpha pipeline end to end on a small log and checks the relation found for each ordered
 * pair in the third output directory.
 */
package velbeVex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlphaTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsCausalAndParallelPairs() throws Exception {
		File log = folder.newFile("log.tsv");
		// Case 1 orders a, b, c and case 2 orders a, c, b, so b and c follow each other in both
		// directions. The last line lacks a timestamp field.
		Files.write(log.toPath(), Arrays.asList("1\ta\t2026-01-01 10:00:00", "1\tb\t2026-01-01 10:01:00", "1\tc\t2026-01-01 10:02:00",
				"2\ta\t2026-01-02 10:00:00", "2\tc\t2026-01-02 10:01:00", "2\tb\t2026-01-02 10:02:00",
				"3\tbroken line"));
		String dir = folder.getRoot().getPath();
		// Arguments are the log path followed by three output directories.
		alpha.main(new String[] { log.getPath(), dir + "/OUT1", dir + "/OUT2", dir + "/OUT3" });
		List<String> out = Files.readAllLines(new File(dir + "/OUT3", "part-00000").toPath());
		// a is expected to cause both b and c, b and c are parallel, and each event is unrelated
		// to itself. Only pairs whose first name sorts first appear, in key order, and the
		// malformed line leaves no trace.
		assertEquals(Arrays.asList("(a,a)\ta UNRELATED a", "(a,b)\ta CAUSAL b", "(a,c)\ta CAUSAL c",
				"(b,b)\tb UNRELATED b", "(b,c)\tb PARALLEL c", "(c,c)\tc UNRELATED c"), out);
	}
}
