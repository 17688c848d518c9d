package net.rim.device.api.util;

/**
 * Number formatting helpers of the old platform.
 */
public final class NumberUtilities {
	private NumberUtilities() {
	}

	/**
	 * Formats the byte as an unsigned value (0-255) in the radix, with lower-case digits, padded
	 * with leading zeros to at least minDigits: (byte) 0xAB, 16, 2 gives "ab", 5, 16, 2 gives "05".
	 */
	public static String toString(byte value, int radix, int minDigits) {
		String digits = Integer.toString(value & 0xff, radix);
		StringBuffer b = new StringBuffer(Math.max(minDigits, digits.length()));
		for (int i = digits.length(); i < minDigits; i++) {
			b.append('0');
		}
		return b.append(digits).toString();
	}
}
