package com.renvalor.diamondgc.entity;

/**
 * The window of a log to analyze, in the millis of the events' calendars (epoch millis for dated logs, millis since
 * JVM start otherwise). A null end means up to the end of the log.
 */
public class TimeFilterInput {
	private long startTime;
	private Long endTime;

	public TimeFilterInput(long startTime, Long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	/**
	 * True when the time lies inside the window, both ends included.
	 */
	public boolean isInRange(long time) {
		return time >= startTime && (endTime == null || time <= endTime);
	}
}
