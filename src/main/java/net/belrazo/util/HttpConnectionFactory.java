package net.belrazo.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.HttpConnection;

import net.belrazo.podtrapper.app.Podcatcher;

/**
 * Hands out one connection to a URL per transport in the given order, until none are left.
 * On Android every transport goes over the active network through HttpURLConnection; the
 * transports only name the attempts. The suffix holds old-style ";key=value" connection
 * parameters, of which ConnectionTimeout (milliseconds) is honoured.
 */
public class HttpConnectionFactory {
	public static final int TRANSPORT_WIFI = 1;
	public static final int TRANSPORT_MDS = 2;
	public static final int TRANSPORT_BIS = 4;
	public static final int TRANSPORT_TCP = 8;
	public static final int TRANSPORT_WAP2 = 16;

	private static final int DEFAULT_TIMEOUT = 30000;

	private final String url;
	private final int[] transports;
	private final int timeout;
	private int next = 0;
	private int lastTransport = 0;

	public HttpConnectionFactory(String url, String suffix, int[] transports) {
		this.url = url;
		this.transports = transports == null ? new int[0] : transports;
		this.timeout = parseTimeout(suffix);
	}

	/**
	 * The connection over the next transport, not yet opened.
	 *
	 * @throws NoMoreTransportsException when every transport has been handed out
	 */
	public HttpConnection getNextConnection() throws NoMoreTransportsException {
		if (next >= transports.length) {
			throw new NoMoreTransportsException("No more transports for " + url);
		}
		lastTransport = transports[next++];
		return new UrlHttpConnection(url, timeout);
	}

	/** The transport of the connection getNextConnection last returned, 0 before the first. */
	public int getLastTransport() {
		return lastTransport;
	}

	public static String getTransportName(int transport) {
		switch (transport) {
		case TRANSPORT_WIFI: return "WiFi";
		case TRANSPORT_MDS: return "MDS";
		case TRANSPORT_BIS: return "BIS";
		case TRANSPORT_TCP: return "TCP";
		case TRANSPORT_WAP2: return "WAP2";
		default: return "Unknown";
		}
	}

	private static int parseTimeout(String suffix) {
		if (suffix != null) {
			java.util.Vector parts = Utilities.splitOnChar(suffix, ';');
			for (int i = 0; i < parts.size(); i++) {
				String p = ((String) parts.elementAt(i)).trim();
				int eq = p.indexOf('=');
				if (eq > 0 && "ConnectionTimeout".equalsIgnoreCase(p.substring(0, eq).trim())) {
					int t = Utilities.parseInt(p.substring(eq + 1).trim(), 0, -1);
					if (t > 0) {
						return t;
					}
				}
			}
		}
		return DEFAULT_TIMEOUT;
	}

	/**
	 * HttpConnection over java.net.HttpURLConnection; follows redirects, and a response that is
	 * not 2xx makes openInputStream throw.
	 */
	static class UrlHttpConnection implements HttpConnection {
		private final String url;
		private final int timeout;
		private String method = GET;
		private HttpURLConnection con;
		private InputStream in;

		UrlHttpConnection(String url, int timeout) {
			this.url = url;
			this.timeout = timeout;
		}

		public void setRequestMethod(String method) throws IOException {
			if (con != null) {
				throw new IOException("Request already sent");
			}
			this.method = method;
		}

		public InputStream openInputStream() throws IOException {
			if (in == null) {
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod(method);
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				con.setInstanceFollowRedirects(true);
				con.setUseCaches(false);
				con.setRequestProperty("User-Agent", Podcatcher.APP_NAME);
				int code = con.getResponseCode();
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " " + con.getResponseMessage());
				}
				in = con.getInputStream();
			}
			return in;
		}

		public void close() throws IOException {
			Utilities.close(in);
			in = null;
			if (con != null) {
				con.disconnect();
				con = null;
			}
		}
	}
}
