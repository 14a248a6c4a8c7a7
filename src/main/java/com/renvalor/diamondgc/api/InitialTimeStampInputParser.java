/*
 * Parses the initialTimestamp request parameter into an absolute GCEventCalendar, and rebuilds it
 * as a URL parameter for follow-up links. parse tries the patterns in FORMATS one after another in
 * strict mode and takes the first one that consumes the whole value. buildURLSuffix URL-encodes
 * the raw parameter again so the value survives being put back into a link.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.util.StringUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads initialTimestamp, the wall clock time at which the JVM started, so that logs with only
 * uptime stamps can be shown in dates. Format "yyyy-MM-dd'T'HH:mm:ss[.SSS][Z]", e.g.
 * 2024-03-01T10:15:30.000+0000.
 */
public class InitialTimeStampInputParser {
	public static final String INITIAL_TIMESTAMP = "initialTimestamp";
	private static final String[] FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss" };

	/**
	 * Null when the parameter is absent; IllegalArgumentException when it can't be read.
	 */
	public static GCEventCalendar parse(HttpServletRequest request) {
		String value = request.getParameter(INITIAL_TIMESTAMP);
		if (!StringUtil.isValid(value)) {
			return null;
		}
		// A '+' in a query string arrives decoded as a space, so spaces are turned back into '+',
		// e.g. 10:15:30.000 0000 becomes 10:15:30.000+0000.
		value = value.trim().replace(' ', '+');
		for (String pattern : FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			java.util.Date date = format.parse(value, position);
			// The whole value must be consumed; otherwise a pattern without millis would match
			// just the prefix of 2024-03-01T10:15:30.000+0000 and drop the rest.
			if (date != null && position.getIndex() == value.length()) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				// For the patterns ending in Z, the zone is the last five characters, e.g. +0000;
				// the patterns without Z give no zone.
				String zone = pattern.endsWith("Z") ? value.substring(value.length() - 5) : null;
				return new GCEventCalendar(calendar, GCEventDateFormat.ABSOLUTE, zone);
			}
		}
		throw new IllegalArgumentException("Invalid " + INITIAL_TIMESTAMP + " '" + value + "', expected format yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	}

	public static String buildURLSuffix(HttpServletRequest request) {
		if (request == null || !StringUtil.isValid(request.getParameter(INITIAL_TIMESTAMP))) {
			return "";
		}
		return INITIAL_TIMESTAMP + "=" + URLEncoder.encode(request.getParameter(INITIAL_TIMESTAMP), StandardCharsets.UTF_8);
	}
}
