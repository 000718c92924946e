/*
 * Keeps two adjacency maps from an event to its set of neighbours, one for successors and one for
 * predecessors. addSucc and addPred each fill only their own map. A caller that wants an edge
 * visible from both ends must add it to each side.
 */
package brisaLix;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The successors and predecessors of each event in the dependency graph.
 */
public class DependencyGraph {
	private HashMap<String, Set<String>> succ = new HashMap<String, Set<String>>();
	private HashMap<String, Set<String>> pred = new HashMap<String, Set<String>>();

	public void addSucc(String event, String successor) {
		add(succ, event, successor);
	}

	public void addPred(String event, String predecessor) {
		add(pred, event, predecessor);
	}

	public Collection<String> getSucc(String event) {
		return get(succ, event);
	}

	public Collection<String> getPred(String event) {
		return get(pred, event);
	}

	/**
	 * Creates an event's set on first use. A repeated pair is stored once because the set is a
	 * HashSet.
	 */
	private static void add(HashMap<String, Set<String>> m, String event, String other) {
		Set<String> s = m.get(event);
		if (s == null) {
			s = new HashSet<String>();
			m.put(event, s);
		}
		s.add(other);
	}

	private static Collection<String> get(HashMap<String, Set<String>> m, String event) {
		Set<String> s = m.get(event);
		// An unknown event gets an empty immutable set. A known event gets the live set, so later
		// adds show through a collection returned earlier.
		return (s == null) ? Collections.<String>emptySet() : s;
	}
}
