package net.rim.device.api.util;

import java.util.Calendar;

/**
 * Date and time helpers of the old platform.
 */
public final class DateTimeUtilities {
	private DateTimeUtilities() {
	}

	/**
	 * Returns a Calendar (default time zone) set to the next moment, strictly after now, whose
	 * local time of day is msAfterMidnight: today's if it is still to come, else tomorrow's.
	 */
	public static Calendar getNextDate(int msAfterMidnight) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// Set as wall-clock fields, so a daylight-saving change keeps the time of day.
		c.set(Calendar.HOUR_OF_DAY, msAfterMidnight / 3600000);
		c.set(Calendar.MINUTE, msAfterMidnight / 60000 % 60);
		c.set(Calendar.SECOND, msAfterMidnight / 1000 % 60);
		c.set(Calendar.MILLISECOND, msAfterMidnight % 1000);
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return c;
	}
}
