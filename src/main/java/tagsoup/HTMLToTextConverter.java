/*
 * Reads the HTML once from left to right: convert acts on each '<' and '&' and hands every kept
 * character to an Out, which collapses white space and counts line breaks. tagEnd and tagName find
 * each tag's extent and name. decodeEntity resolves entity bodies through the static ENTITIES
 * table, while BLOCK_TAGS is only tested for membership. A pre counter, local to each call,
 * switches Out to keeping white space as written.
 */
package tagsoup;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns an HTML fragment (an episode description) into plain text: tags, comments, scripts and
 * styles are dropped, line and block tags become line breaks, white space collapses as a browser
 * would, and character entities are decoded. Holds no state between calls.
 */
public class HTMLToTextConverter {
	/**
	 * Maps entity names to their text; decodeEntity tries the name exactly first, so "Agrave" and
	 * "agrave" give different letters.
	 */
	private static final Map ENTITIES = new HashMap();
	private static final Map BLOCK_TAGS = new HashMap();

	static {
		String[] names = {
			"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ",
			"copy", "\u00a9", "reg", "\u00ae", "trade", "\u2122", "hellip", "\u2026",
			"mdash", "\u2014", "ndash", "\u2013", "lsquo", "\u2018", "rsquo", "\u2019",
			"ldquo", "\u201c", "rdquo", "\u201d", "sbquo", "\u201a", "bdquo", "\u201e",
			"bull", "\u2022", "middot", "\u00b7", "laquo", "\u00ab", "raquo", "\u00bb",
			"deg", "\u00b0", "euro", "\u20ac", "pound", "\u00a3", "yen", "\u00a5", "cent", "\u00a2",
			"sect", "\u00a7", "para", "\u00b6", "times", "\u00d7", "divide", "\u00f7",
			"plusmn", "\u00b1", "frac12", "\u00bd", "frac14", "\u00bc", "frac34", "\u00be",
			"iexcl", "\u00a1", "iquest", "\u00bf", "szlig", "\u00df", "shy", "",
			"agrave", "\u00e0", "aacute", "\u00e1", "acirc", "\u00e2", "atilde", "\u00e3",
			"auml", "\u00e4", "aring", "\u00e5", "aelig", "\u00e6", "ccedil", "\u00e7",
			"egrave", "\u00e8", "eacute", "\u00e9", "ecirc", "\u00ea", "euml", "\u00eb",
			"igrave", "\u00ec", "iacute", "\u00ed", "icirc", "\u00ee", "iuml", "\u00ef",
			"ntilde", "\u00f1", "ograve", "\u00f2", "oacute", "\u00f3", "ocirc", "\u00f4",
			"otilde", "\u00f5", "ouml", "\u00f6", "oslash", "\u00f8", "ugrave", "\u00f9",
			"uacute", "\u00fa", "ucirc", "\u00fb", "uuml", "\u00fc", "yacute", "\u00fd",
			"yuml", "\u00ff", "Agrave", "\u00c0", "Aacute", "\u00c1", "Acirc", "\u00c2",
			"Atilde", "\u00c3", "Auml", "\u00c4", "Aring", "\u00c5", "AElig", "\u00c6",
			"Ccedil", "\u00c7", "Egrave", "\u00c8", "Eacute", "\u00c9", "Ecirc", "\u00ca",
			"Euml", "\u00cb", "Iacute", "\u00cd", "Ntilde", "\u00d1", "Oacute", "\u00d3",
			"Ouml", "\u00d6", "Oslash", "\u00d8", "Uacute", "\u00da", "Uuml", "\u00dc",
		};
		for (int i = 0; i < names.length; i += 2) {
			ENTITIES.put(names[i], names[i + 1]);
		}
		// Only membership matters here: each value repeats its key, and convert only calls
		// containsKey.
		String[] blocks = { "p", "div", "li", "ul", "ol", "dl", "dt", "dd", "tr", "table",
			"h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "hr", "address",
			"section", "article", "header", "footer", "center", "form", "dir", "menu" };
		for (int i = 0; i < blocks.length; i++) {
			BLOCK_TAGS.put(blocks[i], blocks[i]);
		}
	}

