package com.renvalor.diamondgc.entity;

import java.util.Calendar;

/**
 * When a GC event happened: the calendar, whether it is a wall-clock (ABSOLUTE) time or time since JVM start (RELATIVE),
 * and the time zone text the log printed, if any.
 */
public class GCEventCalendar {
	private Calendar when;
	private GCEventDateFormat dateFormat;
	private String timeZoneStr;

	public GCEventCalendar(Calendar when, GCEventDateFormat dateFormat, String timeZoneStr) {
		this.when = when;
		this.dateFormat = dateFormat;
		this.timeZoneStr = timeZoneStr;
	}

	public Calendar getWhen() {
		return when;
	}

	public GCEventDateFormat getDateFormat() {
		return dateFormat;
	}

	public String getTimeZoneStr() {
		return timeZoneStr;
	}
}
