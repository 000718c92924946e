/*
 * Runs three chained MapReduce jobs over tab-separated lines of case id, event name and timestamp.
 * Stage one groups records by case, orders each case's events by time and emits, for every ordered
 * pair of event names seen in that case, whether one directly followed the other. Stage two folds
 * these flags per key into causal, parallel or unrelated relations, and stage three merges
 * duplicates into one text output. Each stage reads the sequence files the previous one wrote, so
 * the jobs must run in this order, and args must hold four paths: input, two intermediate
 * directories and final output.
 */
package velbeVex;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;

public class alpha {
	
	/**
	 * Turns each input line into a case key and an event-with-timestamp value, reusing the same
	 * two objects on every call.
	 */
	public static class Map1 extends MapReduceBase implements Mapper<LongWritable, Text, CaseID, EventTimestampPair> {
		private EventTimestampPair etPair = new EventTimestampPair();
		private CaseID caseID = new CaseID();
		
		public void map(LongWritable key, Text value, OutputCollector<CaseID, EventTimestampPair> output,
				Reporter reporter) throws IOException {
			String line = value.toString();
			StringTokenizer tokenizer = new StringTokenizer(line, "\t");
			// StringTokenizer skips empty fields, so "c1\t\tx" counts as two tokens and the line
			// is dropped along with any other line lacking exactly three fields.
			if (tokenizer.countTokens() == 3) { // just in case something unexpected is given
				caseID.set(new Text(tokenizer.nextToken()));
				// Timestamp.valueOf throws IllegalArgumentException unless the text is in
				// yyyy-mm-dd hh:mm:ss[.f] form; such a line, e.g. a header row, is skipped.
				try {
					etPair.set(tokenizer.nextToken(), Timestamp.valueOf(tokenizer.nextToken()));
				} catch (IllegalArgumentException e) {
					return;
				}
				output.collect(caseID, etPair);
			}
		}
	}
	
	/**
	 * For one case, builds the directly-follows matrix over its distinct events and emits a flag
	 * for every ordered pair of them.
	 */
	public static class Reduce1 extends MapReduceBase implements Reducer<CaseID, EventTimestampPair, EventPair, FollowsRelation> {

