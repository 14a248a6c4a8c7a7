package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.util.StringUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the time window of a request: startTime and endTime, each either milliseconds since the
 * epoch or a date "yyyy-MM-dd HH:mm:ss" (server time zone). endTime is optional.
 */
public class TimeFilterInputParser {
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Null when no startTime is given; IllegalArgumentException when a value can't be read or the
	 * window ends before it starts.
	 */
	public static TimeFilterInput parse(HttpServletRequest request) {
		String start = request.getParameter(START_TIME);
		if (!StringUtil.isValid(start)) {
			return null;
		}
		String end = request.getParameter(END_TIME);
		long startTime = toMillis(start);
		Long endTime = StringUtil.isValid(end) ? toMillis(end) : null;
		if (endTime != null && endTime < startTime) {
			throw new IllegalArgumentException(END_TIME + " is before " + START_TIME);
		}
		return new TimeFilterInput(startTime, endTime);
	}

	private static long toMillis(String value) {
		value = value.trim();
		if (value.matches("\\d+")) {
			return Long.parseLong(value);
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			format.setLenient(false);
			return format.parse(value).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid time '" + value + "', expected " + DATE_FORMAT + " or milliseconds");
		}
	}

	/**
	 * The time parameters of the request as URL parameters, "" when there are none.
	 */
	public static String buildURLSuffix(HttpServletRequest request) {
		if (request == null) {
			return "";
		}
		StringBuilder suffix = new StringBuilder();
		for (String name : new String[] { START_TIME, END_TIME }) {
			String value = request.getParameter(name);
			if (StringUtil.isValid(value)) {
				suffix.append(suffix.length() > 0 ? "&" : "").append(name).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		}
		return suffix.toString();
	}
}
