package net.rim.device.api.util;

/**
 * String helpers of the old platform. The comparisons accept nulls: null equals only null and
 * sorts before any string.
 */
public final class StringUtilities {
	private StringUtilities() {
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		if (s == null || prefix == null) {
			return false;
		}
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean strEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean strEqualIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static int compareToIgnoreCase(String a, String b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareToIgnoreCase(b);
	}

	/** Compares the toString() of both objects without regard to case. */
	public static int compareObjectToStringIgnoreCase(Object a, Object b) {
		return compareToIgnoreCase(a == null ? null : a.toString(), b == null ? null : b.toString());
	}

	/** Appends length bytes from offset, each byte as the character of the same value (0-255). */
	public static void append(StringBuffer buffer, byte[] data, int offset, int length) {
		for (int i = offset, end = offset + length; i < end; i++) {
			buffer.append((char) (data[i] & 0xff));
		}
	}
}