		public void reduce(CaseID key, Iterator<EventTimestampPair> values, OutputCollector<EventPair, FollowsRelation> output,
				Reporter reporter) throws IOException {
			FollowsRelation fr = new FollowsRelation();
			EventPair ep = new EventPair();
			// Ordering follows EventTimestampPair's compareTo; two values that compare equal
			// collapse into one TreeMap entry, so only one of them counts.
			SortedMap<EventTimestampPair, String> timeSorted = new TreeMap<EventTimestampPair, String>();
			SortedSet<String> events = new TreeSet<String>();
			while (values.hasNext()) {
				// Hadoop reuses the value object across next() calls, so each one is copied before
				// it is stored.
				EventTimestampPair etPair = new EventTimestampPair(values.next());
				timeSorted.put(etPair, etPair.getEvent());
				events.add(etPair.getEvent());
			}
			// The TreeSet yields names in ascending order, which lets binarySearch below turn a
			// name into its row or column index.
			Object[] eventArray = events.toArray();
			int numUniqueEvents = eventArray.length;
			// Follows[i][j] is true when event i was immediately followed by event j at least once
			// in this case.
			boolean[][] Follows = new boolean[numUniqueEvents][numUniqueEvents];
			Iterator<EventTimestampPair> iter = timeSorted.keySet().iterator();
			if (iter.hasNext()) {
				String ev1 = timeSorted.get(iter.next());
				while (iter.hasNext()) { // (possibly already at end of list)
					String ev2 = timeSorted.get(iter.next());
					// Each name in timeSorted was also added to events, so both searches always
					// find a non-negative index.
					int ev1idx = Arrays.binarySearch(eventArray, ev1);
					int ev2idx = Arrays.binarySearch(eventArray, ev2);
					// Row is the earlier event and column the one just after it. For the trace a,b
					// the matrix holds Follows[0][1] = true.
					Follows[ev1idx][ev2idx] = true;
					ev1 = new String(ev2); // carry this event into the next iteration as the previous one
				}
			} // possibly just one event, nothing happens
			// Emits n*n records plus n extra for the diagonal; a case with two distinct events
			// yields 4 + 2 = 6 records.
			for (int i = 0; i < numUniqueEvents; i++) {
				for (int j = 0; j < numUniqueEvents; j++) {
					// ep and fr are reused; the following nonunique FollowsRelations are combined into distinct ones later
					String ev1 = eventArray[i].toString(), ev2 = eventArray[j].toString();
					// Both orientations of one pair share a key with the lexically smaller event
					// first, and the second flag tells them apart. For a,b: i=0,j=1 gives (a,b)
					// with (true,true), and i=1,j=0 gives (a,b) with (false,false).
					if (i < j) { // event1 is earlier
						ep.set(ev1, ev2);
						fr.set(Follows[i][j], true);
					} else { // event2 is earlier
						ep.set(ev2, ev1);
						fr.set(Follows[i][j], false);
					}
					output.collect(ep, fr);
					// A diagonal pair goes out twice, once with each direction flag, so a
					// self-loop a,a yields a true flag in both directions.
					if (i == j) {
						ep.set(ev2, ev1);
						fr.set(Follows[i][j], true);
						output.collect(ep, fr);
					}
				}
			}
		}	
	}
	
	
	/**
	 * Condenses map-side duplicates so that, however many values arrive, at most four leave per
	 * key, one for each of the four string forms matched.
	 */
	public static class Combine2 extends MapReduceBase implements Reducer<EventPair, FollowsRelation,
		EventPair, FollowsRelation> {
		
		public void reduce(EventPair key, Iterator<FollowsRelation> values,
				OutputCollector<EventPair, FollowsRelation> output, Reporter reporter) throws IOException {
			// condense down to the distinct FollowsRelation types given
			boolean seenFp = false, seenNFp = false, seenFm = false, seenNFm = false;
			while (values.hasNext()) {
				FollowsRelation fr = values.next();
				if (fr.toString().equals("F+")) {
					seenFp = true;
				} if (fr.toString().equals("NF+")) {
					seenNFp = true;
				} if (fr.toString().equals("F-")) {
					seenFm = true;
				} if (fr.toString().equals("NF-")) {
					seenNFm = true;
				}
			}
			if (seenFp) output.collect(key, new FollowsRelation(true, true));
			if (seenNFp) output.collect(key, new FollowsRelation(false, true));
			if (seenFm) output.collect(key, new FollowsRelation(true, false));
			if (seenNFm) output.collect(key, new FollowsRelation(false, false));
		}
		
	}
	
	/**
	 * Classifies each pair by whether any case showed a forward or a backward direct succession.
	 */
	public static class Reduce2 extends MapReduceBase implements Reducer<EventPair, FollowsRelation, EventPair, WorkflowRelation> {
		
		public void reduce(EventPair key, Iterator<FollowsRelation> values,
				OutputCollector<EventPair, WorkflowRelation> output, Reporter reporter) throws IOException {
			// The four branches below are mutually exclusive and cover every combination, so
			// exactly one relation is emitted per key. The NF forms are ignored here; they only
			// ensure that pairs which never follow each other still reach this method and come out
			// as unrelated.
			boolean forward = false, backward = false;
			while (values.hasNext()) {
				FollowsRelation fr = values.next();
				if (fr.toString().equals("F+")) {
					forward = true;
				} if (fr.toString().equals("F-")) {
					backward = true;
				}
			}
			if (forward && ! backward) { // event1 causal before event2
				output.collect(key, new WorkflowRelation(key.getEvent1(), key.getEvent2(), WorkflowRelation.WfRType.CAUSAL));
			}
			// Here the key is swapped so the causing event comes first, which means this output
			// key is not in lexical order.
			if (backward && ! forward) { // event2 causal before event1, flip the output to get rid of negatives
				output.collect(new EventPair(key.getEvent2(), key.getEvent1()), 
						new WorkflowRelation(key.getEvent2(), key.getEvent1(), WorkflowRelation.WfRType.CAUSAL));
			}
			if (forward && backward) { // parallel
				output.collect(key, new WorkflowRelation(key.getEvent1(), key.getEvent2(), WorkflowRelation.WfRType.PARALLEL));
			}
			if (! forward && ! backward) { // no causality
				output.collect(key, new WorkflowRelation(key.getEvent1(), key.getEvent2(), WorkflowRelation.WfRType.UNRELATED));
			}
		}
		
	}
	
