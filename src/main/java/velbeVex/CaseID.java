package velbeVex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * Key for grouping log records by case. Sorting, equality and hashing follow the wrapped Text, so
 * records with identical id bytes reach the same reduce call.
 */
public class CaseID implements WritableComparable<CaseID> {
	private Text caseID;

	public CaseID(Text id) {
		caseID = new Text(id);
	}

	/**
	 * Hadoop creates keys through this no-argument constructor and then fills them with
	 * readFields.
	 */
	public CaseID() {
		caseID = new Text();
	}
	
	public void set(Text id) {
		caseID.set(id);
	}

	public int compareTo(CaseID o) {
		return caseID.compareTo(o.caseID);
	}
	
	public boolean equals(Object o) {
		return o instanceof CaseID && caseID.equals(((CaseID) o).caseID);
	}
	
	public int hashCode() {
		return caseID.hashCode();
	}

	public void readFields(DataInput in) throws IOException {
		caseID.readFields(in);
	}

	public void write(DataOutput out) throws IOException {
		caseID.write(out);
	}
	
	public String toString() {
		return caseID.toString();
	}
}
