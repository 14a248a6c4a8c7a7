package com.renvalor.diamondgc.entity;

/**
 * Extra parse settings sent with a log: the wall-clock time of JVM start, which turns seconds-since-start stamps into
 * dates.
 */
public class OtherParameters {
	private GCEventCalendar initialTimeStamp;

	public GCEventCalendar getInitialTimeStamp() {
		return initialTimeStamp;
	}

	public void setInitialTimeStamp(GCEventCalendar initialTimeStamp) {
		this.initialTimeStamp = initialTimeStamp;
	}
}
