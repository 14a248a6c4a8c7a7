package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;


/**
 * The runs of consecutive full GCs in a log, and whether the log ends in one.
 */
public class ConsecutiveFullGCStats {
	private List<ConsecutiveGCEvent> consecutiveGCEvents = new ArrayList<>();
	private boolean problemAtEnd;

	public List<ConsecutiveGCEvent> getConsecutiveGCEvents() {
		return consecutiveGCEvents;
	}

	public void setConsecutiveGCEvents(List<ConsecutiveGCEvent> consecutiveGCEvents) {
		this.consecutiveGCEvents = consecutiveGCEvents;
	}

	public boolean isProblemAtEnd() {
		return problemAtEnd;
	}

	public void setProblemAtEnd(boolean problemAtEnd) {
		this.problemAtEnd = problemAtEnd;
	}

}
