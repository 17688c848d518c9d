package net.rim.device.api.util;

/**
 * Listener lists kept as plain arrays of strong references (net.belrazo.util.WeakListenerUtilities
 * holds weak ones). An array is never changed in place: each change returns a new array, so a
 * caller may walk the array it read while others add or remove. An empty list is null.
 */
public final class ListenerUtilities {
	private ListenerUtilities() {
	}

	/** Adds the listener unless an equal one is already there. */
	public static Object[] addListener(Object[] listeners, Object listener) {
		if (listener == null) {
			return listeners;
		}
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				if (listener.equals(listeners[i])) {
					return listeners;
				}
			}
		}
		return fastAddListener(listeners, listener);
	}

	/** Adds the listener at the end without looking for a duplicate. */
	public static Object[] fastAddListener(Object[] listeners, Object listener) {
		if (listener == null) {
			return listeners;
		}
		int n = listeners == null ? 0 : listeners.length;
		Object[] result = new Object[n + 1];
		if (n > 0) {
			System.arraycopy(listeners, 0, result, 0, n);
		}
		result[n] = listener;
		return result;
	}

	/** Removes every entry equal to the listener; returns null when none is left. */
	public static Object[] removeListener(Object[] listeners, Object listener) {
		if (listeners == null || listener == null) {
			return listeners;
		}
		int kept = 0;
		for (int i = 0; i < listeners.length; i++) {
			if (!listener.equals(listeners[i])) {
				kept++;
			}
		}
		if (kept == listeners.length) {
			return listeners;
		}
		if (kept == 0) {
			return null;
		}
		Object[] result = new Object[kept];
		int k = 0;
		for (int i = 0; i < listeners.length; i++) {
			if (!listener.equals(listeners[i])) {
				result[k++] = listeners[i];
			}
		}
		return result;
	}
}
