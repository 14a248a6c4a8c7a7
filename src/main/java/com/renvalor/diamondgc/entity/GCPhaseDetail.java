package com.renvalor.diamondgc.entity;

/**
 * One phase of a GC cycle: when it started, the heap around it and its time.
 */
public class GCPhaseDetail {
	private GCEventCalendar when;
	private EventHeapSize overallSize;
	private GCTime gcTime;

	public GCPhaseDetail(GCEventCalendar when, EventHeapSize overallSize, GCTime gcTime) {
		this.when = when;
		this.overallSize = overallSize;
		this.gcTime = gcTime;
	}

	public GCEventCalendar getWhen() {
		return when;
	}

	public void setWhen(GCEventCalendar when) {
		this.when = when;
	}

	public EventHeapSize getOverallSize() {
		return overallSize;
	}

	public void setOverallSize(EventHeapSize overallSize) {
		this.overallSize = overallSize;
	}

	public GCTime getGcTime() {
		return gcTime;
	}

	public void setGcTime(GCTime gcTime) {
		this.gcTime = gcTime;
	}
}
