package net.rim.device.api.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 message digest, backed by java.security.MessageDigest.
 */
public class MD5Digest {
	private final MessageDigest md;

	public MD5Digest() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 not available", e);
		}
	}

	public void update(int b) {
		md.update((byte) b);
	}

	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	/**
	 * Writes the 16-byte digest of everything fed so far into buffer at offset, then starts a new
	 * digest. Returns the number of bytes written.
	 */
	public int getDigest(byte[] buffer, int offset) {
		byte[] d = md.digest();
		System.arraycopy(d, 0, buffer, offset, d.length);
		return d.length;
	}
}
