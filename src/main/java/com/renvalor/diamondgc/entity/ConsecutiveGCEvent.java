package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;


/**
 * A run of full GCs that followed each other without other GCs between them.
 */
public class ConsecutiveGCEvent {
	private List<GCEvent> consecutiveFullGCEvents = new ArrayList<>();

	public List<GCEvent> getConsecutiveFullGCEvents() {
		return consecutiveFullGCEvents;
	}

	public void setConsecutiveFullGCEvents(List<GCEvent> consecutiveFullGCEvents) {
		this.consecutiveFullGCEvents = consecutiveFullGCEvents;
	}

	public int getConsecutiveOccuranceCount() {
		return consecutiveFullGCEvents.size();
	}

}
