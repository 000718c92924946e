/*
 * Mines a dependency graph and its split and join patterns from an event log by running five
 * Hadoop MapReduce jobs in order from main. Stage 1 groups log lines by case, orders each case's
 * events, and counts direct, two-loop, successor and occurrence relations per event pair. Stage 2
 * sums those counts and turns them into dependency values, all under one key. Stage 3, in a single
 * reducer, applies threshold rules to pick the graph's edges and writes them to one sequence file.
 * Stage 4 rereads the log, loads that file into a static DependencyGraph, and counts which
 * successor and predecessor sets each event uses per case. Stage 5 sums those counts into text
 * output.
 */
package brisaLix;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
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

public class heuristic {
	
	/**
	 * Combiner for stage 2 that sums the counts of each relation type separately for the forward
	 * (getDir true) and reverse direction of one event pair. It emits seven partial totals, one
	 * per type and direction, zero totals included, so Reduce2 can sum them again and reach the
	 * same result. COUNT is summed only on the forward side, because Reduce1 records it with both
	 * events equal, which addToOutput marks as forward.
	 */
	public static class Combine2 extends MapReduceBase implements Reducer<EventPair, WorkflowRelationExt, EventPair, WorkflowRelationExt> {
		
		public void reduce(EventPair key, Iterator<WorkflowRelationExt> values, OutputCollector<EventPair, WorkflowRelationExt> output, Reporter reporter) throws IOException {
			Integer direct1 = 0;
			Integer looptwo1 = 0;
			Integer successor1 = 0;
			Integer count = 0;
			Integer direct2 = 0;
			Integer looptwo2 = 0;
			Integer successor2 = 0;
			
			while (values.hasNext()) {
				WorkflowRelationExt wr = values.next();
				if (wr.getDir()) {
					if (wr.getType()==WfRType.DIRECT)     direct1 = direct1 + wr.getCount();
					if (wr.getType()==WfRType.LOOPTWO)    looptwo1 = looptwo1 + wr.getCount();
					if (wr.getType()==WfRType.SUCCESSOR)  successor1 = successor1 + wr.getCount();
					if (wr.getType()==WfRType.COUNT)      count = count + wr.getCount();
				} else {
					if (wr.getType()==WfRType.DIRECT)     direct2 = direct2 + wr.getCount();
					if (wr.getType()==WfRType.LOOPTWO)    looptwo2 = looptwo2 + wr.getCount();
					if (wr.getType()==WfRType.SUCCESSOR)  successor2 = successor2 + wr.getCount();
				}
				// no other use for WfRType.COUNT
			}
			output.collect(key, new WorkflowRelationExt(key.getEvent1(), key.getEvent2(), WfRType.DIRECT, true, direct1));
			output.collect(key, new WorkflowRelationExt(key.getEvent1(), key.getEvent2(), WfRType.LOOPTWO, true, looptwo1));
			output.collect(key, new WorkflowRelationExt(key.getEvent1(), key.getEvent2(), WfRType.SUCCESSOR, true, successor1));
			output.collect(key, new WorkflowRelationExt(key.getEvent1(), key.getEvent2(), WfRType.COUNT, true, count));
			output.collect(key, new WorkflowRelationExt(key.getEvent1(), key.getEvent2(), WfRType.DIRECT, false, direct2));
			output.collect(key, new WorkflowRelationExt(key.getEvent1(), key.getEvent2(), WfRType.LOOPTWO, false, looptwo2));
			output.collect(key, new WorkflowRelationExt(key.getEvent1(), key.getEvent2(), WfRType.SUCCESSOR, false, successor2));
		}
	}
	
	/**
	 * Parses one raw log line into a case key and an event-with-timestamp value, so all events of
	 * a case meet in one reduce call; stages 1 and 4 both use it. The etPair and caseID fields are
	 * refilled for every line, and collect serializes them at the call.
	 */
	public static class Map1 extends MapReduceBase implements Mapper<LongWritable, Text, CaseID, EventTimestampPair> {
		private EventTimestampPair etPair = new EventTimestampPair();
		private CaseID caseID = new CaseID();
		
		/**
		 * Only lines with exactly three tab-separated fields (case, event, timestamp) are used,
		 * and other lines are skipped, as are lines whose timestamp is not in Timestamp.valueOf
		 * format.
		 */
		public void map(LongWritable key, Text value, OutputCollector<CaseID,EventTimestampPair> output, Reporter reporter) throws IOException {
			String line = value.toString();
			StringTokenizer tokenizer = new StringTokenizer(line,"\t");
			// StringTokenizer merges adjacent tabs, so a line with an empty field counts fewer
			// tokens and is skipped rather than misparsed.
			if (tokenizer.countTokens()==3) {
				caseID.set(new Text(tokenizer.nextToken()));
				try {
					etPair.set(tokenizer.nextToken(), Timestamp.valueOf(tokenizer.nextToken()));
				} catch (IllegalArgumentException e) { // not a timestamp, such as a header row
					return;
				}
				output.collect(caseID, etPair);
			}
		}
	}
	
