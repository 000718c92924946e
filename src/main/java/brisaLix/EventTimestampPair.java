/*
 * Pairs an event name with a java.sql.Timestamp and serializes them as the string, the millisecond
 * time and the nanosecond part. The copy constructor copies the timestamp value. set stores the
 * given Timestamp object itself, so a caller that reuses one Timestamp for several pairs must copy
 * it first.
 */
package brisaLix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Timestamp;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * An event of a case with its timestamp. Sorts by timestamp, then by event name, so two
 * different events at one instant stay apart.
 */
public class EventTimestampPair implements WritableComparable<EventTimestampPair> {
	private String event;
	private Timestamp timestamp;

	public EventTimestampPair() {
		event = "";
		timestamp = new Timestamp(0);
	}

	public EventTimestampPair(EventTimestampPair other) {
		event = other.event;
		timestamp = new Timestamp(other.timestamp.getTime());
		// The Timestamp(long) constructor keeps only milliseconds, so setNanos restores the full
		// fractional second.
		timestamp.setNanos(other.timestamp.getNanos());
	}

	public void set(String event, Timestamp timestamp) {
		this.event = event;
		this.timestamp = timestamp;
	}

	public String getEvent() {
		return event;
	}

	public int compareTo(EventTimestampPair o) {
		// Timestamp.compareTo includes the nanos, so events less than a millisecond apart still
		// sort in time order.
		int c = timestamp.compareTo(o.timestamp);
		return c != 0 ? c : event.compareTo(o.event);
	}

	public void readFields(DataInput in) throws IOException {
		event = Text.readString(in);
		timestamp = new Timestamp(in.readLong());
		// Same two-step restore as the copy constructor, matching the long-then-int layout that
		// write produces.
		timestamp.setNanos(in.readInt());
	}

	public void write(DataOutput out) throws IOException {
		Text.writeString(out, event);
		out.writeLong(timestamp.getTime());
		out.writeInt(timestamp.getNanos());
	}
}
