package net.rim.device.api.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64-encodes everything written to it into the wrapped stream. close() writes the final
 * padded group and closes the wrapped stream.
 */
public class Base64OutputStream extends OutputStream {
	private final OutputStream out;

	/**
	 * @param lineLength characters per output line, each line ended by '\n'; 0 or less writes one
	 *            unbroken line
	 */
	public Base64OutputStream(OutputStream out, int lineLength) {
		Base64.Encoder enc = (lineLength >= 4)
				? Base64.getMimeEncoder(lineLength, new byte[] { '\n' })
				: Base64.getEncoder();
		this.out = enc.wrap(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void close() throws IOException {
		out.close();
	}

	/**
	 * Encodes length bytes of data from offset. Without insertCR and insertLF the result is one
	 * line; otherwise lines of 76 characters are separated by CR, LF or CR LF as asked.
	 */
	public static String encodeAsString(byte[] data, int offset, int length, boolean insertCR,
			boolean insertLF) throws IOException {
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		Base64.Encoder enc;
		if (insertCR || insertLF) {
			String sep = (insertCR ? "\r" : "") + (insertLF ? "\n" : "");
			enc = Base64.getMimeEncoder(76, sep.getBytes("US-ASCII"));
		} else {
			enc = Base64.getEncoder();
		}
		return enc.encodeToString(part);
	}
}