	/**
	 * Parses the same way as Map1: a line of exactly three tab-separated fields becomes a case key
	 * and an event-timestamp value, and a line whose third field is not a timestamp is dropped.
	 */
	public static class Map4 extends MapReduceBase implements Mapper<LongWritable, Text, CaseID, EventTimestampPair> {
		private EventTimestampPair etPair = new EventTimestampPair();
		private CaseID caseID = new CaseID();
		
		public void map(LongWritable key, Text value, OutputCollector<CaseID,EventTimestampPair> output, Reporter reporter) throws IOException {
			String line = value.toString();
			StringTokenizer tokenizer = new StringTokenizer(line,"\t");
			if (tokenizer.countTokens()==3) {
				caseID.set(new Text(tokenizer.nextToken()));
				try {
					etPair.set(tokenizer.nextToken(), Timestamp.valueOf(tokenizer.nextToken()));
				} catch (IllegalArgumentException e) { // not a timestamp, such as a header row
					return;
				}
				output.collect(caseID, etPair);
			}
		}
	}
	
	
	/**
	 * Stage 1 reducer that turns the ordered events of one case into relation counts local to that
	 * case.
	 */
	public static class Reduce1 extends MapReduceBase implements Reducer<CaseID, EventTimestampPair, EventPair, WorkflowRelationExt> {
		
		/**
		 * Relation counts for the case being reduced, keyed by WorkflowRelation.toString(). It is
		 * recreated at the start of each reduce call and filled by addToOutput.
		 */
		Hashtable<String,WorkflowRelationExt> map;
		
		public void reduce(CaseID key, Iterator<EventTimestampPair> values, OutputCollector<EventPair,WorkflowRelationExt> output, Reporter reporter) throws IOException {
			SortedMap<EventTimestampPair,String> timeSorted = new TreeMap<EventTimestampPair,String>();
			
			while (values.hasNext()) {
				// Each value is copied because Hadoop reuses the object the iterator returns. The
				// TreeMap orders the copies by EventTimestampPair's ordering, and values that
				// compare equal keep a single entry.
				EventTimestampPair etPair = new EventTimestampPair(values.next());
				timeSorted.put(etPair,etPair.getEvent());
			}

			map = new Hashtable<String,WorkflowRelationExt>();
			Object[] sortedArray = timeSorted.values().toArray();
			
			// For the trace A B A C, i=0 adds COUNT(A,A), DIRECT(A,B), SUCCESSOR(A,B), then
			// LOOPTWO(A,B) and SUCCESSOR(A,A) at j=2, and SUCCESSOR(A,C) at j=3. The last position
			// adds only its COUNT.
			for (int i=0;i<sortedArray.length;i++) {
				String ev1 = (String) sortedArray[i];
				addToOutput(ev1,ev1,WfRType.COUNT);
				if (i+1<sortedArray.length) {
					String ev2 = (String) sortedArray[i+1];
					addToOutput(ev1,ev2,WfRType.DIRECT);
					addToOutput(ev1,ev2,WfRType.SUCCESSOR);
					for (int j=i+2;j<sortedArray.length;j++) {
						String ev3  = (String) sortedArray[j];
						// A two-loop is counted only for the pattern x y x with y different from
						// x, so A A A adds no LOOPTWO.
						if (j==i+2 && ev3.equals(ev1) && !ev3.equals(ev2)) addToOutput(ev1,ev2,WfRType.LOOPTWO); 
						addToOutput(ev1,ev3,WfRType.SUCCESSOR);
					}
				}
			}
			// Each distinct relation is emitted once per case with its count, keyed by its ordered
			// event pair, so stage 2 sees both directions of a pair in one group.
			for (String mapkey : map.keySet()) {
				WorkflowRelationExt wfRel = map.get(mapkey);
				output.collect(new EventPair(wfRel.getEvent1(),wfRel.getEvent2()), wfRel);
			}
		}
		
