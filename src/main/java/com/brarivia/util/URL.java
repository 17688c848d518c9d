/*
 * A small URL value type that splits a string into protocol, host, port and path with a
 * character-by-character state machine, and rebuilds it with toString. Relative links are resolved
 * as plain strings by makeAbsoluteUrl against this URL's toString output, and the result is parsed
 * again through the string constructor. Parsing fills in port 80 or 443 and the secure flag for
 * http and https, and toString leaves out a port that matches the scheme. openStream always
 * throws.
 */
package com.brarivia.util;

import java.io.IOException;
import java.io.InputStream;

public class URL {
	private static String HTTPS = "https";
	private static String HTTP = "http";
	public static String COLON_SLASH_SLASH = "://";

	/**
	 * Set by parseUrl from the scheme or by setSecure; toString checks it alongside proto to
	 * decide whether port 80 or 443 must be written.
	 */
	boolean secure;
	String proto = null;
	String host = null;
	/**
	 * Zero means no port was given; parseUrl turns zero into 80 or 443 for http and https only.
	 */
	int port = 0;
	String path = null;
	
	private URL() {
		// Don't call externally.
	}
	

	public URL(String url){
		if (url != null) {
			parseUrl(url);
		}
	}
	
	
	public URL(String protocol, String host, String file){
		// Unlike parseUrl, this constructor leaves port at 0 and secure false, whatever the
		// protocol.
		this.proto = protocol==null ? protocol : protocol.toLowerCase();
		this.host = host;
		this.path = file;
	}
	
	
	public URL(URL defaultContext, String spec){
		this(makeAbsoluteUrl(defaultContext.toString(), spec));
	}
	
	
	/**
	 * Copies the fields straight across through the private constructor, so nothing is parsed
	 * again.
	 */
	public URL clone() {
		URL n = new URL();
		n.proto = proto;
		n.host = host;
		n.port = port;
		n.path = path;
		n.secure = secure;
		return n;
	}
	
	
	public URL getLink(String linkPath) {
		return new URL(makeAbsoluteUrl(toString(), linkPath));
	}
	
	
	public static String makeAbsoluteUrl(String originalUrl, String possiblyRelativeUrl) {
		int qIdx = originalUrl.indexOf('?');
		if (qIdx > 0) {
			originalUrl = originalUrl.substring(0, qIdx);
		}
		String s;
		// A "://" after the first character marks an absolute URL, which is returned unchanged.
		if (possiblyRelativeUrl.indexOf("://") > 0) {
			s = possiblyRelativeUrl;
		}else if (possiblyRelativeUrl.indexOf('/') == 0){
			// This needs a '/' after the host; toString always writes one, so calls from getLink
			// and the context constructor have it.
			String base = originalUrl.substring(0,originalUrl.indexOf('/',originalUrl.indexOf("://")+3));
			s = base+possiblyRelativeUrl;
		}else{
			s = originalUrl.substring(0,originalUrl.lastIndexOf('/')+1)+possiblyRelativeUrl;
		}
		return s;
	}

	
	public String toString(){
		StringBuffer out = new StringBuffer();
		out.append(proto==null ? HTTP : proto);
		out.append(COLON_SLASH_SLASH);
		if(host!=null){
			out.append(host);
		}
		if(port==0 || port==80 || port==443){
			// 80 is the default for http, 443 for https;
			// a default port is only written when it doesn't match the scheme.
			if(port==80 && (secure || HTTPS.equals(proto))){
				out.append(':');
				out.append(port);
			}else if(port==443 && (!secure || HTTP.equals(proto))){
				out.append(':');
				out.append(port);
			}
		}else{
			out.append(':');
			out.append(port);
		}
		// A null or empty path becomes "/", and any other path gets a leading slash if it lacks
		// one.
		if(path==null || path.length()==0) {
			out.append('/');
		} else if (path.charAt(0)=='/') {
			out.append(path);
		} else {
			out.append('/');
			out.append(path);
		}
		return out.toString();
	}


	private void parseUrl(String spec) {
		int length = spec.length();
		int state = 0;
		int start = 0;
		String sPort = null;
		final int COLON_STATE = 1;
		final int SLASH_STATE = 2;
		final int HOST_STATE = 3;
		final int PORT_STATE = 4;
		final int PATH_STATE = 5;
		for (int i = 0; i < length; i++) {
			int c = spec.charAt(i);
			switch (state) {
			case 0:
				if (c == ':') {
					proto = spec.substring(start, i).toLowerCase();
					state = COLON_STATE;
				} else if (c == '/') {
					throw new IllegalArgumentException("Not a valid url: " + spec);
				} else if (c == '.') {
					// Assume we started with a host...
					proto = HTTP;
					state = HOST_STATE;
				}
				break;
			case COLON_STATE:
				if (c == '/') {
					state = SLASH_STATE;
				}
				break;
			case SLASH_STATE:
				if (c == '/') {
					state = HOST_STATE;
					start = i + 1;
				}
				break;
			case HOST_STATE:
				if (c == ':') {
					host = spec.substring(start, i);
					state = PORT_STATE;
					start = i+1;
				} else if (c == '/') {
					host = spec.substring(start, i);
					state = PATH_STATE;
					// start stays on the '/' so the path keeps its leading slash.
					start = i;
				}
				break;
			case PORT_STATE:
				if (c == '/') {
					sPort = spec.substring(start, i);
					start = i;
					state = PATH_STATE;
				}
				break;
			}
		}
		// Stopping before the host was reached (states 0 to 2) is rejected.
		if (state < HOST_STATE)
			// We ended too soon
			throw new IllegalArgumentException("Invalid url: " + spec);
		if (state == HOST_STATE) {
			host = spec.substring(start);
			path = "/";
		} else if (state == PORT_STATE) {
			sPort = spec.substring(start);
		} else if (state == PATH_STATE) {
			path = spec.substring(start);
		}
		if (sPort != null) {
			// A non-numeric port makes Integer.parseInt throw NumberFormatException.
			port = Integer.parseInt(sPort);
		}
		// Other schemes keep port 0 and leave secure as it was.
		if (HTTP.equals(proto)) {
			secure = false;
			if (port == 0)
				port = 80;
		} else if (HTTPS.equals(proto)) {
			secure = true;
			if (port == 0)
				port = 443;
		}
	}

	public InputStream openStream() throws IOException {
		throw new IOException("URL.openStream() not implemented");
	}
	
	public String getProto() {
		return proto;
	}

	public void setProto(String proto) {
		this.proto = proto;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}
}
