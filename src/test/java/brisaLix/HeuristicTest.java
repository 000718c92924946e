/*
 * Runs the whole heuristic pipeline on a generated tab-separated log, then checks the bindings
 * written to the fifth output directory.
 */
package brisaLix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeuristicTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keepsOutputsWithinDeltaRelOfTheBest() throws Exception {
		List<String> lines = new ArrayList<String>();
		// Trace a-x repeats 5 times, a-y 4 times and z-y 10 times. Each line holds a case id built
		// from trace and repeat, the event, and a time that is one minute later for the second
		// event.
		String[][] traces = { { "a", "x" }, { "a", "y" }, { "z", "y" } };
		int[] repeats = { 5, 4, 10 };
		for (int t = 0; t < traces.length; t++)
			for (int r = 0; r < repeats[t]; r++)
				for (int e = 0; e < 2; e++)
					lines.add(t + "-" + r + "\t" + traces[t][e] + "\t2026-01-01 10:0" + e + ":00");
		File log = folder.newFile("log.tsv");
		Files.write(log.toPath(), lines);
		String dir = folder.getRoot().getPath() + "/OUT";
		// Arguments are the log path followed by five output directories, OUT1 to OUT5.
		heuristic.main(new String[] { log.getPath(), dir + 1, dir + 2, dir + 3, dir + 4, dir + 5 });
		List<String> out = Files.readAllLines(new File(dir + 5, "part-00000").toPath());
		// a's output binding to y alone is expected with count 4, even though a goes to x more
		// often. y's inputs from a and from z are kept as separate bindings.
		assertTrue(out.toString(), out.contains("a\tSUCC\ty // \t4"));
		assertTrue(out.toString(), out.contains("y\tPRED\ta // \t4"));
		assertTrue(out.toString(), out.contains("y\tPRED\tz // \t10"));
	}
}
