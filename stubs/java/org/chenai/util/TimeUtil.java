// Stand-in for the chenai util library's TimeUtil: formatting, parsing and comparing times.
package org.chenai.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Epoch ms of the time text read with the given pattern (local time zone). */
	public static long getUTC(String time, String format) throws ParseException {
		return new SimpleDateFormat(format, Locale.getDefault()).parse(time).getTime();
	}

	/** The time (epoch ms) written with the given pattern. */
	public static String fomateTime(long millis, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
	}

	/** The time text read with srcFormat, written again with dstFormat. */
	public static String fomateTime(String srcFormat, String dstFormat, String value) throws ParseException {
		return fomateTime(getUTC(value, srcFormat), dstFormat);
	}

	public static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** True when a is before b. */
	public static boolean isBefore(long a, long b) {
		return a < b;
	}

	/** True when less than 24 hours lie between cur and end. */
	public static boolean isOffer24hour(long end, long cur) {
		return end - cur < DAY;
	}

	/** Whole days from cur to end. */
	public static long getOfferDay(long end, long cur) {
		return (end - cur) / DAY;
	}
}
