/*
 * Models one HTTP GET or POST request and its response, leaving the network I/O to subclasses. The
 * constructor parses the URL into protocol, host, port and path, uses 80 or 443 when no port is
 * given, and fills in a default header set that includes Host and, when a username is supplied,
 * Basic authorization. Subclasses supply getInputStream and close. getAllRequestHeaders formats
 * the outgoing headers, and setAllResponseHeaders parses a raw reply header block into a map.
 * Response header keys are lowercased both when stored and when looked up, so header reads ignore
 * case.
 */
package net.belrazo.podtrapper.plat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.util.SU;
import net.rim.device.api.io.Base64OutputStream;

public abstract class HttpRequest {
	protected String        method;
	protected boolean       secure;

	protected String        host;
	protected int           port;
	protected String        path;
	protected String        username;
	protected String        password;

	protected int           responseCode;
	protected String        statusMessage;
	
	protected long          contentLength;
	protected byte[]        content;
	
	/** the full URL of this request */
	private   String        url;
	

	protected Hashtable     requestHeaders;
	private Hashtable       responseHeaders;
	
	public static final int HTTP_OK      = 200;
	public static final int HTTP_PARTIAL = 206;
	
	/** Construct an HttpRequest for the given URL
	 * 
	 * @param url
	 * @throws IllegalArgumentException
	 */
	public HttpRequest(String url, String username, String password) throws IllegalArgumentException {
		// Port 0 means that no port was given; parseUrl relies on this to fill in 80 or 443.
		this.port = 0;
		this.secure = false;
		this.responseCode = 0;
		this.statusMessage = null;
		// -1 marks the length as unknown until getResponseLength finds a content-length header.
		this.contentLength = -1;
		this.content = null;
		
		this.url = url;
		// Must run before the Host header below, which reads the parsed host and port; it throws
		// IllegalArgumentException for a malformed URL or a protocol other than http or https.
		this.parseUrl(url);
		
		this.username = username;
		this.password = password;
		
		this.requestHeaders = new Hashtable();
		this.responseHeaders = new Hashtable();

		setRequestMethod("GET");
		// A non-default port goes into the Host header, e.g. host example.com with port 8080 gives
		// "example.com:8080"; ports 80 and 443 are left off.
		if (this.port != 80 && this.port != 443) {
			this.setRequestHeader("Host", SU.concat(this.host, ":", String.valueOf(this.port)));
		} else {
			this.setRequestHeader("Host", this.host);
		}
		
		this.setRequestHeader("User-Agent", Podcatcher.APP_NAME);
		this.setRequestHeader("Accept", "*/*");
		this.setRequestHeader("Accept-Language", "en-us,en;q=0.5");
		this.setRequestHeader("Accept-Encoding", "");
		this.setRequestHeader("Accept-Charset", "ISO-8859-1,utf-7;q=0.7,*;q=0.7");
		this.setRequestHeader("Connection", "close");

		// Authorization is added only when the username is non-empty and the password is non-null;
		// an empty password still counts.
		if (username != null && password != null && username.length()>0) {
			this.setRequestHeader("Authorization", generatePasswordString(username, password));
		}
	}
	
	public String getUrlAsString() {
		return url;
	}

	/** Get a string describing this download for debug purposes.
	 * 
	 */
	public String getDebugString() {
		return url;
	}

	/** Set the request content. Automatically sets the content length header.
	 * 
	 * @param b
	 */
	public void setContent(byte[] b) {
		this.content = b;
		// A null body leaves any earlier Content-Length header in place.
		if (content != null) {
    		this.setRequestHeader("Content-Length", Integer.toString(this.content.length));
		}
	}

	/** Generate a basic auth string out of a username and a password.
	 * 
	 * @param username
	 * @param password
	 * @return the header value, or null if encoding failed
	 */
	public static String generatePasswordString(String username, String password) {
	    // Stays null if the byte conversion or the encoding throws, so callers get null instead of
	    // an exception.
	    String result = null;

		try {
			net.belrazo.util.StringBuilder buf = SU.getBuffer();
			buf.append(username);
			buf.append(":");
			buf.append(password);
			byte[] b = buf.toString().getBytes("UTF-8");
			// The pooled buffer is reused: it is cleared once the credentials have become bytes,
			// then refilled with "Basic " followed by the Base64 of those bytes, e.g. of
			// "user:pass".
			buf.setLength(0);
			buf.append("Basic ");
			buf.append(Base64OutputStream.encodeAsString(b, 0, b.length, false, false));
			result = buf.toString();
			SU.returnBuffer(buf);
		} catch (UnsupportedEncodingException e) {
			// thou shalt not happen
		} catch (IOException e) {
			// thou shalt not happen
		}
	    
	    return result;
	}
	

