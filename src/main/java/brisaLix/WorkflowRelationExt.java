/*
 * Adds an occurrence count to the workflow relation and makes it Writable. write sends event1,
 * event2, type, direction and count in that order. readFields reads them back in the same order
 * and overwrites the inherited protected fields in place.
 */
package brisaLix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * A WorkflowRelation with the number of times it was seen.
 */
public class WorkflowRelationExt extends WorkflowRelation implements Writable {
	private int count;

	public WorkflowRelationExt() {
		// An empty COUNT relation, forward direction and count zero, for Hadoop to fill via
		// readFields.
		this("", "", WfRType.COUNT, true, 0);
	}

	public WorkflowRelationExt(WorkflowRelation rel, int count) {
		// Reads the protected fields directly, sharing the relation's strings by reference.
		this(rel.event1, rel.event2, rel.type, rel.dir, count);
	}

	public WorkflowRelationExt(String event1, String event2, WfRType type, boolean dir, int count) {
		super(event1, event2, type, dir);
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Lets a caller tally repeats of the same relation on one object.
	 */
	public void incrementCount() {
		count++;
	}

	public void readFields(DataInput in) throws IOException {
		event1 = Text.readString(in);
		event2 = Text.readString(in);
		type = WritableUtils.readEnum(in, WfRType.class);
		dir = in.readBoolean();
		count = in.readInt();
	}

	public void write(DataOutput out) throws IOException {
		Text.writeString(out, event1);
		Text.writeString(out, event2);
		WritableUtils.writeEnum(out, type);
		out.writeBoolean(dir);
		out.writeInt(count);
	}
}
