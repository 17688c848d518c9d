package net.rim.device.api.util;

/**
 * Math helpers of the old platform.
 */
public final class MathUtilities {
	private MathUtilities() {
	}

	/** Returns value limited to the range low..high. */
	public static int clamp(int low, int value, int high) {
		return value < low ? low : (value > high ? high : value);
	}
}
