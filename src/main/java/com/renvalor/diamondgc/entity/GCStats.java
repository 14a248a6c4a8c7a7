/*
 * Holds the counted and summed GC figures of one log, split into young and full collections, along
 * with the overall cumulative time, pause statistics, a duration histogram and long pauses. All
 * fields are set from outside and the class computes nothing, so averages, minimums and maximums
 * do not follow the time lists by themselves. A mean interval comes from the total interval
 * divided by the valid interval count. The lists start out empty and the getters hand back the
 * live lists, so adding to a returned list changes this object.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;


/**
 * GC counts and times of one log (seconds; intervals in milliseconds between GCs of the same kind).
 */
public class GCStats {
	/**
	 * 0 until set; it is not derived from youngGCTimes.size().
	 */
	private int youngGCCount;
	private float youngGCCumulativeTime;
	/**
	 * Stored rather than derived: setting youngGCTimes or the cumulative time leaves this value
	 * unchanged.
	 */
	private float youngGCAvgTime;
	/**
	 * Starts as an empty list. The getter returns this same list, so callers can append to it in
	 * place.
	 */
	private List<Float> youngGCTimes = new ArrayList<>();
	/**
	 * 0 until set, so without a setter call it cannot be told apart from a real zero time.
	 */
	private float youngGCMinTime;
	private float youngGCMaxTime;
	/**
	 * Milliseconds summed over the intervals that validYoungGCIntervalCount counts. For example,
	 * 3000 over a count of 3 gives a 1000 ms mean. Divide only when the count is above 0.
	 */
	private long totalYoungGCInterval;
	/**
	 * Can be smaller than youngGCCount minus one, because only the intervals counted as valid are
	 * included.
	 */
	private int validYoungGCIntervalCount;
	/**
	 * Kept apart from youngGCCount, and like it, 0 until set.
	 */
	private int fullGCCount;
	private float fullGCCumulativeTime;
	private float fullGCAvgTime;
	/**
	 * An empty live list like youngGCTimes; fullGCAvgTime, fullGCMinTime and fullGCMaxTime are not
	 * recomputed when it changes.
	 */
	private List<Float> fullGCTimes = new ArrayList<>();
	private float fullGCMinTime;
	private float fullGCMaxTime;
	/**
	 * Milliseconds; paired with validFullGCIntervalCount in the same way as the young interval
	 * fields, so guard against a zero count.
	 */
	private long totalFullGCInterval;
	private int validFullGCIntervalCount;
	/**
	 * A double, while the per-kind sums are floats; nothing here keeps it equal to the young plus
	 * full cumulative times.
	 */
	private double gcCumulativeTime;
	/**
	 * Null until set, unlike the lists, which start out empty.
	 */
	private GCTimeStats pauseGCTimeStats;
	/**
	 * Empty until filled. Each GCDurationGroup covers durations from start inclusive to end
	 * exclusive and counts the GCs in that band.
	 */
	private List<GCDurationGroup> gcDurationGroups = new ArrayList<>();
	/**
	 * Starts empty; what counts as a long pause is decided by whoever fills it.
	 */
	private List<GCEvent> longPauses = new ArrayList<>();

	public int getYoungGCCount() {
		return youngGCCount;
	}

	public void setYoungGCCount(int youngGCCount) {
		this.youngGCCount = youngGCCount;
	}

	public float getYoungGCCumulativeTime() {
		return youngGCCumulativeTime;
	}

	public void setYoungGCCumulativeTime(float youngGCCumulativeTime) {
		this.youngGCCumulativeTime = youngGCCumulativeTime;
	}

	public float getYoungGCAvgTime() {
		return youngGCAvgTime;
	}

	public void setYoungGCAvgTime(float youngGCAvgTime) {
		this.youngGCAvgTime = youngGCAvgTime;
	}

	public List<Float> getYoungGCTimes() {
		return youngGCTimes;
	}

	public void setYoungGCTimes(List<Float> youngGCTimes) {
		this.youngGCTimes = youngGCTimes;
	}

	public float getYoungGCMinTime() {
		return youngGCMinTime;
	}

	public void setYoungGCMinTime(float youngGCMinTime) {
		this.youngGCMinTime = youngGCMinTime;
	}

	public float getYoungGCMaxTime() {
		return youngGCMaxTime;
	}

	public void setYoungGCMaxTime(float youngGCMaxTime) {
		this.youngGCMaxTime = youngGCMaxTime;
	}

	public long getTotalYoungGCInterval() {
		return totalYoungGCInterval;
	}

	public void setTotalYoungGCInterval(long totalYoungGCInterval) {
		this.totalYoungGCInterval = totalYoungGCInterval;
	}

	public int getValidYoungGCIntervalCount() {
		return validYoungGCIntervalCount;
	}

	public void setValidYoungGCIntervalCount(int validYoungGCIntervalCount) {
		this.validYoungGCIntervalCount = validYoungGCIntervalCount;
	}

	public int getFullGCCount() {
		return fullGCCount;
	}

	public void setFullGCCount(int fullGCCount) {
		this.fullGCCount = fullGCCount;
	}

	public float getFullGCCumulativeTime() {
		return fullGCCumulativeTime;
	}

	public void setFullGCCumulativeTime(float fullGCCumulativeTime) {
		this.fullGCCumulativeTime = fullGCCumulativeTime;
	}

	public float getFullGCAvgTime() {
		return fullGCAvgTime;
	}

	public void setFullGCAvgTime(float fullGCAvgTime) {
		this.fullGCAvgTime = fullGCAvgTime;
	}

	public List<Float> getFullGCTimes() {
		return fullGCTimes;
	}

	public void setFullGCTimes(List<Float> fullGCTimes) {
		this.fullGCTimes = fullGCTimes;
	}

	public float getFullGCMinTime() {
		return fullGCMinTime;
	}

	public void setFullGCMinTime(float fullGCMinTime) {
		this.fullGCMinTime = fullGCMinTime;
	}

	public float getFullGCMaxTime() {
		return fullGCMaxTime;
	}

	public void setFullGCMaxTime(float fullGCMaxTime) {
		this.fullGCMaxTime = fullGCMaxTime;
	}

	public long getTotalFullGCInterval() {
		return totalFullGCInterval;
	}

	public void setTotalFullGCInterval(long totalFullGCInterval) {
		this.totalFullGCInterval = totalFullGCInterval;
	}

	public int getValidFullGCIntervalCount() {
		return validFullGCIntervalCount;
	}

	public void setValidFullGCIntervalCount(int validFullGCIntervalCount) {
		this.validFullGCIntervalCount = validFullGCIntervalCount;
	}

	public double getGcCumulativeTime() {
		return gcCumulativeTime;
	}

	public void setGcCumulativeTime(double gcCumulativeTime) {
		this.gcCumulativeTime = gcCumulativeTime;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public void setPauseGCTimeStats(GCTimeStats pauseGCTimeStats) {
		this.pauseGCTimeStats = pauseGCTimeStats;
	}

	public List<GCDurationGroup> getGcDurationGroups() {
		return gcDurationGroups;
	}

	public void setGcDurationGroups(List<GCDurationGroup> gcDurationGroups) {
		this.gcDurationGroups = gcDurationGroups;
	}

	public List<GCEvent> getLongPauses() {
		return longPauses;
	}

	public void setLongPauses(List<GCEvent> longPauses) {
		this.longPauses = longPauses;
	}

}
