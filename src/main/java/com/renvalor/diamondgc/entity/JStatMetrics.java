package com.renvalor.diamondgc.entity;

/**
 * The cumulative GC time column (GCT, seconds) of jstat -gc/-gcutil samples, first and last seen.
 */
public class JStatMetrics {
	private Double firstGCT;
	private Double lastGCT;

	public void addGCT(double gct) {
		if (firstGCT == null) {
			firstGCT = gct;
		}
		lastGCT = gct;
	}

	/**
	 * GC seconds spent between the first and the last sample; 0 without samples.
	 */
	public double computeTotalGCTime() {
		if (firstGCT == null) {
			return 0;
		}
		return lastGCT - firstGCT;
	}
}
