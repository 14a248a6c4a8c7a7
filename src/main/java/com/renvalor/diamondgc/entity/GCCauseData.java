package com.renvalor.diamondgc.entity;

/**
 * How often one GC cause occurred in a log, and the GC time (seconds) those events took.
 */
public class GCCauseData {
	private Long count = 0L;
	private float totalTime;

	public void add(GCTime gcTime) {
		count++;
		if (gcTime != null) {
			totalTime += gcTime.getRealTime();
		}
	}

	public Long getCount() {
		return count;
	}

	public float getTotalTime() {
		return totalTime;
	}
}
