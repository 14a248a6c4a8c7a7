package com.renvalor.diamondgc.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes event times for exported data: dates as ISO text, times since JVM start as seconds.
 */
public class ExportDataFormatter {

	/**
	 * Absolute: "2026-12-17T02:30:00.123+0000" in the log's zone (or the calendar's own when none was printed);
	 * otherwise seconds since JVM start, e.g. "12.345". Null for a null calendar.
	 */
	public String buildDateString(Calendar when, Boolean isAbsolute, String timeZoneStr) {
		if (when == null) {
			return null;
		}
		if (!Boolean.TRUE.equals(isAbsolute)) {
			return String.format(Locale.ROOT, "%.3f", when.getTimeInMillis() / 1000d);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		format.setTimeZone(timeZoneStr != null ? TimeZone.getTimeZone("GMT" + timeZoneStr) : when.getTimeZone());
		return format.format(when.getTime());
	}
}
