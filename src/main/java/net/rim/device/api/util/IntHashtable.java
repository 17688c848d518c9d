package net.rim.device.api.util;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Map from int keys to objects. Thread-safe; keys() enumerates a snapshot of the keys taken when
 * it is called, so the table may change while the enumeration is read.
 */
public class IntHashtable {
	private final HashMap<Integer, Object> map = new HashMap<Integer, Object>();

	public synchronized Object put(int key, Object value) {
		return map.put(key, value);
	}

	public synchronized Object get(int key) {
		return map.get(key);
	}

	public synchronized Object remove(int key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized IntEnumeration keys() {
		final int[] keys = new int[map.size()];
		int n = 0;
		for (Integer k : map.keySet()) {
			keys[n++] = k;
		}
		return new IntEnumeration() {
			private int next = 0;

			public boolean hasMoreElements() {
				return next < keys.length;
			}

			public int nextElement() {
				if (next >= keys.length) {
					throw new NoSuchElementException();
				}
				return keys[next++];
			}
		};
	}
}
