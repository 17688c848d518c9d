package net.rim.device.api.crypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Feeds everything written to it into a digest and passes it on to the wrapped stream, if there
 * is one (the stream may be null).
 */
public class DigestOutputStream extends OutputStream {
	private final MD5Digest digest;
	private final OutputStream out;

	public DigestOutputStream(MD5Digest digest, OutputStream out) {
		this.digest = digest;
		this.out = out;
	}

	public void write(int b) throws IOException {
		digest.update(b);
		if (out != null) {
			out.write(b);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		digest.update(b, off, len);
		if (out != null) {
			out.write(b, off, len);
		}
	}

	public void flush() throws IOException {
		if (out != null) {
			out.flush();
		}
	}

	public void close() throws IOException {
		if (out != null) {
			out.close();
		}
	}
}
