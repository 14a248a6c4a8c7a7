/*
 * Headline numbers of the API answer: throughput percentage, average pause and maximum pause. The
 * values are boxed Floats set only in the constructor, so a null argument stays null and there are
 * no setters.
 */
package com.renvalor.diamondgc.api.pojo;

/**
 * Pause times are in milliseconds.
 */
public class KPI {
	private Float throughputPercentage;
	private Float averagePauseTime;
	private Float maxPauseTime;

	public KPI(Float throughputPercentage, Float averagePauseTime, Float maxPauseTime) {
		this.throughputPercentage = throughputPercentage;
		this.averagePauseTime = averagePauseTime;
		this.maxPauseTime = maxPauseTime;
	}

	public Float getThroughputPercentage() {
		return throughputPercentage;
	}

	public Float getAveragePauseTime() {
		return averagePauseTime;
	}

	public Float getMaxPauseTime() {
		return maxPauseTime;
	}
}