	/**
	 * Emits each distinct relation type once per key; input and output types match and repeating
	 * it gives the same set, which is why it can also serve as the combiner.
	 */
	public static class Reduce3 extends MapReduceBase implements Reducer<EventPair, WorkflowRelation, EventPair, WorkflowRelation> {
		
		public void reduce(EventPair key, Iterator<WorkflowRelation> values,
				OutputCollector<EventPair, WorkflowRelation> output, Reporter reporter) throws IOException {
			boolean seenCausal = false, seenParallel = false, seenUnrelated = false;
			while (values.hasNext()) {
				WorkflowRelation wfr = values.next();
				if (wfr.getType() == WorkflowRelation.WfRType.CAUSAL) {
					seenCausal = true;
				} if (wfr.getType() == WorkflowRelation.WfRType.PARALLEL) {
					seenParallel = true;
				} if (wfr.getType() == WorkflowRelation.WfRType.UNRELATED) {
					seenUnrelated = true;
				}
			}
			if (seenCausal) {
				output.collect(key, new WorkflowRelation(key, WorkflowRelation.WfRType.CAUSAL));
			}
			if (seenParallel) {
				output.collect(key, new WorkflowRelation(key, WorkflowRelation.WfRType.PARALLEL));
			}
			if (seenUnrelated) {
				output.collect(key, new WorkflowRelation(key, WorkflowRelation.WfRType.UNRELATED));
			}
		}
		
	}
	
	/**
	 * No mapper is set for stages two and three, so the default identity mapper passes records
	 * straight to their combiners and reducers.
	 */
	public static void main(String[] args) throws Exception {
		JobConf conf1 = new JobConf(alpha.class);
		conf1.setJobName("AlphaStage1");
		conf1.setMapOutputKeyClass(CaseID.class);
		conf1.setMapOutputValueClass(EventTimestampPair.class);
		conf1.setOutputKeyClass(EventPair.class);
		conf1.setOutputValueClass(FollowsRelation.class);
		conf1.setMapperClass(Map1.class);
		conf1.setReducerClass(Reduce1.class);
		conf1.setInputFormat(TextInputFormat.class);
		conf1.setOutputFormat(SequenceFileOutputFormat.class);
		FileInputFormat.setInputPaths(conf1, new Path[] { new Path(args[0]) } );
		FileOutputFormat.setOutputPath(conf1, new Path(args[1]));
		// runJob blocks until the job ends and throws if it fails, so a later stage never starts
		// on missing input.
		JobClient.runJob(conf1);
		
		JobConf conf2 = new JobConf(alpha.class);
		conf2.setJobName("AlphaStage2");
		conf2.setMapOutputKeyClass(EventPair.class);
		conf2.setMapOutputValueClass(FollowsRelation.class);
		conf2.setOutputKeyClass(EventPair.class);
		conf2.setOutputValueClass(WorkflowRelation.class);
		// Combine2 keeps the same key and value types, and the set of forms it keeps gives Reduce2
		// the same forward and backward flags, so combining cannot change results.
		conf2.setCombinerClass(Combine2.class);
		conf2.setReducerClass(Reduce2.class);
		conf2.setInputFormat(SequenceFileInputFormat.class);
		conf2.setOutputFormat(SequenceFileOutputFormat.class);
		FileInputFormat.setInputPaths(conf2, new Path[] { new Path(args[1]) } );
		FileOutputFormat.setOutputPath(conf2, new Path(args[2]));
		JobClient.runJob(conf2);

		JobConf conf3 = new JobConf(alpha.class);
		conf3.setJobName("AlphaStage3");
		conf3.setMapOutputKeyClass(EventPair.class);
		conf3.setOutputValueClass(WorkflowRelation.class);
		conf3.setOutputKeyClass(EventPair.class);
		conf3.setOutputValueClass(WorkflowRelation.class);
		conf3.setCombinerClass(Reduce3.class);
		conf3.setReducerClass(Reduce3.class);
		conf3.setInputFormat(SequenceFileInputFormat.class);
		conf3.setOutputFormat(TextOutputFormat.class);
		FileInputFormat.setInputPaths(conf3, new Path[] { new Path(args[2]) });
		FileOutputFormat.setOutputPath(conf3, new Path(args[3]));
		// A single reducer writes one output file holding every pair in key order.
		conf3.setNumReduceTasks(1);
		JobClient.runJob(conf3);
	}

}