	protected boolean isPost() {
		// Exact comparison is enough because setRequestMethod stores only the upper-case forms.
		return "POST".equals(method);
	}	
	
	/** Set the request method, one of GET or POST.
	 * 
	 * @param method
	 */
	public void setRequestMethod(String method) {
		// The match ignores case and the stored value is normalized, so "post" becomes "POST"; any
		// other method throws IllegalArgumentException.
		if ("GET".equalsIgnoreCase(method)) {
			this.method = "GET";
		} else if ("POST".equalsIgnoreCase(method)) {
			this.method = "POST";
		} else {
			throw new IllegalArgumentException(SU.concat("Method ", method, " not supported"));
		}
	}

	public void setUserAgent(String agent) {
		// Unlike setRequestHeader, a null agent is ignored and the current User-Agent stays.
		if (agent!=null) {
			requestHeaders.put("User-Agent", agent);
		}
	}
	
	/** Set a request header.
	 * 
	 * @param key
	 * @param value
	 */
	public void setRequestHeader(String key, String value) {
		requestHeaders.put(key, value);
	}

	/** Get a request header.
	 * 
	 * @param key
	 * @return the header value, or null if not set
	 */
	public String getRequestHeader(String key) {
		return (String)requestHeaders.get(key);
	}
	
	protected String getAllRequestHeaders() {
		StringBuffer buf = new StringBuffer(1000);
		
		// Emits one "Key: value" line ending in CRLF per header, in Hashtable enumeration order,
		// which is unspecified.
		Enumeration headerEnum = requestHeaders.keys();
		while (headerEnum.hasMoreElements()) {
			String header = (String)headerEnum.nextElement();
			buf.append(header);
			buf.append(": ");
			buf.append((String)requestHeaders.get(header));
			buf.append("\r\n");
		}
		
		return buf.toString();
	}

	/** Break this request up into a series of protocol, host, port, and path parts.
	 * 
	 * @param spec
	 */
	private void parseUrl(String spec) {
    	// States of a single left-to-right scan; once PORT is reached, everything from the current
    	// '/' onward is taken as the path.
    	final int INITIAL  = 0;
    	final int COLON    = 1;
    	final int SLASH    = 2;
    	final int HOST     = 3;
    	final int PORTCOLON= 4;
    	final int PORT     = 5;

    	int cur = INITIAL;
    	String protocol = null;
    	String host = null;
    	String port = null;
    	String path = null;
    	int     start = 0;
    	
    	int l = spec.length();
		for (int i=0; i<l; i++) {
			int c = spec.charAt(i);
			
			if (cur == INITIAL) {
				if (c == ':') {
					cur = COLON;
					protocol = spec.substring(start, i);
				} else if (c == '/') {
					// A '/' seen before any ':' or '.' is rejected.
					throw new IllegalArgumentException(SU.concat("Not a valid url: ", spec));
				} else if (c == '.') {
					// A '.' before any ':' treats the text as a host without a scheme, e.g.
					// "example.com/x" becomes http with host "example.com" and path "/x"; start
					// stays 0, so the host begins at the first character.
					protocol = "http";
					cur = HOST;
				}
			} else if (cur == COLON) {
				if (c == '/') {
					cur = SLASH;
				}
			} else if (cur == SLASH) {
				if (c == '/') {
					cur = HOST;
					start = i+1;
				}
			} else if (cur == HOST) {
				if (c == ':') {
					cur = PORTCOLON;
					host = spec.substring(start, i);
					start = i+1;
				} else if (c == '/') {
					cur = PORT;
					host = spec.substring(start, i);
					start = i;
				}
			} else if (cur == PORTCOLON) {
				if (c == '/') {
					cur = PORT;
					port = spec.substring(start, i);
					start = i;
				}
			}
		}
		// Ending before HOST means no host was reached, e.g. "http:/" or a string with neither ':'
		// nor '.'.
		if (cur < HOST) {
			throw new IllegalArgumentException(SU.concat("Invalid url: ", spec));
		}
		
		// Closes whatever was still open at the end: a bare host or host:port gets the path "/",
		// while a path that was already found starts at its '/'.
		if (cur == HOST) {
		    host = spec.substring(start);
		    path = "/";
		} else if (cur == PORTCOLON) {
			port = spec.substring(start);
			path = "/";
		} else if (cur == PORT) {
			path = spec.substring(start);
		}

		if (port != null) {
			// Integer.parseInt throws NumberFormatException for a non-numeric port.
			this.port = Integer.parseInt(port);
		}
		
		if ("http".equalsIgnoreCase(protocol)) {
			this.secure = false;
			// The default applies only when no explicit port was parsed.
			if (this.port == 0) {
				this.port = 80;
			}
		} else if ("https".equalsIgnoreCase(protocol)) {
			this.secure = true;
			if (this.port == 0) {
				this.port = 443;
			}
		} else {
			throw new IllegalArgumentException(SU.concat("Invalid protocol: ", protocol));
		}
		
		this.host = host;
		this.path = path;
	}
	
