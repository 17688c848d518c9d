package net.rim.device.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads the bytes that the Base64 text of the wrapped stream encodes. Line breaks and other
 * characters outside the Base64 alphabet are skipped.
 */
public class Base64InputStream extends InputStream {
	private final InputStream in;

	public Base64InputStream(InputStream in) {
		this.in = Base64.getMimeDecoder().wrap(in);
	}

	public int read() throws IOException {
		return in.read();
	}

	/** Fills the whole range unless the data ends first. */
	public int read(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return (total == 0 && len > 0) ? -1 : total;
	}

	public void close() throws IOException {
		in.close();
	}
}