	public HTMLToTextConverter() {
	}

	/** The plain text of html; null gives null. */
	public String convert(String html) {
		if (html == null) {
			return null;
		}
		Out out = new Out(html.length());
		int len = html.length();
		int i = 0;
		// Counts open pre tags; while it is above zero, characters reach Out with keepSpace, so
		// spaces and newlines survive as written.
		int pre = 0;
		while (i < len) {
			char c = html.charAt(i);
			// '<' starts a tag only before a letter, '/', '!' or '?', so "a < b" or "<3" stay as
			// text.
			if (c == '<' && i + 1 < len && isTagStart(html.charAt(i + 1))) {
				if (html.startsWith("<!--", i)) {
					int end = html.indexOf("-->", i + 4);
					i = (end == -1) ? len : end + 3;
					continue;
				}
				if (html.startsWith("<![CDATA[", i)) {
					int end = html.indexOf("]]>", i + 9);
					String text = html.substring(i + 9, end == -1 ? len : end);
					for (int k = 0; k < text.length(); k++) {
						out.text(text.charAt(k), pre > 0);
					}
					i = (end == -1) ? len : end + 3;
					continue;
				}
				int end = tagEnd(html, i + 1);
				String name = tagName(html, i + 1, end);
				boolean closing = html.charAt(i + 1) == '/';
				i = (end == len) ? len : end + 1;
				// Declarations such as "<!DOCTYPE html>" or "<?xml ...?>" give an empty name,
				// because tagName stops at '!' or '?', so they are dropped whole.
				if (name.length() == 0) {
					continue;
				}
				// Script and style bodies are skipped up to "</script" or "</style" matched
				// without regard to case; with no close tag the rest of the input is dropped.
				if (!closing && ("script".equals(name) || "style".equals(name))) {
					int close = indexOfIgnoreCase(html, "</" + name, i);
					if (close == -1) {
						i = len;
					} else {
						i = tagEnd(html, close + 1);
						i = (i == len) ? len : i + 1;
					}
					continue;
				}
				if ("br".equals(name)) {
					out.newline();
				} else if (BLOCK_TAGS.containsKey(name)) {
					if ("pre".equals(name)) {
						// An opening pre adds one and a closing pre takes one, never going below
						// zero, so a stray </pre> cannot turn keeping off for a later pre.
						pre += closing ? (pre > 0 ? -1 : 0) : 1;
					}
					out.blockBreak();
				} else if ("td".equals(name) || "th".equals(name)) {
					// A table cell gives a collapsible space, so it merges with nearby white space
					// into one pending space.
					out.text(' ', false);
				}
				continue;
			}
			if (c == '&') {
				int semi = html.indexOf(';', i + 1);
				// An entity must end at a ';' no more than ten characters after '&' ("&amp;" has
				// semi - i = 4). Otherwise, or when decodeEntity returns null, the '&' falls
				// through and is written as text.
				if (semi != -1 && semi - i <= 10) {
					String decoded = decodeEntity(html.substring(i + 1, semi));
					if (decoded != null) {
						for (int k = 0; k < decoded.length(); k++) {
							char d = decoded.charAt(k);
							// an entity space (&nbsp;) is kept even where white space would collapse
							if (d == ' ') {
								out.hardSpace();
							} else {
								out.text(d, true);
							}
						}
						i = semi + 1;
						continue;
					}
				}
			}
			out.text(c, pre > 0);
			i++;
		}
		return out.result();
	}

	private static boolean isTagStart(char c) {
		return Character.isLetter(c) || c == '/' || c == '!' || c == '?';
	}

