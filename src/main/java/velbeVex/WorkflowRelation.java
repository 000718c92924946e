/*
 * Carries two event names and one of three relation types between them. It is serialized as the
 * two strings followed by the enum. toString puts the type between the names, as in "a CAUSAL b".
 */
package velbeVex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * The ordering relation the alpha algorithm finds between two events.
 */
public class WorkflowRelation implements Writable {
	/**
	 * Exactly three kinds exist, and the default constructor uses UNRELATED.
	 */
	public enum WfRType {
		CAUSAL, PARALLEL, UNRELATED
	}

	private String event1;
	private String event2;
	private WfRType type;

	public WorkflowRelation() {
		this("", "", WfRType.UNRELATED);
	}

	public WorkflowRelation(String event1, String event2, WfRType type) {
		this.event1 = event1;
		this.event2 = event2;
		this.type = type;
	}

	/**
	 * Takes the names in the pair's own order, so the pair's first event becomes event1.
	 */
	public WorkflowRelation(EventPair pair, WfRType type) {
		this(pair.getEvent1(), pair.getEvent2(), type);
	}

	public WfRType getType() {
		return type;
	}

	public void readFields(DataInput in) throws IOException {
		event1 = Text.readString(in);
		event2 = Text.readString(in);
		// WritableUtils stores the enum by its name. Reordering the constants keeps stored data
		// readable, but renaming one does not.
		type = WritableUtils.readEnum(in, WfRType.class);
	}

	public void write(DataOutput out) throws IOException {
		Text.writeString(out, event1);
		Text.writeString(out, event2);
		WritableUtils.writeEnum(out, type);
	}

	public String toString() {
		return event1 + " " + type + " " + event2;
	}
}
