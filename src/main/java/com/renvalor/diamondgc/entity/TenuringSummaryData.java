package com.renvalor.diamondgc.entity;

/**
 * The "Desired survivor size X bytes, new threshold N (max M)" figures of a tenuring distribution.
 */
public class TenuringSummaryData {
	private long desiredSurvivorSize;
	private int newThreshold;
	private int maxThreshold;

	public TenuringSummaryData(long desiredSurvivorSize, int newThreshold, int maxThreshold) {
		this.desiredSurvivorSize = desiredSurvivorSize;
		this.newThreshold = newThreshold;
		this.maxThreshold = maxThreshold;
	}

	public long getDesiredSurvivorSize() {
		return desiredSurvivorSize;
	}

	public int getNewThreshold() {
		return newThreshold;
	}

	public int getMaxThreshold() {
		return maxThreshold;
	}
}