		/**
		 * Stores the pair with the lexically smaller event first and records the real direction in
		 * the flag. For example, ("B","A",DIRECT) is kept as (A,B,DIRECT,false). Equal events
		 * compare as 0 and are therefore always forward. A repeat of the same relation raises its
		 * count instead of adding an entry.
		 */
		private void addToOutput(String ev1, String ev2, WfRType type) throws IOException {
			WorkflowRelation wfRel;
			if (ev1.compareTo(ev2) <= 0) {
				wfRel = new WorkflowRelation(ev1, ev2, type, true);
			} else {
				wfRel = new WorkflowRelation(ev2, ev1, type, false);
			}
			
			WorkflowRelationExt wfRelExt = map.get(wfRel.toString());
			if (wfRelExt==null) {
				wfRelExt = new WorkflowRelationExt(wfRel, 1);
				map.put(wfRel.toString(),wfRelExt);
			} else {
				wfRelExt.incrementCount();
			}
		}
	}
	
	/**
	 * Stage 2 reducer that sums the per-case counts of one event pair the same way Combine2 does,
	 * then converts them into DependencyRelation values. Every output uses key 0, so stage 3
	 * receives all relations in one reduce call.
	 */
	public static class Reduce2 extends MapReduceBase implements Reducer<EventPair, WorkflowRelationExt, IntWritable, DependencyRelation> {
		public void reduce(EventPair key, Iterator<WorkflowRelationExt> values, OutputCollector<IntWritable,DependencyRelation> output, Reporter reporter) throws IOException {
			Integer direct1 = 0;
			Integer looptwo1 = 0;
			Integer successor1 = 0;
			Integer count = 0;
			Integer direct2 = 0;
			Integer looptwo2 = 0;
			Integer successor2 = 0;
			
			while (values.hasNext()) {
				WorkflowRelationExt wr = values.next();
				if (wr.getDir()) {
					if (wr.getType()==WfRType.DIRECT)     direct1 = direct1 + wr.getCount();
					if (wr.getType()==WfRType.LOOPTWO)    looptwo1 = looptwo1 + wr.getCount();
					if (wr.getType()==WfRType.SUCCESSOR)  successor1 = successor1 + wr.getCount();
					if (wr.getType()==WfRType.COUNT)      count = count + wr.getCount();
				} else {
					if (wr.getType()==WfRType.DIRECT)     direct2 = direct2 + wr.getCount();
					if (wr.getType()==WfRType.LOOPTWO)    looptwo2 = looptwo2 + wr.getCount();
					if (wr.getType()==WfRType.SUCCESSOR)  successor2 = successor2 + wr.getCount();
				}
				// no other use for WfRType.COUNT
			}
			// equation (1) and (2)
			IntWritable iw = new IntWritable(0);
			float dep;
			if (!key.getEvent1().equals(key.getEvent2())) {
				// For direct1=9 and direct2=1 this gives 8/11, about 0.727, for event1 to event2,
				// and the reverse value is negative and not emitted. At most one direction is
				// positive, and equal counts emit neither.
				dep = (float) (direct1-direct2)/(direct1+direct2+1);
				
				if ( dep > 0) output.collect(iw, new DependencyRelation(key.getEvent1(), key.getEvent2(), WfRType.DIRECT, (float) (direct1-direct2)/(direct1+direct2+1)));
				
				dep = (float) (direct2-direct1)/(direct1+direct2+1);
				if ( dep > 0) output.collect(iw, new DependencyRelation(key.getEvent2(), key.getEvent1(), WfRType.DIRECT, (float) (direct2-direct1)/(direct1+direct2+1)));
			} else {
				// For a pair of identical events, only the forward count exists; four direct
				// repeats give 4/5 = 0.8.
				if (direct1 > 0) output.collect(iw, new DependencyRelation(key.getEvent1(), key.getEvent2(), WfRType.DIRECT, (float) direct1/(direct1+1)));
			}
			// equation (3)
			dep = (float) (looptwo1+looptwo2)/(looptwo1+looptwo2+1);
			// The two-loop value ignores direction and is emitted both ways with the same value.
			// Three two-loops in total give 3/4 = 0.75.
			if ( dep > 0) {
				output.collect(iw, new DependencyRelation(key.getEvent1(), key.getEvent2(), WfRType.LOOPTWO, dep));
				output.collect(iw, new DependencyRelation(key.getEvent2(), key.getEvent1(), WfRType.LOOPTWO, dep));
			}
			// equation (4) and (5)
			if (successor1>0) output.collect(iw, new DependencyRelation(key.getEvent1(), key.getEvent2(), WfRType.SUCCESSOR, (float) successor1));
			if (successor2>0) output.collect(iw, new DependencyRelation(key.getEvent2(), key.getEvent1(), WfRType.SUCCESSOR, (float) successor2));
			// cluster relevant key count
			if (count > 0) output.collect(iw, new DependencyRelation(key.getEvent1(), key.getEvent2(), WfRType.COUNT, (float) count));
			
		}
	}
	
