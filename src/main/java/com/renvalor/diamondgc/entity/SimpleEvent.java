package com.renvalor.diamondgc.entity;

/**
 * An event with only a time stamp and a duration (e.g. a ZGC allocation stall); GCEvent builds on it.
 */
public class SimpleEvent implements Cloneable {
	protected GCTime gcTime;
	protected GCEventCalendar gcEventWhen;

	public SimpleEvent() {
	}

	public SimpleEvent(GCEventCalendar gcEventWhen, GCTime gcTime) {
		this.gcEventWhen = gcEventWhen;
		this.gcTime = gcTime;
	}

	public GCEventCalendar getGcEventWhen() {
		return gcEventWhen;
	}

	public GCTime getGcTime() {
		return gcTime;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
