/*
 * Keeps int-to-int pairs in a HashMap, boxing keys and values, and synchronizes every method on
 * the table so threads can share one.
 */
package net.rim.device.api.util;

import java.util.HashMap;

/**
 * Thread-safe map from int keys to int values.
 */
public class IntIntHashtable {
	private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

	public synchronized void put(int key, int value) {
		map.put(key, value);
	}

	public synchronized boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public synchronized void remove(int key) {
		map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}
}
