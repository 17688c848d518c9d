package net.belrazo.util;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.Platform;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.IntVector;

/**
 * Small helpers shared across the app: closing, bit fields, string splitting, formatting of
 * sizes, times and dates, URLs, and a few diagnostics for the log gatherer.
 */
public final class Utilities {
	/** versionCompare operator: true when the first version equals the second. */
	public static final int VERSION_EQUAL = 0;
	/** versionCompare operator: true when the first version is newer than the second. */
	public static final int VERSION_NEWER = 1;
	/** versionCompare operator: true when the first version is older than the second. */
	public static final int VERSION_OLDER = 2;

	private Utilities() {
	}

	/**
	 * A Runnable whose run() starts a new thread that calls run2().
	 */
	public abstract static class NewThreadRunnable implements Runnable {
		public final void run() {
			new RunnableThread(this).start();
		}

		public abstract void run2();
	}

	// ---- closing ----

	public static void close(PFile f) {
		if (f != null) {
			try {
				f.close();
			} catch (Exception e) {
			}
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	public static void close(HttpRequest r) {
		if (r != null) {
			try {
				r.close();
			} catch (Exception e) {
			}
		}
	}

	// ---- bit fields ----

	/**
	 * Reads an unsigned field of nbits bits whose lowest bit is the single bit set in posMask
	 * (e.g. 0x20L for a field starting at bit 5).
	 */
	public static int getBitsInLong(long flags, long posMask, int nbits) {
		int shift = Long.numberOfTrailingZeros(posMask);
		long mask = (nbits >= 64) ? -1L : ((1L << nbits) - 1);
		return (int) ((flags >>> shift) & mask);
	}

	/**
	 * Stores value into the nbits-bit field whose lowest bit is posMask; other bits are kept and
	 * value bits beyond the field are dropped.
	 */
	public static long setBitsInLong(long flags, int value, long posMask, int nbits) {
		int shift = Long.numberOfTrailingZeros(posMask);
		long mask = ((nbits >= 64) ? -1L : ((1L << nbits) - 1)) << shift;
		return (flags & ~mask) | (((long) value << shift) & mask);
	}

	public static boolean getFlag(long flags, long flag) {
		return (flags & flag) != 0;
	}

	public static long setFlags(long flags, long flag, boolean value) {
		return value ? (flags | flag) : (flags & ~flag);
	}

	// ---- strings ----

	/**
	 * Splits on every occurrence of c, keeping empty fields ("a,,b" gives "a", "", "b"); an empty
	 * or null string gives an empty Vector.
	 */
	public static Vector splitOnChar(String s, char c) {
		Vector v = new Vector();
		if (s == null || s.length() == 0) {
			return v;
		}
		int start = 0;
		int idx;
		while ((idx = s.indexOf(c, start)) != -1) {
			v.addElement(s.substring(start, idx));
			start = idx + 1;
		}
		v.addElement(s.substring(start));
		return v;
	}

	/** Splits on runs of whitespace, dropping empty tokens. */
	public static Vector splitOnWhitespace(String s) {
		Vector v = new Vector();
		if (s == null) {
			return v;
		}
		int len = s.length();
		int start = -1;
		for (int i = 0; i < len; i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				if (start != -1) {
					v.addElement(s.substring(start, i));
					start = -1;
				}
			} else if (start == -1) {
				start = i;
			}
		}
		if (start != -1) {
			v.addElement(s.substring(start));
		}
		return v;
	}

	public static String join(String[] items, char sep) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; items != null && i < items.length; i++) {
			if (i != 0) {
				b.append(sep);
			}
			b.append(items[i]);
		}
		return b.toString();
	}

	public static String join(Vector items, char sep) {
		StringBuffer b = new StringBuffer();
		int size = items == null ? 0 : items.size();
		for (int i = 0; i < size; i++) {
			if (i != 0) {
				b.append(sep);
			}
			b.append(items.elementAt(i));
		}
		return b.toString();
	}

	/** Left-pads the decimal value with c to at least width characters: pad(7, 2, '0') is "07". */
	public static String pad(int value, int width, char c) {
		String s = String.valueOf(value);
		if (s.length() >= width) {
			return s;
		}
		StringBuffer b = new StringBuffer(width);
		for (int i = s.length(); i < width; i++) {
			b.append(c);
		}
		b.append(s);
		return b.toString();
	}

	/**
	 * Parses the decimal digits (with an optional leading '-') that start at start and stop at the
	 * first non-digit: parseInt("PT_T_12.jpg", 5) is 12.
	 *
	 * @throws NumberFormatException when there are no digits there
	 */
	public static int parseInt(String s, int start) {
		int end = start;
		int len = s.length();
		if (end < len && s.charAt(end) == '-') {
			end++;
		}
		while (end < len && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return Integer.parseInt(s.substring(start, end));
	}

	/** As parseInt(s, start), giving def when no number can be read. */
	public static int parseInt(String s, int start, int def) {
		try {
			return parseInt(s, start);
		} catch (Exception e) {
			return def;
		}
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	/** Escapes the five XML special characters; null gives "". */
	public static String xmlEscape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer b = new StringBuffer(s.length() + 16);
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	public static String fromBytesInUTF8(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data, offset, length);
		}
	}

	/** Lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String md5Hex(String s) {
		try {
			byte[] d = OpenSslCryptor.md5(s.getBytes("UTF-8"));
			return OpenSslCryptor.byteArrayToHex(d, 0, d.length).toLowerCase();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * True when version a stands in relation op (VERSION_EQUAL, VERSION_NEWER, VERSION_OLDER) to
	 * version b. Versions compare numerically part by part ("3.0.9" is older than "3.0.11"); a
	 * null or empty a counts as older than anything.
	 */
	public static boolean versionCompare(String a, int op, String b) {
		int c = compareVersions(a, b);
		switch (op) {
		case VERSION_EQUAL: return c == 0;
		case VERSION_NEWER: return c > 0;
		case VERSION_OLDER: return c < 0;
		default: throw new IllegalArgumentException("Unknown version operator " + op);
		}
	}

	private static int compareVersions(String a, String b) {
		Vector pa = splitOnWhitespace(a == null ? "" : a.replace('.', ' '));
		Vector pb = splitOnWhitespace(b == null ? "" : b.replace('.', ' '));
		int n = Math.max(pa.size(), pb.size());
		for (int i = 0; i < n; i++) {
			int x = i < pa.size() ? parseInt((String) pa.elementAt(i), 0, 0) : -1;
			int y = i < pb.size() ? parseInt((String) pb.elementAt(i), 0, 0) : -1;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	// ---- files and URLs ----

	/**
	 * The extension (without the dot) of the last path segment of a file name, path or URL, or def
	 * when there is none. A URL's ?query and #fragment are ignored.
	 */
	public static String getExtension(String name, String def) {
		if (name == null) {
			return def;
		}
		int from = 0;
		int scheme = name.indexOf("://");
		if (scheme != -1) {
			// the host is no path: search only from the first '/' after it
			from = name.indexOf('/', scheme + 3);
			if (from == -1) {
				return def;
			}
		}
		int end = name.indexOf('?', from);
		if (end == -1) {
			end = name.length();
		}
		// a '#' starts a fragment only when no '.' or '/' follows it ("Ep #3.mp3" keeps its '#')
		int hash = name.lastIndexOf('#', end - 1);
		if (hash >= from) {
			String after = name.substring(hash + 1, end);
			if (after.indexOf('.') == -1 && after.indexOf('/') == -1) {
				end = hash;
			}
		}
		int slash = name.lastIndexOf('/', end - 1);
		int dot = name.lastIndexOf('.', end - 1);
		if (dot <= slash || dot < from || dot + 1 >= end) {
			return def;
		}
		return name.substring(dot + 1, end);
	}

	/** As getExtension(name, def), lower-cased when lowerCase is set. */
	public static String getExtension(String name, String def, boolean lowerCase) {
		String ext = getExtension(name, def);
		return (lowerCase && ext != null) ? ext.toLowerCase() : ext;
	}

	/** The last segment of a path, ignoring a trailing '/': "/a/b/" gives "b". */
	public static String lastPathItem(String path) {
		if (path == null) {
			return null;
		}
		int end = path.length();
		while (end > 0 && path.charAt(end - 1) == '/') {
			end--;
		}
		int idx = path.lastIndexOf('/', end - 1);
		return path.substring(idx + 1, end);
	}

	/**
	 * Tidies a feed or enclosure URL: trims it, turns the podcast schemes feed://, itpc:// and
	 * pcast:// into http://, and encodes spaces.
	 */
	public static String fixUrl(String url) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		String lower = url.toLowerCase();
		String[] schemes = { "feed://", "itpc://", "pcast://" };
		for (int i = 0; i < schemes.length; i++) {
			if (lower.startsWith(schemes[i])) {
				url = "http://" + url.substring(schemes[i].length());
				break;
			}
		}
		if (url.indexOf(' ') != -1) {
			StringBuffer b = new StringBuffer(url.length() + 16);
			for (int i = 0; i < url.length(); i++) {
				char c = url.charAt(i);
				if (c == ' ') {
					b.append("%20");
				} else {
					b.append(c);
				}
			}
			url = b.toString();
		}
		return url;
	}

	public static String makeAbsoluteUrl(String base, String location) {
		return com.brarivia.util.URL.makeAbsoluteUrl(base, location);
	}

	public static IntVector copyIntVector(IntVector v) {
		if (v == null) {
			return null;
		}
		IntVector copy = new IntVector();
		int size = v.size();
		for (int i = 0; i < size; i++) {
			copy.addElement(v.elementAt(i));
		}
		return copy;
	}

	// ---- formatting ----

	/** Seconds as "M:SS", or "H:MM:SS" from an hour up. */
	public static String elapsedTimeToString(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		long h = seconds / 3600;
		long m = (seconds / 60) % 60;
		long s = seconds % 60;
		StringBuffer b = new StringBuffer(10);
		if (h > 0) {
			b.append(h).append(':');
			if (m < 10) {
				b.append('0');
			}
		}
		b.append(m).append(':');
		if (s < 10) {
			b.append('0');
		}
		b.append(s);
		return b.toString();
	}

	/** A size for display: "512b", "12kb", "3.4mb", "1.25gb". */
	public static String bytesToString(long bytes) {
		if (bytes < 1024) {
			return bytes + "b";
		} else if (bytes < 1024L * 1024) {
			return (bytes / 1024) + "kb";
		} else if (bytes < 1024L * 1024 * 1024) {
			return oneDecimal(bytes * 10 / (1024L * 1024)) + "mb";
		} else {
			long hundredths = bytes * 100 / (1024L * 1024 * 1024);
			long frac = hundredths % 100;
			return (hundredths / 100) + "." + (frac < 10 ? "0" : "") + frac + "gb";
		}
	}

	private static String oneDecimal(long tenths) {
		return (tenths / 10) + "." + (tenths % 10);
	}

	/** Width scaled to fit w x h within maxW x maxH keeping the aspect ratio, as the new height. */
	public static int calcNewHeight(int w, int h, int maxW, int maxH) {
		if (w <= 0 || h <= 0) {
			return maxH;
		}
		// height if the width fills maxW; fall back to maxH when that is too tall
		long byWidth = (long) h * maxW / w;
		return (int) Math.max(1, Math.min(byWidth, maxH));
	}

	/** An RFC 822 date such as "Tue, 03 Jun 2008 11:05:30 +0000"; null means now. */
	public static String generateRfc822Date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		return f.format(d == null ? new Date() : d);
	}

	/** The local time of day in the short style of the locale; null means now. */
	public static String getTimeAsString(Date d) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(d == null ? new Date() : d);
	}

	/**
	 * "Today 3:45 PM", "Yesterday ...", "Tomorrow ..." or "MM/dd/yyyy 3:45 PM" in local time; a
	 * date at or before the epoch gives "Never".
	 */
	public static String localDateTimeAsRelativeString(Date d) {
		if (d == null || d.getTime() <= 0) {
			return "Never";
		}
		String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
		Calendar today = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(d);
		int days = dayNumber(then) - dayNumber(today);
		if (days == 0) {
			return "Today " + time;
		} else if (days == -1) {
			return "Yesterday " + time;
		} else if (days == 1) {
			return "Tomorrow " + time;
		}
		return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(d) + " " + time;
	}

	private static int dayNumber(Calendar c) {
		int y = c.get(Calendar.YEAR) - 1;
		return y * 365 + y / 4 - y / 100 + y / 400 + c.get(Calendar.DAY_OF_YEAR);
	}

	public static int millisSinceMidnightToHours(long millis) {
		return (int) ((millis / 3600000L) % 24);
	}

	public static int millisSinceMidnightToMins(long millis) {
		return (int) ((millis / 60000L) % 60);
	}

	// ---- UI ----

	/** Asks before deleting; deleteAction runs only on "Delete". */
	public static void deleteConfirmation(Context context, String question, boolean def, Runnable deleteAction) {
		XScreenManager.askDelete(context, question, def, deleteAction);
	}

	// ---- diagnostics for the log gatherer ----

	public static void writeException(Throwable t, Writer w) throws IOException {
		w.write("\nException: ");
		w.write(t.getClass().getName());
		w.write(": ");
		w.write(String.valueOf(t.getMessage()));
		w.write("\n");
		PrintWriter pw = new PrintWriter(w);
		t.printStackTrace(pw);
		pw.flush();
	}

	/**
	 * Reports whether the storage folder exists and is writable, then writes, reads back and
	 * deletes a small test file in it.
	 */
	public static void testStorage(PodcatcherService service, String path, Writer w) throws IOException {
		PFile dir = null;
		PFile test = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			dir = service.getPlatform().getFile(path);
			w.write("\nStorage exists: " + dir.exists() + ", directory: " + dir.isDirectory()
					+ ", readable: " + dir.canRead() + ", writable: " + dir.canWrite());
			String testPath = path.endsWith("/") ? path + ".iotest.tmp" : path + "/.iotest.tmp";
			test = service.getPlatform().getFile(testPath);
			if (test.exists()) {
				test.delete();
			}
			byte[] data = new byte[1024];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) i;
			}
			test.createNewFile();
			os = test.openOutputStream(0);
			os.write(data);
			os.close();
			os = null;
			w.write("\nWrote " + data.length + " bytes, file length " + test.length());
			is = test.openInputStream();
			byte[] back = new byte[data.length];
			int read = 0;
			while (read < back.length) {
				int n = is.read(back, read, back.length - read);
				if (n == -1) {
					break;
				}
				read += n;
			}
			is.close();
			is = null;
			w.write(read == data.length && java.util.Arrays.equals(data, back)
					? "\nRead back OK" : "\nRead back FAILED (" + read + " bytes)");
			test.delete();
			w.write("\nDeleted test file: " + !test.exists());
		} catch (Exception e) {
			w.write("\nStorage test failed");
			writeException(e, w);
		} finally {
			close(os);
			close(is);
			close(test);
			close(dir);
		}
	}

	/** Lists each file system root with its state and sizes. */
	public static void debugFileRoots(PodcatcherService service, Writer w) throws IOException {
		Platform platform = service.getPlatform();
		Enumeration roots = platform.listRoots();
		while (roots != null && roots.hasMoreElements()) {
			String root = String.valueOf(roots.nextElement());
			w.write("\nRoot: ");
			w.write(root);
			PFile f = null;
			try {
				f = platform.getFile(root);
				w.write(" exists: " + f.exists() + ", writable: " + f.canWrite()
						+ ", total: " + bytesToString(f.totalSize())
						+ ", used: " + bytesToString(f.usedSize()));
			} catch (Exception e) {
				writeException(e, w);
			} finally {
				close(f);
			}
		}
	}
}
