/*
 * Stores ints in an array that starts at ten slots, with count marking how many are in use; every
 * method synchronizes on the vector.
 */
package net.rim.device.api.util;

/**
 * Growable array of primitive ints.
 */
public class IntVector {
	private int[] data = new int[10];
	private int count = 0;

	public synchronized void addElement(int value) {
		if (count == data.length) {
			// The array doubles when full, so the eleventh add grows it from 10 to 20 slots and
			// copies the first ten.
			int[] bigger = new int[data.length * 2];
			System.arraycopy(data, 0, bigger, 0, count);
			data = bigger;
		}
		data[count++] = value;
	}

	public synchronized int elementAt(int index) {
		if (index < 0 || index >= count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return data[index];
	}

	public synchronized int size() {
		return count;
	}

	public synchronized void removeAllElements() {
		count = 0;
	}

	/** Returns a new array holding the elements in order. */
	public synchronized int[] toArray() {
		int[] copy = new int[count];
		System.arraycopy(data, 0, copy, 0, count);
		return copy;
	}
}
