/*
 * Wraps one binding of an event as a Hadoop key: the event name, whether the binding is on the
 * input or output side, and the events it links to. compareTo orders by event, then direction,
 * then the events array. equals and hashCode are derived from the same three fields. write and
 * readFields use one field order: event, direction enum, element count, then each event.
 */
package brisaLix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableUtils;

/**
 * An input (PRED) or output (SUCC) binding of an event: the set of events it connects to. The set
 * is kept sorted, so the same set in any order makes the same key.
 */
public class CNetAugmentation implements WritableComparable<CNetAugmentation> {
	private Text event;
	private Text[] events;
	private CNetType dir;

	public CNetAugmentation() {
		this("", new Text[0], CNetType.PRED);
	}

	public CNetAugmentation(String event, Text[] events, CNetType dir) {
		this.event = new Text(event);
		// Cloned before sorting, so the caller's array keeps its own order.
		this.events = events.clone();
		Arrays.sort(this.events);
		this.dir = dir;
	}

	public int compareTo(CNetAugmentation o) {
		int c = event.compareTo(o.event);
		if (c == 0) c = dir.compareTo(o.dir);
		// Compares element by element up to the shorter length. If one array is a prefix of the
		// other, the length difference on the next line decides, so {a} sorts before {a,b}.
		for (int i = 0; c == 0 && i < Math.min(events.length, o.events.length); i++) c = events[i].compareTo(o.events[i]);
		return c != 0 ? c : events.length - o.events.length;
	}

	public boolean equals(Object o) {
		return o instanceof CNetAugmentation && compareTo((CNetAugmentation) o) == 0;
	}

	public int hashCode() {
		return (event.hashCode() * 31 + dir.ordinal()) * 31 + Arrays.hashCode(events);
	}

	public void readFields(DataInput in) throws IOException {
		event.readFields(in);
		dir = WritableUtils.readEnum(in, CNetType.class);
		// A fresh array and fresh Text elements replace the old ones. readFields does not sort, so
		// it relies on write having sent an already sorted array.
		events = new Text[in.readInt()];
		for (int i = 0; i < events.length; i++) {
			events[i] = new Text();
			events[i].readFields(in);
		}
	}

	public void write(DataOutput out) throws IOException {
		event.write(out);
		WritableUtils.writeEnum(out, dir);
		out.writeInt(events.length);
		for (Text t : events) t.write(out);
	}

	public String toString() {
		return event + "\t" + dir + "\t" + heuristic.ArrayToString(events);
	}
}