	/**
	 * Stage 3 reducer, run as the only reduce task, that gathers every dependency value into
	 * tables and selects the ordered pairs forming the dependency graph using the five thresholds.
	 */
	public static class Reduce3 extends MapReduceBase implements Reducer<IntWritable, DependencyRelation, EventPair, EventPair> {
		private static float DeltaA = 0;
		private static float DeltaL1L = 0;
		private static float DeltaL2L = 0;
		private static float DeltaLong = 0;
		private static float DeltaRel = 0;
		
		/**
		 * Reads the thresholds that main stores in the job configuration. The fields are static,
		 * so every instance in the same JVM shares them.
		 */
		public void configure(JobConf conf) {
			DeltaA=Float.parseFloat(conf.get("DeltaA"));
			DeltaL1L=Float.parseFloat(conf.get("DeltaL1L"));
			DeltaL2L=Float.parseFloat(conf.get("DeltaL2L"));
			DeltaLong=Float.parseFloat(conf.get("DeltaLong"));
			DeltaRel=Float.parseFloat(conf.get("DeltaRel"));
		}
		
		public void reduce(IntWritable key, Iterator<DependencyRelation> values, OutputCollector<EventPair, EventPair> output, Reporter reporter) throws IOException {
			
			TreeSet<Text> taskList = new TreeSet<Text>();
			TwoDimTable<Text, Text, Float> depMap = new TwoDimTable<Text, Text, Float>(new Float(0));
			TwoDimTable<Text, Text, Float> l2lMap = new TwoDimTable<Text, Text, Float>(new Float(0));
			TwoDimTable<Text, Text, Float> succMap = new TwoDimTable<Text, Text, Float>(new Float(0));
			HashMap<Text, Float> countMap = new HashMap<Text, Float>();
			
			while (values.hasNext()) {
				DependencyRelation depRel = values.next();
				taskList.add(depRel.getEvent1());
				taskList.add(depRel.getEvent2());
				if (depRel.getType()==WfRType.DIRECT)     depMap.put(depRel.getEvent1(), depRel.getEvent2(), depRel.getDep());
				if (depRel.getType()==WfRType.LOOPTWO)    l2lMap.put(depRel.getEvent1(), depRel.getEvent2(), depRel.getDep());
				if (depRel.getType()==WfRType.SUCCESSOR)    succMap.put(depRel.getEvent1(), depRel.getEvent2(), depRel.getDep());
				// countMap is keyed by the first event only, since COUNT relations always have
				// both events equal.
				if (depRel.getType()==WfRType.COUNT)    countMap.put(depRel.getEvent1(), depRel.getDep());
			}
			int i,j;
			int nTasks = taskList.size();
			Text[] tasks = taskList.toArray(new Text[0]);
			
			// compute C1
			Set<EventPair> C1 = new TreeSet<EventPair>();
			// C1 holds self-loops, meaning tasks whose dependency on themselves reaches DeltaL1L.
			for (i=0;i<nTasks;i++) if (depMap.get(tasks[i],tasks[i]) >= DeltaL1L) C1.add(new EventPair (tasks[i],tasks[i]));
			
			// compute C2
			Set<EventPair> C2 = new TreeSet<EventPair>();
			// C2 holds two-loop pairs whose tasks both have a self-dependency value of exactly 0
			// and whose two-loop value reaches DeltaL2L.
			for (i=0;i<nTasks;i++)
				for (j=0;j<nTasks;j++)
					if ( (depMap.get(tasks[i],tasks[i]) == 0) && (depMap.get(tasks[j],tasks[j]) == 0) && (l2lMap.get(tasks[i],tasks[j])  >= DeltaL2L) )
						C2.add(new EventPair(tasks[i],tasks[j]));
			
			// compute COUT
			Set<EventPair> COut = new TreeSet<EventPair>();
			// For each task, COut keeps the successor or successors with the highest dependency
			// value. Float.MIN_VALUE is the smallest positive float, so only positive values
			// qualify, and a task whose values are all zero or below gets no entry. Ties keep
			// every tied index.
			for (i=0;i<nTasks;i++) {
				float maxval = Float.MIN_VALUE;
				HashSet<Integer> maxind = new HashSet<Integer>();
				for (j=0;j<nTasks;j++)
					if (i!=j) {
						if (depMap.get(tasks[i],tasks[j]) > maxval) {
							maxval = depMap.get(tasks[i],tasks[j]);
							maxind.clear();
							maxind.add(j);
						}
						if (depMap.get(tasks[i],tasks[j]) == maxval) maxind.add(j);
					}
				for (Integer mi : maxind) COut.add(new EventPair(tasks[i], tasks[mi]));
			}
			
			// compute CIN
			Set<EventPair> CIn = new TreeSet<EventPair>();
			// CIn mirrors COut: for each task, it keeps the predecessor or predecessors with the
			// highest value, read from depMap at (j,i).
			for (i=0;i<nTasks;i++) {
				float maxval = Float.MIN_VALUE;
				HashSet<Integer> maxind = new HashSet<Integer>();
				for (j=0;j<nTasks;j++)
					if (i!=j) {
						if (depMap.get(tasks[j],tasks[i]) > maxval) {
							maxval = depMap.get(tasks[j],tasks[i]);
							maxind.clear();
							maxind.add(j);
						}
						if (depMap.get(tasks[j],tasks[i]) == maxval) maxind.add(j);
					}
				for (Integer mi : maxind) CIn.add(new EventPair(tasks[mi],tasks[i]));
			}
			
			// compute C'_OUT
			Set<EventPair> COutPrime = new TreeSet<EventPair>();
			// An out-pair (a,x) below DeltaA is dropped when (a,b) is in C2 and b's best out-pair
			// (b,y) is stronger by more than DeltaRel. For example, values of 0.6 and 0.8 differ
			// by 0.2, which exceeds 0.05, so (a,x) goes. The break leaves only the C2 loop.
			for (EventPair ep_ax : COut) {
				if (depMap.get(ep_ax.getEvent1Text(),ep_ax.getEvent2Text()) < DeltaA) 
					for (EventPair ep_by : COut)
						for (EventPair ep_ab : C2)
							if (ep_ax.getEvent1Text().equals(ep_ab.getEvent1Text()) && ep_by.getEvent1Text().equals(ep_ab.getEvent2Text())
									&& depMap.get(ep_by.getEvent1Text(),ep_by.getEvent2Text()) - depMap.get(ep_ax.getEvent1Text(),ep_ax.getEvent2Text()) > DeltaRel) {
								COutPrime.add(ep_ax);
								break;
							}
			}
						
			// The removal happens after the loops because removing from COut while iterating it
			// would throw ConcurrentModificationException.
			COut.removeAll(COutPrime);
			
			// compute C'_IN
			Set<EventPair> CInPrime = new TreeSet<EventPair>();
			// CInPrime mirrors the rule above, matching on the second event of each in-pair.
			for (EventPair ep_xa : CIn) {
				if (depMap.get(ep_xa.getEvent1Text(),ep_xa.getEvent2Text()) < DeltaA) 
					for (EventPair ep_yb : CIn)
						for (EventPair ep_ab : C2)
							if (ep_xa.getEvent2Text().equals(ep_ab.getEvent1Text()) && ep_yb.getEvent2Text().equals(ep_ab.getEvent2Text())
									&& depMap.get(ep_yb.getEvent1Text(),ep_yb.getEvent2Text()) - depMap.get(ep_xa.getEvent1Text(),ep_xa.getEvent2Text()) > DeltaRel) {
								CInPrime.add(ep_xa);
								break;
							}
			}
			CIn.removeAll(CInPrime);
			
			
			// compute C"_OUT
			Set<EventPair> COutPP = new TreeSet<EventPair>();
			// A pair (i,j) joins when its value reaches DeltaA, or when it lies within DeltaRel of
			// a remaining best out-pair of i. For example, with a best value of 0.8 and DeltaRel
			// 0.05, any value above 0.75 qualifies. A task with no COut entry can join only
			// through DeltaA.
			for (i=0;i<nTasks;i++)
				for (j=0;j<nTasks;j++) {
					if (depMap.get(tasks[i], tasks[j]) >= DeltaA) COutPP.add(new EventPair(tasks[i], tasks[j]));
					for (EventPair ep : COut)
						if ( ep.getEvent1Text().equals(tasks[i]) )
							if ( (depMap.get(ep.getEvent1Text(), ep.getEvent2Text()) - depMap.get(tasks[i],tasks[j])) < DeltaRel ) {
								COutPP.add(new EventPair(tasks[i], tasks[j]));
								break;
							}
				}
			
			// compute C"_IN
			Set<EventPair> CInPP = new TreeSet<EventPair>();
			// CInPP mirrors the rule above, comparing against the remaining best in-pairs that end
			// at task j.
			for (i=0;i<nTasks;i++)
				for (j=0;j<nTasks;j++) {
					if (depMap.get(tasks[i], tasks[j]) >= DeltaA) CInPP.add(new EventPair(tasks[i], tasks[j]));
					for (EventPair ep : CIn)
						if ( ep.getEvent2Text().equals(tasks[j]) )
							if ( (depMap.get(ep.getEvent1Text(), ep.getEvent2Text()) - depMap.get(tasks[i],tasks[j])) < DeltaRel ) {
								CInPP.add(new EventPair(tasks[i], tasks[j]));
								break;
							}
				}
			
			// compute Dependency Graph
			Set<EventPair> DG = new TreeSet<EventPair>();
			
			// The TreeSet merges pairs found by several rules into one entry, according to
			// EventPair's ordering.
			DG.addAll(C1);
			DG.addAll(C2);
			DG.addAll(CIn);
			DG.addAll(COut);
			DG.addAll(COutPP);
			DG.addAll(CInPP);
			
			// compute alpha_PrecedenceRelation for all dir(t1) and dir(t2)
			
			for(i=0;i<nTasks;i++) {
				for (j=0; j<nTasks; j++) {
					Float countSucc = succMap.get(tasks[i], tasks[j]);
					if (countSucc != null) {
						float countA = countMap.get(tasks[i]);
						float countB = countMap.get(tasks[j]);
						if ( ( (2*countSucc/(countA+countB+1) - ((2*Math.abs(countA-countB)/(countA+countB+1) ))) ) > DeltaLong ) DG.add(new EventPair(tasks[i],tasks[j]));
					}
				}
			}
			
			// Output Dependency Graph
			for (EventPair ep : DG) {
				// Each edge is written as both key and value; Reduce4 reads only the key.
				output.collect(ep, ep);
			}
		}
	}
	
