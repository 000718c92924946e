package velbeVex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Whether one event of a pair directly follows the other (F or NF), and which orientation of the
 * pair this is (+ for event1 before event2, - for the reverse).
 */
public class FollowsRelation implements Writable {
	private boolean follows;
	private boolean forward;

	public FollowsRelation() {
	}

	public FollowsRelation(boolean follows, boolean forward) {
		set(follows, forward);
	}

	public void set(boolean follows, boolean forward) {
		this.follows = follows;
		this.forward = forward;
	}

	public void readFields(DataInput in) throws IOException {
		follows = in.readBoolean();
		forward = in.readBoolean();
	}

	public void write(DataOutput out) throws IOException {
		out.writeBoolean(follows);
		out.writeBoolean(forward);
	}

	public String toString() {
		return (follows ? "F" : "NF") + (forward ? "+" : "-");
	}
}
