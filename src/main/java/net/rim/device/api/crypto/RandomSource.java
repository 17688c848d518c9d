/*
 * Hands out random ints and longs from one SecureRandom that all callers share and that is created
 * when the class loads.
 */
package net.rim.device.api.crypto;

import java.security.SecureRandom;

/**
 * Cryptographically strong random numbers.
 */
public final class RandomSource {
	private static final SecureRandom random = new SecureRandom();

	private RandomSource() {
	}

	public static int getInt() {
		return random.nextInt();
	}

	public static long getLong() {
		return random.nextLong();
	}
}