	/** Index of the '>' that ends the tag whose name starts at from (quotes respected), or len. */
	private static int tagEnd(String s, int from) {
		int len = s.length();
		char quote = 0;
		// A quote hides any '>' until the same quote closes it, so <a title="x>y"> ends at its
		// last '>'; an unmatched quote runs to the end.
		for (int i = from; i < len; i++) {
			char c = s.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i;
			}
		}
		return len;
	}

	private static String tagName(String s, int from, int end) {
		int i = from;
		if (i < end && s.charAt(i) == '/') {
			i++;
		}
		int start = i;
		// The name stops at the first character that is not a letter, digit or ':', so "<br/>"
		// gives "br" and "<h1 class=x>" gives "h1".
		while (i < end && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == ':')) {
			i++;
		}
		return s.substring(start, i).toLowerCase();
	}

	private static int indexOfIgnoreCase(String s, String what, int from) {
		int n = what.length();
		for (int i = from; i + n <= s.length(); i++) {
			if (s.regionMatches(true, i, what, 0, n)) {
				return i;
			}
		}
		return -1;
	}

	/** The text of an entity body ("amp", "#39", "#x27"), or null when it is not one. */
	private static String decodeEntity(String body) {
		// Numeric references: "#39" is parsed as decimal 39, and "#x27" as hex 27, which is also
		// 39. A bare "#x" leaves an empty number, which is caught and gives null.
		if (body.length() > 1 && body.charAt(0) == '#') {
			try {
				int code;
				if (body.charAt(1) == 'x' || body.charAt(1) == 'X') {
					code = Integer.parseInt(body.substring(2), 16);
				} else {
					code = Integer.parseInt(body.substring(1));
				}
				if (code == 160) {
					return " ";
				}
				if (code <= 0 || code > 0x10FFFF) {
					return null;
				}
				return new String(Character.toChars(code));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		String s = (String) ENTITIES.get(body);
		if (s == null) {
			// Falls back to lower case, so "AMP" or "Nbsp" still decode after the exact-case
			// lookup fails.
			s = (String) ENTITIES.get(body.toLowerCase());
		}
		return s;
	}

	/** Collects text, collapsing white space and keeping at most one blank line. */
	private static class Out {
		private final java.lang.StringBuilder b;
		private boolean pendingSpace = false;
		/**
		 * Counts the line breaks written since the last text, capped at 2 by newline; 0 means the
		 * output is mid-line.
		 */
		private int newlines = 0;

		Out(int size) {
			b = new java.lang.StringBuilder(size);
			// Starting at 2 makes the output begin as if a blank line had just been written:
			// leading white space leaves no pending space, and leading breaks add nothing.
			newlines = 2;
		}

		void text(char c, boolean keepSpace) {
			if (!keepSpace && (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f')) {
				if (newlines == 0) {
					pendingSpace = true;
				}
				return;
			}
			if (c == '\r') {
				return;
			}
			if (c == '\n') {
				newline();
				return;
			}
			if (pendingSpace) {
				b.append(' ');
				pendingSpace = false;
			}
			b.append(c);
			newlines = 0;
		}

		void hardSpace() {
			if (pendingSpace) {
				b.append(' ');
				pendingSpace = false;
			}
			b.append(' ');
			newlines = 0;
		}

		void newline() {
			pendingSpace = false;
			trimTrailingSpaces();
			// At most two breaks in a row, which is one blank line: "a<br><br><br>b" gives
			// "a\n\nb".
			if (newlines < 2) {
				b.append('\n');
				newlines++;
			}
		}

		/** Starts a new line unless already at the start of one. */
		void blockBreak() {
			pendingSpace = false;
			// Block tags right after text give one break, and further block tags in a row add
			// nothing, while repeated <br> tags can open a blank line.
			if (newlines == 0) {
				newline();
			}
		}

		private void trimTrailingSpaces() {
			int l = b.length();
			while (l > 0 && b.charAt(l - 1) == ' ') {
				l--;
			}
			b.setLength(l);
		}

		String result() {
			return b.toString().trim();
		}
	}
}
