package net.rim.device.api.util;

import java.util.Vector;

/**
 * A Vector that can keep itself ordered by a Comparator. While sorting is on (setSort(true)),
 * addElement inserts each element at its place in the order, after any equal elements; reSort()
 * sorts the current contents once. Sorting starts off, and setting a comparator does not sort.
 */
public class SimpleSortingVector extends Vector<Object> {
	private Comparator comparator;
	private boolean sort;

	public synchronized void setSortComparator(Comparator c) {
		comparator = c;
	}

	/** Turning sorting on also sorts the current contents. */
	public synchronized void setSort(boolean enable) {
		sort = enable;
		if (enable) {
			reSort();
		}
	}

	@Override
	public synchronized void addElement(Object obj) {
		if (!sort || comparator == null) {
			super.addElement(obj);
			return;
		}
		// Binary search for the first element that sorts after obj.
		int low = 0;
		int high = elementCount;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (comparator.compare(elementData[mid], obj) > 0) {
				high = mid;
			} else {
				low = mid + 1;
			}
		}
		insertElementAt(obj, low);
	}

	/** Sorts the elements by the comparator; does nothing without one. */
	public synchronized void reSort() {
		if (comparator == null || elementCount < 2) {
			return;
		}
		Object[] items = new Object[elementCount];
		System.arraycopy(elementData, 0, items, 0, elementCount);
		Arrays.sort(items, comparator);
		System.arraycopy(items, 0, elementData, 0, elementCount);
		modCount++;
	}
}
