/*
 * Calls the heuristic job's reducers directly, with a lambda as the output collector and
 * Reporter.NULL. Output is gathered as strings in a set, so emission order does not matter.
 * reduce2 turns counted relations for one pair into dependency measures. reduce3 sets five
 * thresholds in a JobConf, adds a COUNT of 10 for a, b and c, and reduces everything under one
 * key. The Reduce4 test writes a small dependency graph to a sequence file named by DGPath, then
 * feeds a single trace.
 */
package brisaLix;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeuristicRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Feeds the counted relations for one pair and renders each emitted measure as "e1>e2 TYPE
	 * value".
	 */
	private Set<String> reduce2(String e1, String e2, WorkflowRelationExt... values) throws Exception {
		final Set<String> out = new HashSet<String>();
		new heuristic.Reduce2().reduce(new EventPair(e1, e2), Arrays.asList(values).iterator(),
				(IntWritable k, DependencyRelation d) -> out.add(d.getEvent1() + ">" + d.getEvent2() + " " + d.getType() + " " + d.getDep()),
				Reporter.NULL);
		return out;
	}

	@Test
	public void dependencyMeasures() throws Exception {
		// Direct counts of 9 forward and 1 back give the expected (9-1)/(9+1+1) = 8/11. The
		// successor counts come out per direction as 9.0 and 1.0.
		assertEquals(new HashSet<String>(Arrays.asList("a>b DIRECT " + 8f / 11, "a>b SUCCESSOR 9.0", "b>a SUCCESSOR 1.0")),
				reduce2("a", "b", new WorkflowRelationExt("a", "b", WfRType.DIRECT, true, 9), new WorkflowRelationExt("a", "b", WfRType.DIRECT, false, 1),
						new WorkflowRelationExt("a", "b", WfRType.SUCCESSOR, true, 9), new WorkflowRelationExt("a", "b", WfRType.SUCCESSOR, false, 1)));
		// A self-loop seen 4 times gives the expected 4/(4+1) = 0.8, and the COUNT of 5 comes out
		// unchanged.
		assertEquals(new HashSet<String>(Arrays.asList("a>a DIRECT 0.8", "a>a COUNT 5.0")),
				reduce2("a", "a", new WorkflowRelationExt("a", "a", WfRType.DIRECT, true, 4), new WorkflowRelationExt("a", "a", WfRType.COUNT, true, 5)));
		// Loop-of-two counts of 2 and 1 give the expected (2+1)/(2+1+1) = 0.75, emitted in both
		// directions.
		assertEquals(new HashSet<String>(Arrays.asList("a>b LOOPTWO 0.75", "b>a LOOPTWO 0.75")),
				reduce2("a", "b", new WorkflowRelationExt("a", "b", WfRType.LOOPTWO, true, 2), new WorkflowRelationExt("a", "b", WfRType.LOOPTWO, false, 1)));
	}

	private Set<String> reduce3(String thresholds, DependencyRelation... deps) throws Exception {
		// Thresholds arrive as one space-separated string in the order of the names below. A
		// string with fewer than five values fails at args[i].
		String[] args = thresholds.split(" ");
		JobConf conf = new JobConf();
		String[] names = { "DeltaA", "DeltaL1L", "DeltaL2L", "DeltaLong", "DeltaRel" };
		for (int i = 0; i < names.length; i++) conf.setFloat(names[i], Float.parseFloat(args[i]));
		heuristic.Reduce3 reduce3 = new heuristic.Reduce3();
		reduce3.configure(conf);
		List<DependencyRelation> values = new ArrayList<DependencyRelation>(Arrays.asList(deps));
		// Each of a, b and c gets a COUNT of 10, appended after the given relations.
		for (String e : new String[] { "a", "b", "c" }) values.add(new DependencyRelation(e, e, WfRType.COUNT, 10));
		final Set<String> out = new HashSet<String>();
		// Only the key is kept, as its "x->y" string. The value is ignored.
		reduce3.reduce(new IntWritable(0), values.iterator(), (EventPair k, EventPair v) -> out.add(k.toString()), Reporter.NULL);
		return out;
	}

	@Test
	public void thresholdsFromArgumentsDecideTheGraph() throws Exception {
		DependencyRelation[] deps = { new DependencyRelation("a", "a", WfRType.DIRECT, 0.8f), new DependencyRelation("a", "b", WfRType.DIRECT, 0.95f),
				new DependencyRelation("b", "c", WfRType.DIRECT, 0.95f), new DependencyRelation("a", "c", WfRType.SUCCESSOR, 10) };
		// With every threshold at 0.9, the 0.8 self-loop is left out. a->c still appears, although
		// its only relation is the SUCCESSOR value 10.
		assertEquals(new HashSet<String>(Arrays.asList("a->b", "b->c", "a->c")), reduce3("0.9 0.9 0.9 0.9 0.05", deps));
		// Lowering the second threshold to 0.75 keeps the 0.8 self-loop. Raising the fourth to
		// 0.96 drops a->c.
		assertEquals(new HashSet<String>(Arrays.asList("a->a", "a->b", "b->c")), reduce3("0.9 0.75 0.9 0.96 0.05", deps));
	}

	@Test
	public void keepsInputsWithinDeltaRelOfTheTargetsBest() throws Exception {
		// b's best input is a->b; c->b is within DeltaRel of it, though c's best output is c->a.
		assertEquals(new HashSet<String>(Arrays.asList("a->b", "c->a", "c->b")), reduce3("0.9 0.9 0.9 0.9 0.05", new DependencyRelation("a", "b", WfRType.DIRECT, 0.8f),
				new DependencyRelation("c", "b", WfRType.DIRECT, 0.78f), new DependencyRelation("c", "a", WfRType.DIRECT, 0.95f)));
	}

	@Test
	public void eventBetweenBlocksACandidate() throws Exception {
		String dg = folder.getRoot().getPath();
		// Writes edges a->b and c->b, each as both key and value, into the file Reduce4 reads
		// through DGPath.
		SequenceFile.Writer writer = SequenceFile.createWriter(new JobConf(), SequenceFile.Writer.file(new Path(dg, "part-00000")),
				SequenceFile.Writer.keyClass(EventPair.class), SequenceFile.Writer.valueClass(EventPair.class));
		for (EventPair ep : new EventPair[] { new EventPair("a", "b"), new EventPair("c", "b") }) writer.append(ep, ep);
		writer.close();
		JobConf conf = new JobConf();
		conf.set("DGPath", dg);
		heuristic.Reduce4 reduce4 = new heuristic.Reduce4();
		reduce4.configure(conf);
		List<EventTimestampPair> trace = new ArrayList<EventTimestampPair>();
		// Events a, c and b arrive one second apart, so c sits between a and b in the trace.
		String[] events = { "a", "c", "b" };
		for (int i = 0; i < events.length; i++) {
			EventTimestampPair et = new EventTimestampPair();
			et.set(events[i], new Timestamp(1000L * i));
			trace.add(et);
		}
		final Set<String> out = new HashSet<String>();
		reduce4.reduce(new CaseID(), trace.iterator(), (CNetAugmentation k, IntWritable v) -> out.add(k + "=" + v), Reporter.NULL);
		// No output binding is expected for a, since c comes between a and b. b's input binding
		// holds both a and c, and each binding is counted once.
		assertEquals(new HashSet<String>(Arrays.asList("c\tSUCC\tb // =1", "b\tPRED\ta // c // =1")), out);
	}
}
