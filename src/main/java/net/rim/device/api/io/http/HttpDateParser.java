package net.rim.device.api.io.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the dates found in feeds and HTTP headers: RFC 822/1123 ("Tue, 10 Jun 2003 04:00:00
 * GMT", also without weekday or seconds, with 2-digit years, full month names, zone names or
 * numeric offsets), RFC 850 ("Tuesday, 10-Jun-03 04:00:00 GMT"), asctime ("Tue Jun 10 04:00:00
 * 2003") and ISO-8601 as used by Atom ("2003-06-10T04:00:00.5+01:00").
 */
public final class HttpDateParser {

	private static final Pattern ISO = Pattern.compile(
			"(\\d{4})-(\\d{1,2})(?:-(\\d{1,2}))?"
			+ "(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,]\\d+)?)?)?"
			+ "\\s*(Z|[+-]\\d{1,2}(?::?\\d{2})?)?", Pattern.CASE_INSENSITIVE);

	private static final Pattern TIME = Pattern.compile(
			"(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:[.,]\\d+)?)?(.*)");

	private static final Pattern OFFSET = Pattern.compile("([+-])(\\d{1,2})(?::?(\\d{2}))?");

	private static final Pattern WORD_OFFSET = Pattern.compile("([A-Za-z]+)([+-].*)");

	private static final Pattern YMD = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})");

	private static final Pattern ORDINAL = Pattern.compile("(\\d{1,2})(?:st|nd|rd|th)",
			Pattern.CASE_INSENSITIVE);

	private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul",
			"aug", "sep", "oct", "nov", "dec" };

	private static final String[] DAYS = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };

	/** Zone names and their offsets from UTC in minutes. */
	private static final String[] ZONES = { "gmt", "ut", "utc", "z", "est", "edt", "cst", "cdt",
			"mst", "mdt", "pst", "pdt", "akst", "akdt", "hst", "ast", "adt", "nst", "ndt", "wet",
			"west", "bst", "cet", "cest", "met", "mest", "eet", "eest", "msk", "jst", "kst",
			"hkt", "sgt", "awst", "acst", "acdt", "aest", "aedt", "nzst", "nzdt" };

	private static final int[] ZONE_MINUTES = { 0, 0, 0, 0, -300, -240, -360, -300, -420,
			-360, -480, -420, -540, -480, -600, -240, -180, -210, -150, 0, 60, 60, 60, 120, 60,
			120, 120, 180, 180, 540, 540, 480, 480, 480, 570, 630, 600, 660, 720, 780 };

	private static final int[] MONTH_DAYS = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	private HttpDateParser() {
	}

	/**
	 * Returns the date as milliseconds since 1970 UTC, or 0 when the text is no date this parser
	 * knows. A date without zone is taken as UTC, one without time as midnight.
	 */
	public static long parse(String date) {
		if (date == null) {
			return 0;
		}
		String s = date.trim();
		Matcher iso = ISO.matcher(s);
		if (iso.matches()) {
			int offset = (iso.group(7) == null) ? 0 : zoneOffset(iso.group(7));
			return toMillis(num(iso.group(1)), num(iso.group(2)),
					iso.group(3) == null ? 1 : num(iso.group(3)), num(iso.group(4)),
					num(iso.group(5)), num(iso.group(6)), offset);
		}
		Fields f = new Fields();
		// Comments such as "(EST)" after an offset are dropped, commas separate like spaces.
		s = s.replaceAll("\\([^)]*\\)", " ").replace(',', ' ');
		String[] tokens = s.split("\\s+");
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].length() > 0 && !f.token(tokens[i])) {
				return 0;
			}
		}
		if (f.day < 0 || f.month < 0 || f.year < 0) {
			return 0;
		}
		int hour = f.hour < 0 ? 0 : f.hour;
		if (f.pm != 0) {
			if (hour < 1 || hour > 12) {
				return 0;
			}
			hour = (hour % 12) + (f.pm > 0 ? 12 : 0);
		}
		return toMillis(f.year, f.month, f.day, hour, f.minute < 0 ? 0 : f.minute,
				f.second < 0 ? 0 : f.second, f.offset == Integer.MIN_VALUE ? 0 : f.offset);
	}

	/** The parts found so far in an RFC-style date; -1 while not yet seen. */
	private static class Fields {
		int day = -1, month = -1, year = -1, hour = -1, minute = -1, second = -1;
		int offset = Integer.MIN_VALUE;
		/** 1 after "PM", -1 after "AM". */
		int pm = 0;

		/** Takes one token; false when it contradicts what was seen or can't be read. */
		boolean token(String t) {
			if (t.length() == 0) {
				return true;
			}
			char c = t.charAt(0);
			if ((c == '+' || c == '-') && t.length() > 1 && Character.isDigit(t.charAt(1))) {
				return setOffset(zoneOffset(t));
			}
			Matcher m = TIME.matcher(t);
			if (m.matches()) {
				if (hour >= 0) {
					return false;
				}
				hour = num(m.group(1));
				minute = num(m.group(2));
				second = (m.group(3) == null) ? 0 : num(m.group(3));
				return token(m.group(4));
			}
			m = WORD_OFFSET.matcher(t);
			if (m.matches() && zoneName(m.group(1).toLowerCase()) != Integer.MIN_VALUE) {
				// "GMT+0100", "UTC-5": the name, then the offset from it.
				int off = zoneOffset(m.group(2));
				if (off == Integer.MIN_VALUE) {
					return false;
				}
				return setOffset(zoneName(m.group(1).toLowerCase()) + off);
			}
			m = YMD.matcher(t);
			if (m.matches()) {
				// "2003-06-10" beside a time that is not ISO's ("2003-06-10 04:00:00 GMT").
				if (year >= 0 || month >= 0 || day >= 0) {
					return false;
				}
				year = num(m.group(1));
				month = num(m.group(2));
				day = num(m.group(3));
				return true;
			}
			if (t.indexOf('-') > 0 || t.indexOf('/') > 0) {
				// RFC 850's "10-Jun-03", or "10/Jun/2003".
				String[] parts = t.split("[-/]");
				for (int i = 0; i < parts.length; i++) {
					if (!token(parts[i])) {
						return false;
					}
				}
				return true;
			}
			m = ORDINAL.matcher(t);
			if (m.matches()) {
				t = m.group(1);
			}
			if (Character.isDigit(c)) {
				for (int i = 0; i < t.length(); i++) {
					if (!Character.isDigit(t.charAt(i))) {
						return false;
					}
				}
				return number(t);
			}
			return word(t.toLowerCase());
		}

		private boolean number(String t) {
			int n = num(t);
			if (t.length() >= 3) {
				if (year >= 0) {
					return false;
				}
				year = (t.length() == 3) ? n + 1900 : n;
			} else if (day < 0 && n >= 1 && n <= 31) {
				day = n;
			} else if (year < 0) {
				// RFC 2822: 00-49 are 2000-2049, 50-99 are 1950-1999.
				year = (n < 50) ? 2000 + n : 1900 + n;
			} else {
				return false;
			}
			return true;
		}

		private boolean word(String w) {
			while (w.endsWith(".")) {
				w = w.substring(0, w.length() - 1);
			}
			if (w.length() == 0) {
				return true;
			}
			if (w.equals("am") || w.equals("pm")) {
				pm = w.equals("pm") ? 1 : -1;
				return true;
			}
			int zone = zoneName(w);
			if (zone != Integer.MIN_VALUE) {
				return setOffset(zone);
			}
			if (w.length() >= 3) {
				String p = w.substring(0, 3);
				for (int i = 0; i < MONTHS.length; i++) {
					if (MONTHS[i].equals(p)) {
						if (month >= 0) {
							return false;
						}
						month = i + 1;
						return true;
					}
				}
				for (int i = 0; i < DAYS.length; i++) {
					if (DAYS[i].equals(p)) {
						return true;
					}
				}
			}
			if (w.length() == 1) {
				// RFC 822's military zones: their signs were defined backwards, so RFC 2822
				// reads them as UTC.
				return setOffset(0);
			}
			// Other words ("at", unknown zone names) are skipped.
			return true;
		}

		private boolean setOffset(int minutes) {
			if (minutes == Integer.MIN_VALUE) {
				return false;
			}
			// The first zone counts: "-0500 EST" or "+0000 GMT" name the same zone twice.
			if (offset == Integer.MIN_VALUE) {
				offset = minutes;
			}
			return true;
		}
	}

	/** The minutes of a zone name, or Integer.MIN_VALUE when unknown. */
	private static int zoneName(String w) {
		for (int i = 0; i < ZONES.length; i++) {
			if (ZONES[i].equals(w)) {
				return ZONE_MINUTES[i];
			}
		}
		return Integer.MIN_VALUE;
	}

	/** Minutes of "Z", "+0100", "-05:00", "+1"; Integer.MIN_VALUE when malformed. */
	private static int zoneOffset(String z) {
		if (z.equalsIgnoreCase("Z")) {
			return 0;
		}
		Matcher m = OFFSET.matcher(z);
		if (!m.matches()) {
			return Integer.MIN_VALUE;
		}
		int hours = num(m.group(2));
		int minutes = (m.group(3) == null) ? 0 : num(m.group(3));
		if (hours > 23 || minutes > 59) {
			return Integer.MIN_VALUE;
		}
		int total = hours * 60 + minutes;
		return m.group(1).equals("-") ? -total : total;
	}

	private static int num(String s) {
		return (s == null) ? 0 : Integer.parseInt(s);
	}

	/** UTC milliseconds of the given local time at offset minutes east of UTC; 0 if invalid. */
	private static long toMillis(int year, int month, int day, int hour, int minute, int second,
			int offset) {
		if (offset == Integer.MIN_VALUE || month < 1 || month > 12 || day < 1 || hour > 24
				|| minute > 59 || second > 60 || (hour == 24 && (minute != 0 || second != 0))) {
			return 0;
		}
		boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
		int maxDay = (month == 2 && leap) ? 29 : MONTH_DAYS[month - 1];
		if (day > maxDay) {
			return 0;
		}
		if (second == 60) {
			second = 59;
		}
		long days = daysFromCivil(year, month, day);
		long secs = days * 86400L + hour * 3600L + minute * 60L + second - offset * 60L;
		return secs * 1000L;
	}

	/** Days since 1970-01-01 of a proleptic Gregorian date. */
	private static long daysFromCivil(int y, int m, int d) {
		y -= (m <= 2) ? 1 : 0;
		long era = (y >= 0 ? y : y - 399) / 400;
		long yoe = y - era * 400;
		long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
		long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		return era * 146097 + doe - 719468;
	}
}
