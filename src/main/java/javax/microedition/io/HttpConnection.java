package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP connection to one URL: set the method, then read the response body.
 */
public interface HttpConnection {
	public static final String GET = "GET";

	public void setRequestMethod(String method) throws IOException;

	/** Sends the request if not yet sent and returns the response body. */
	public InputStream openInputStream() throws IOException;

	public void close() throws IOException;
}