	/** Get the response length, from the content-length header if not yet known.
	 */
	public long getResponseLength() {
		// The header is parsed once and cached. While it is absent the value stays -1 and each
		// call looks again. A non-numeric value throws NumberFormatException.
		if (this.contentLength == -1) {
			String headerVal = getResponseHeader("content-length");
			if (headerVal != null) {
				this.contentLength = Long.parseLong(headerVal);
			}
		}
		return this.contentLength;
	}
	
	
	public int getResponseCode() {
		return this.responseCode;
	}
	
	
	public String getStatusMessage() {
		return this.statusMessage;
	}
	
	
	public String getResponseHeader(String key) {
		// setResponseHeader stores keys lowercased, so "Content-Type" finds "content-type".
		return (String)responseHeaders.get(key.toLowerCase());
	}
	
	
	public Enumeration getHeaderNames() {
		return responseHeaders.keys();
	}

	
	/** Set a response header.
	 * 
	 * @param key
	 * @param value
	 */
	protected void setResponseHeader(String key, String value) {
		responseHeaders.put(key.toLowerCase(), value);
	}
	
	/**
	 * Dumps the request method, path and headers, then the status and response headers, to
	 * standard error.
	 */
	public void print() {
		System.err.print("** REQUEST **\n");
		
		System.err.print(this.method);
		System.err.print(" ");
		System.err.print(this.path);
		System.err.print(" ");
		System.err.print(" HTTP/1.0\n");
		Enumeration enu = requestHeaders.keys();
		while (enu.hasMoreElements()) {
			String key = (String)enu.nextElement();
			System.err.print(key);
			System.err.print(':');
			System.err.print(' ');
			System.err.print((String)requestHeaders.get(key));
			System.err.print('\n');
		}
		
		System.err.print("\n\n** RESPONSE **\n");
		System.err.print(this.responseCode);
		System.err.print(": ");
		System.err.print(this.statusMessage);
		System.err.print("\n");
		enu = responseHeaders.keys();
		while (enu.hasMoreElements()) {
			String key = (String)enu.nextElement();
			System.err.print(key);
			System.err.print(": ");
			System.err.print((String)responseHeaders.get(key));
			System.err.print("\n");
		}
	}
	
	/** Get the input stream for reading the response body.
	 */
	abstract public InputStream getInputStream() throws IOException;
	
	/** Parse a block of "key: value" lines into the response headers.
	 * 
	 * @param headers
	 */
	protected void setAllResponseHeaders(String headers) {
		// Positions of the current line's key and value; 0 doubles as "not yet set".
		int keyStart = 0;
		int keyEnd   = 0;
		int valStart = 0;
		int valEnd   = 0;
		
		int len = headers.length();
		
		for (int i=0; i<len; i++) {
			char c = headers.charAt(i);
			
			if (c != '\r' && c != '\n') {
				if (c == ':' && keyEnd == 0) {
					keyEnd = i;
				} else if (keyStart == 0) {
					keyStart = i;
				} else if (valStart == 0 && keyEnd != 0) {
					valStart = i;
				}
			} else if (valEnd == 0) {
				// Any CR or LF ends the line. Example: "Content-Type: text/xml" followed by CRLF
				// stores content-type as text/xml at the CR, and the LF alone then stores an empty
				// key and value. A line with no colon, such as a status line, is also stored under
				// the empty key.
				valEnd = i;
				String key = "";
				if (keyEnd > keyStart) {
					key = headers.substring(keyStart, keyEnd).trim();
				}
				String val = "";
				if (valStart > 0 && valEnd > valStart) {
					val = headers.substring(valStart, valEnd).trim();
				}
				
				setResponseHeader(key, val);
				
				keyStart = 0;
				keyEnd   = 0;
				valStart = 0;
				valEnd   = 0;
			}
		}
		
		// the last line may not be terminated by a line break
		String key = "";
		// Text after the last line break is stored the same way; if the block ended with a line
		// break, this only rewrites the empty entry.
		if (keyEnd > keyStart) {
			key = headers.substring(keyStart, keyEnd).trim();
		}
		String val = "";
		if (valStart > 0) {
			val = headers.substring(valStart).trim();
		}
		
		setResponseHeader(key, val);
		// Drops the one empty-key entry left by blank lines, colon-less lines and the trailing
		// store.
		responseHeaders.remove("");
	}
	
	public abstract void   close();

	public String getMethod() {
		return method;
	}

	public String getHost() {
		return host;
	}

	public String getPath() {
		return path;
	}

	public int getPort() {
		return port;
	}
}
