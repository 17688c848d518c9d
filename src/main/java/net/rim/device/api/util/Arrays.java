package net.rim.device.api.util;

/**
 * Array helpers of the old platform.
 */
public final class Arrays {
	private Arrays() {
	}

	/**
	 * Stable merge sort of the whole array. Unlike java.util.Arrays.sort it never throws on a
	 * comparator that breaks the contract (such as a random order): the order is then simply
	 * whatever the comparisons gave.
	 */
	public static void sort(Object[] a, Comparator c) {
		if (a == null || a.length < 2) {
			return;
		}
		Object[] tmp = new Object[a.length];
		mergeSort(a, tmp, 0, a.length, c);
	}

	private static void mergeSort(Object[] a, Object[] tmp, int from, int to, Comparator c) {
		if (to - from < 8) {
			// Insertion sort for short runs.
			for (int i = from + 1; i < to; i++) {
				Object x = a[i];
				int j = i - 1;
				while (j >= from && c.compare(a[j], x) > 0) {
					a[j + 1] = a[j];
					j--;
				}
				a[j + 1] = x;
			}
			return;
		}
		int mid = (from + to) >>> 1;
		mergeSort(a, tmp, from, mid, c);
		mergeSort(a, tmp, mid, to, c);
		int i = from, j = mid, k = from;
		while (i < mid && j < to) {
			// Taking the left element on ties keeps the sort stable.
			tmp[k++] = c.compare(a[j], a[i]) < 0 ? a[j++] : a[i++];
		}
		while (i < mid) {
			tmp[k++] = a[i++];
		}
		while (j < to) {
			tmp[k++] = a[j++];
		}
		System.arraycopy(tmp, from, a, from, to - from);
	}

	/** True when the array holds an element equal to o (null matches null); false for a null array. */
	public static boolean contains(Object[] a, Object o) {
		if (a == null) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (o == null ? a[i] == null : o.equals(a[i])) {
				return true;
			}
		}
		return false;
	}
}
