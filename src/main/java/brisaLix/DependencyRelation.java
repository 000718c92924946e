package brisaLix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * A measure of one type from event1 to event2. readFields makes new Text objects, so what the
 * getters handed out before stays unchanged when Hadoop refills this object.
 */
public class DependencyRelation implements Writable {
	private Text event1;
	private Text event2;
	private WfRType type;
	private float dep;

	public DependencyRelation() {
		this("", "", WfRType.COUNT, 0);
	}

	public DependencyRelation(String event1, String event2, WfRType type, float dep) {
		this.event1 = new Text(event1);
		this.event2 = new Text(event2);
		this.type = type;
		this.dep = dep;
	}

	public Text getEvent1() {
		return event1;
	}

	public Text getEvent2() {
		return event2;
	}

	public WfRType getType() {
		return type;
	}

	public float getDep() {
		return dep;
	}

	public void readFields(DataInput in) throws IOException {
		event1 = new Text();
		event1.readFields(in);
		event2 = new Text();
		event2.readFields(in);
		type = WritableUtils.readEnum(in, WfRType.class);
		dep = in.readFloat();
	}

	public void write(DataOutput out) throws IOException {
		event1.write(out);
		event2.write(out);
		WritableUtils.writeEnum(out, type);
		out.writeFloat(dep);
	}
}
