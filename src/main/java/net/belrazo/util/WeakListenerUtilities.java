/*
 * Keeps listener lists as arrays of WeakReference, so a listener held nowhere else can be
 * collected and its slot reused. Callers must keep the returned array, because add and remove may
 * change the given array in place or return a new one. fireEvent walks the array from last to
 * first and passes each live referent to the supplied callback.
 */
package net.belrazo.util;

import java.lang.ref.WeakReference;

public class WeakListenerUtilities {
	public static WeakReference[] addListener(final WeakReference[] listeners, final Object newListener) {
		WeakReference[] builtArray;
		if (newListener != null) {
			if (listeners == null || listeners.length == 0) {
				builtArray = new WeakReference[] { new WeakReference(newListener) };
			} else {
				// Find if it already exists.
				// Remember the first empty slot if any.
				int firstEmptySlot = -1;
				// Because the scan runs from the end, firstEmptySlot ends at the lowest index that
				// holds null or a cleared reference. A live entry equal to the new listener
				// returns the array unchanged, so duplicates are never added.
				for (int i = listeners.length - 1; i >= 0; --i) {
					if (listeners[i] == null) {
						firstEmptySlot = i;
					} else {
						final Object tempRef = listeners[i].get();
						if (tempRef == null) {
							firstEmptySlot = i;
						} else {
							if (tempRef.equals(newListener)) {
								// If found just return the old array.
								return listeners;
							}
						}
					}
				}
				if (firstEmptySlot != -1) {
					listeners[firstEmptySlot] = new WeakReference(newListener);
					builtArray = listeners;
				} else {
					// This branch is reached only when every slot is live, so all entries are
					// copied. Copying from the end reverses their order, and the new listener
					// takes the last index.
					builtArray = new WeakReference[listeners.length + 1];
					int dstIndex = 0;
					for (int i = listeners.length - 1; i >= 0; --i) {
						if (listeners[i] != null && listeners[i].get() != null) {
							// Copy the elements if they are not null.
							builtArray[dstIndex++] = listeners[i];
						}
					}
					builtArray[listeners.length] = new WeakReference(newListener);
				}
			}
		} else {
			builtArray = listeners;
		}
		return builtArray;
	}

	public static WeakReference[] removeListener(final WeakReference[] listeners, final Object listener) {
		return removeListener(listeners, listener, false);
	}

	public static WeakReference[] removeListener(final WeakReference[] listeners, final Object listener, final boolean compactArray) {
		WeakReference[] builtArray = null;
		if (listener != null) {
			if (listeners != null && listeners.length != 0) {
				int nullItemCount = 0;
				// Every entry equal to the listener is nulled in place. nullItemCount also counts
				// slots that were already null or cleared, so removing b from [a, null, b] gives a
				// count of 2.
				for (int i = listeners.length - 1; i >= 0; --i) {
					if (listeners[i] == null) {
						++nullItemCount;
					} else {
						final Object tempRef = listeners[i].get();
						if (tempRef == null) {
							++nullItemCount;
						} else if (tempRef.equals(listener)) {
							listeners[i] = null;
							++nullItemCount;
							// Don't break here since there may
							// be multiple copies of the same object found.
						}
					}
				}
				// Without compaction, or when nothing is null, the caller gets back the same
				// array, which may now have nulled slots. Compaction copies the live entries, in
				// reverse order, into a shorter array.
				if (compactArray && nullItemCount > 0) {
					int offset = 0;
					builtArray = new WeakReference[listeners.length - nullItemCount];
					for (int i = listeners.length - 1; i >= 0; --i) {
						if ((listeners[i]) != null) {
							final Object tempObj = listeners[i].get();
							if (tempObj == null) {
								continue;
							}
							builtArray[offset++] = listeners[i];
						}
					}
				} else {
					builtArray = listeners;
				}
			} else {
				// Nothing to remove from.
				builtArray = listeners;
			}
		} else {
			builtArray = listeners;
		}
		return builtArray;
	}

	public static void fireEvent(final WeakReference[] listeners, final WeakListenerEventGun gun) {
		if (listeners != null && listeners.length != 0 && gun != null) {
			for (int i = listeners.length - 1; i >= 0; --i) {
				if (listeners[i] != null) {
					final Object tempObj = listeners[i].get();
					if (tempObj != null) {
						gun.fireEvent(tempObj);
					}
				}
			}
		}
	}

	public interface WeakListenerEventGun {
		void fireEvent(Object listener);
	}
}
