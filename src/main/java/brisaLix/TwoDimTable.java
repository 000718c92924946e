package brisaLix;

import java.util.HashMap;

/**
 * A table indexed by row and column; a missing entry reads as the default value.
 */
public class TwoDimTable<R, C, V> {
	private HashMap<R, HashMap<C, V>> rows = new HashMap<R, HashMap<C, V>>();
	private V defaultValue;

	public TwoDimTable(V defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void put(R row, C column, V value) {
		HashMap<C, V> r = rows.get(row);
		if (r == null) {
			r = new HashMap<C, V>();
			rows.put(row, r);
		}
		r.put(column, value);
	}

	public V get(R row, C column) {
		HashMap<C, V> r = rows.get(row);
		V v = (r == null) ? null : r.get(column);
		return (v == null) ? defaultValue : v;
	}
}
