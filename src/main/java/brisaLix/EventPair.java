/*
 * Holds an ordered pair of event names in Text form, usable as a Hadoop key or value. compareTo,
 * equals and hashCode all use event1 then event2, so (a,b) and (b,a) are distinct. The String
 * getters convert on each call, while the Text getters expose the stored objects.
 */
package brisaLix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * An ordered pair of events, or an edge of the dependency graph, sorted by the first event and
 * then the second.
 */
public class EventPair implements WritableComparable<EventPair> {
	private Text event1;
	private Text event2;

	public EventPair() {
		event1 = new Text();
		event2 = new Text();
	}

	public EventPair(String event1, String event2) {
		this(new Text(event1), new Text(event2));
	}

	public EventPair(Text event1, Text event2) {
		// Copies the Text arguments, so later changes to the caller's Text objects do not reach
		// this pair.
		this.event1 = new Text(event1);
		this.event2 = new Text(event2);
	}

	public String getEvent1() {
		return event1.toString();
	}

	public String getEvent2() {
		return event2.toString();
	}

	/**
	 * Returns the stored Text itself. readFields refills it in place, so a reference held across a
	 * reuse of this object sees the new value.
	 */
	public Text getEvent1Text() {
		return event1;
	}

	public Text getEvent2Text() {
		return event2;
	}

	public int compareTo(EventPair o) {
		int c = event1.compareTo(o.event1);
		return c != 0 ? c : event2.compareTo(o.event2);
	}

	public boolean equals(Object o) {
		return o instanceof EventPair && compareTo((EventPair) o) == 0;
	}

	public int hashCode() {
		return event1.hashCode() * 31 + event2.hashCode();
	}

	/**
	 * Refills the existing Text objects rather than allocating new ones.
	 */
	public void readFields(DataInput in) throws IOException {
		event1.readFields(in);
		event2.readFields(in);
	}

	public void write(DataOutput out) throws IOException {
		event1.write(out);
		event2.write(out);
	}

	public String toString() {
		// Gives the "a->b" form that the tests compare against.
		return event1 + "->" + event2;
	}
}
