/*
 * Holds an ordered pair of event names as Strings, usable as a Hadoop key. set lets one instance
 * be refilled, and readFields replaces both strings with newly read ones. Equality and hash follow
 * both names in order, so (a,b) and (b,a) are different keys.
 */
package velbeVex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * An ordered pair of events, sorted by the first event and then the second.
 */
public class EventPair implements WritableComparable<EventPair> {
	private String event1;
	private String event2;

	public EventPair() {
		this("", "");
	}

	public EventPair(String event1, String event2) {
		set(event1, event2);
	}

	public void set(String event1, String event2) {
		this.event1 = event1;
		this.event2 = event2;
	}

	public String getEvent1() {
		return event1;
	}

	public String getEvent2() {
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

	public void readFields(DataInput in) throws IOException {
		event1 = Text.readString(in);
		event2 = Text.readString(in);
	}

	public void write(DataOutput out) throws IOException {
		Text.writeString(out, event1);
		Text.writeString(out, event2);
	}

	public String toString() {
		// Prints "(a,b)", the key form the alpha test finds in the job output.
		return "(" + event1 + "," + event2 + ")";
	}
}