	/**
	 * Stage 4 reducer that finds, for each event of one case, which of its graph successors and
	 * predecessors it actually hands to or takes from, and counts each such set within the case.
	 */
	public static class Reduce4 extends MapReduceBase implements Reducer<CaseID, EventTimestampPair, CNetAugmentation, IntWritable> {
		
		/**
		 * Loaded by the first readDG call in a JVM and reused by every later call and instance.
		 */
		private static DependencyGraph dg    = null;
		private static String dgpath;
		
		HashMap<CNetAugmentation,Integer> cnetaugs;
		Hashtable<String,WorkflowRelationExt> map;
		
		public void configure(JobConf conf) {
			dgpath=conf.get("DGPath");
		}
		
		/**
		 * Loads the single output file part-00000 of stage 3 from DGPath, recording each pair as a
		 * successor of its first event and a predecessor of its second. It polls once a second
		 * until the file exists. An exception is printed and leaves dg holding whatever was read
		 * before it, and because dg stays non-null it is not loaded again.
		 */
		public void readDG() {
			System.out.println("readDG for Reduce4 Called");
			
			if (dg==null) {
				dg = new DependencyGraph();
				System.out.println("Created new DG");
				
				EventPair key = new EventPair();
				EventPair val = new EventPair();
				SequenceFile.Reader reader = null;
				try {
					FileSystem fs = FileSystem.get(new URI(dgpath+"/part-00000"), new Configuration());
					Path  p = new Path(new URI(dgpath+"/part-00000"));
					// wait until the dependency graph of stage 3 is available
					while(!fs.exists(p)) {
						try{System.out.println("Going to sleep");Thread.sleep(1000);}catch(InterruptedException ex){Thread.currentThread().interrupt();}
					}
					reader = new SequenceFile.Reader(fs, p, new Configuration());
					
					while (reader.next(key,val)) {
						System.out.println("EventPair: "+key.toString());
						dg.addSucc(key.getEvent1(),key.getEvent2());
						dg.addPred(key.getEvent2(),key.getEvent1());
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				  finally {
					IOUtils.closeStream(reader);
				  }
			}
		}
		
		public void reduce(CaseID key, Iterator<EventTimestampPair> values, OutputCollector<CNetAugmentation,IntWritable> output, Reporter reporter) throws IOException {
			
			readDG();
			
			SortedMap<EventTimestampPair,String> timeSorted = new TreeMap<EventTimestampPair,String>();
			while (values.hasNext()) {
				EventTimestampPair etPair = new EventTimestampPair(values.next());
				timeSorted.put(etPair,etPair.getEvent());
			}
			ArrayList<String> trace = new ArrayList<String> (timeSorted.values());
			
			cnetaugs = new HashMap<CNetAugmentation,Integer>();
			int current, succind, predind;

			// Successor pass: for trace A B C and edges A→B, A→C and B→C, event A keeps B, since
			// nothing lies between them. A drops C, because B, a predecessor of C, lies in
			// between. A's set is therefore {B}.
			for(current=0; current < trace.size()-1; current++) {
				String ev1 = trace.get(current);
				Set<Text> candidates = new HashSet<Text>();
				List<String> rest = trace.subList(current+1, trace.size());
				for (String s : dg.getSucc(ev1)) {
					if (rest.contains(s)) {
						succind = rest.indexOf(s);
						Set<String> preds = new HashSet<String>(dg.getPred(s));
						// removeAll returns true when any event before the first later occurrence
						// of s is a predecessor of s, so s is kept only when none is.
						if (!preds.removeAll(rest.subList(0, succind))) candidates.add(new Text(s));
					}
				}
				if (candidates.size() > 0) addToOutput(ev1,candidates.toArray(new Text[0]),CNetType.SUCC);
			}
			
			// Predecessor pass, mirroring the successor pass: it uses the last earlier occurrence
			// of p and rejects p when a successor of p lies between it and the current event. With
			// the same trace, C keeps {B} and rejects A because B follows A.
			for(current=1; current < trace.size(); current++) {
				String ev1 = trace.get(current);
				Set<Text> candidates = new HashSet<Text>();
				List<String> rest = trace.subList(0, current);
				for (String p : dg.getPred(ev1)) {
					if (rest.contains(p)) {
						predind = rest.lastIndexOf(p);
						Set<String> succs = new HashSet<String>(dg.getSucc(p));
						if (!succs.removeAll(rest.subList(predind+1, rest.size()))) candidates.add(new Text(p));
					}
				}
				if (candidates.size() > 0) addToOutput(ev1,candidates.toArray(new Text[0]),CNetType.PRED);
			}
			
			// Counts cover this case only; stage 5 adds them up over all cases.
			for (Map.Entry<CNetAugmentation, Integer> cni : cnetaugs.entrySet())
				output.collect(cni.getKey(), new IntWritable(cni.getValue()));
		}
		
		/**
		 * Counts one occurrence of this event, candidate array and direction in cnetaugs, starting
		 * at 1; matching existing keys depends on CNetAugmentation's equals and hashCode.
		 */
		private void addToOutput(String ev1, Text[] ev2, CNetType dir) {
			CNetAugmentation cnetaug = new CNetAugmentation(ev1, ev2, dir);
			Integer count = cnetaugs.get(cnetaug);
			if (count != null) {
				count++;
				cnetaugs.put(cnetaug, count);
			} else {
				cnetaugs.put(cnetaug, new Integer(1));
			}
		}
	}
	
	/**
	 * Sums the counts of one augmentation. Stage 5 uses it as both combiner and reducer, which
	 * gives the same totals because addition is associative.
	 */
	public static class Reduce5 extends MapReduceBase implements Reducer<CNetAugmentation, IntWritable, CNetAugmentation, IntWritable> {
		public void reduce(CNetAugmentation key, Iterator<IntWritable> values, OutputCollector<CNetAugmentation,IntWritable> output, Reporter reporter) throws IOException {
			int total = 0;
			while (values.hasNext()) total = total + values.next().get();
			output.collect(key, new IntWritable(total));
		}
	}
	
	/**
	 * args[0] is the tab-separated log, and args[1] to args[5] are the output directories of
	 * stages 1 to 5, each stage reading the previous stage's output. Stage 4 reads args[0] again,
	 * plus the graph in args[3]. JobClient.runJob blocks until its job ends, so the stages run
	 * strictly in order.
	 */
	public static void main(String[] args) throws Exception {
		JobConf conf1 = new JobConf(heuristic.class);
		conf1.setJobName("HeuristicStage1");
		// k_out v_out
		conf1.setMapOutputKeyClass(CaseID.class);
		conf1.setMapOutputValueClass(EventTimestampPair.class);
		conf1.setOutputKeyClass(EventPair.class);
		conf1.setOutputValueClass(WorkflowRelationExt.class);
		conf1.setMapperClass(Map1.class);
		conf1.setReducerClass(Reduce1.class);
		conf1.setInputFormat(TextInputFormat.class);
		conf1.setOutputFormat(SequenceFileOutputFormat.class);
		FileInputFormat.setInputPaths(conf1,new Path(args[0]));
		FileOutputFormat.setOutputPath(conf1, new Path(args[1]));
		
		JobClient.runJob(conf1);
		
		JobConf conf2 = new JobConf(heuristic.class);
		conf2.setJobName("HeuristicStage2");
		// k_in v_in
		conf2.setMapOutputKeyClass(EventPair.class);
		conf2.setMapOutputValueClass(WorkflowRelationExt.class);
		// k_out v_out
		conf2.setOutputKeyClass(IntWritable.class);
		conf2.setOutputValueClass(DependencyRelation.class);
		conf2.setCombinerClass(Combine2.class);
		conf2.setReducerClass(Reduce2.class);
		conf2.setInputFormat(SequenceFileInputFormat.class);
		conf2.setOutputFormat(SequenceFileOutputFormat.class);
		FileInputFormat.setInputPaths(conf2,new Path(args[1]));
		FileOutputFormat.setOutputPath(conf2, new Path(args[2]));

		JobClient.runJob(conf2);
		
		// Non Default Arguments 6,7,8,9,10 are float thresholds for the heuristic
		//                       default is 0.9 for each, 0.05 for DeltaRel
		
		JobConf conf3 = new JobConf(heuristic.class);
		conf3.setJobName("HeuristicStage3");
		// Optional args[6] to args[10] override DeltaA, DeltaL1L, DeltaL2L, DeltaLong and
		// DeltaRel.
		if (args.length > 6) conf3.setFloat("DeltaA",Float.parseFloat(args[6]) );
		else conf3.setFloat("DeltaA",0.9f);
		if (args.length > 7) conf3.setFloat("DeltaL1L",Float.parseFloat(args[7]) );
		else conf3.setFloat("DeltaL1L",0.9f);
		if (args.length > 8) conf3.setFloat("DeltaL2L",Float.parseFloat(args[8]) );
		else conf3.setFloat("DeltaL2L",0.9f);
		if (args.length > 9) conf3.setFloat("DeltaLong",Float.parseFloat(args[9]) );
		else conf3.setFloat("DeltaLong",0.9f);
		if (args.length > 10) conf3.setFloat("DeltaRel",Float.parseFloat(args[10]) );
		else conf3.setFloat("DeltaRel",0.05f);
		// k_in v_in
		conf3.setMapOutputKeyClass(IntWritable.class);
		conf3.setMapOutputValueClass(DependencyRelation.class);
		// k_out v_out
		conf3.setOutputKeyClass(EventPair.class);
		conf3.setOutputValueClass(EventPair.class);
		// One reduce task is needed here so that every relation under key 0 meets in one call and
		// the graph lands in the single part-00000 file that Reduce4 waits for.
		conf3.setNumReduceTasks(1);
		conf3.setReducerClass(Reduce3.class);
		conf3.setInputFormat(SequenceFileInputFormat.class);
		conf3.setOutputFormat(SequenceFileOutputFormat.class);
		FileInputFormat.setInputPaths(conf3,new Path(args[2]));
		FileOutputFormat.setOutputPath(conf3, new Path(args[3]));
		
		JobClient.runJob(conf3);
		
		JobConf conf4 = new JobConf(heuristic.class);
		conf4.setJobName("HeuristicStage4");
		
		// Tells Reduce4 where to find the stage 3 graph.
		conf4.setStrings("DGPath", args[3]);
		
		DistributedCache.addCacheFile(new URI(args[3]+"/part-00000"),conf4);
		
		
		// k_in v_in
		conf4.setMapOutputKeyClass(CaseID.class);
		conf4.setMapOutputValueClass(EventTimestampPair.class);
		conf4.setMapperClass(Map1.class);
		// k_out v_out
		conf4.setOutputKeyClass(CNetAugmentation.class);
		conf4.setOutputValueClass(IntWritable.class);
		conf4.setReducerClass(Reduce4.class);
		FileInputFormat.setInputPaths(conf4, new Path(args[0]));
		FileOutputFormat.setOutputPath(conf4, new Path(args[4]));
		conf4.setOutputFormat(SequenceFileOutputFormat.class);
		
		JobClient.runJob(conf4);
		
		JobConf conf5 = new JobConf(heuristic.class);
		conf5.setJobName("HeuristicStage5");
		// k_in v_in
		conf5.setMapOutputKeyClass(CNetAugmentation.class);
		conf5.setMapOutputValueClass(IntWritable.class);
		// k_out v_out
		conf5.setOutputKeyClass(CNetAugmentation.class);
		conf5.setOutputValueClass(IntWritable.class);
		// Running the combiner and a single reducer yields one text file of totals.
		conf5.setCombinerClass(Reduce5.class);
		conf5.setNumReduceTasks(1);
		conf5.setReducerClass(Reduce5.class);
		conf5.setInputFormat(SequenceFileInputFormat.class);
		FileInputFormat.setInputPaths(conf5, new Path(args[4]));
		conf5.setOutputFormat(TextOutputFormat.class);
		FileOutputFormat.setOutputPath(conf5, new Path(args[5]));
		
		JobClient.runJob(conf5);
	}
	
	/**
	 * Appends the divider after every element, trailing one included. For example, ["a","b"] with
	 * "," gives "a,b,", and an empty array gives "".
	 */
	static String ArrayToString(Object[] a, String div) {
		String r = new String();
		for (Object i : a) r = r+i+div;
		return r;
	}
	
	/**
	 * Uses " // " as the default divider.
	 */
	static String ArrayToString(Object[] a) { return ArrayToString(a, " // "); }
	
}
