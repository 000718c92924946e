package brisaLix;

/**
 * A relation of one type between two events; dir tells whether they were seen in this order.
 */
public class WorkflowRelation {
	protected String event1;
	protected String event2;
	protected WfRType type;
	protected boolean dir;

	public WorkflowRelation(String event1, String event2, WfRType type, boolean dir) {
		this.event1 = event1;
		this.event2 = event2;
		this.type = type;
		this.dir = dir;
	}

	public String getEvent1() {
		return event1;
	}

	public String getEvent2() {
		return event2;
	}

	public WfRType getType() {
		return type;
	}

	public boolean getDir() {
		return dir;
	}

	public String toString() {
		return event1 + "\t" + event2 + "\t" + type + "\t" + dir;
	}
}
