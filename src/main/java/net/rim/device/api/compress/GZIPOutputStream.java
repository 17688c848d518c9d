package net.rim.device.api.compress;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GZIP-compresses into the wrapped stream at the given level (0-9, as java.util.zip.Deflater).
 */
public class GZIPOutputStream extends java.util.zip.GZIPOutputStream {

	public GZIPOutputStream(OutputStream out, int level) throws IOException {
		super(out);
		def.setLevel(level);
	}
}
