/*
 * Collects the outcomes of analysing one GC log in one mutable holder: the parsed log, its heap
 * statistics, two recommendation lists, a leak flag, two lists of events with notable timings and
 * the runs of consecutive full GCs. Every field starts as null or false and changes only through
 * its setter. The getters return the stored references, so a change to a returned list also shows
 * in this result.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.common.entity.Recommendation;

import java.util.List;


/**
 * What the analysis found in one GC log.
 */
public class GCAnalysisResult {
	/**
	 * Null until setGcLog runs.
	 */
	private GCLog gcLog;
	private JVMHeapStats JVMHeapStats;
	private List<Recommendation> jvmHeapSizeRecommendations;
	private List<Recommendation> GCCauseRecommendations;
	/**
	 * False until setMemoryLeak(true) runs, so a result that was never given a verdict reads as no
	 * leak.
	 */
	private boolean memoryLeak;
	/**
	 * Set from outside; this class holds the events as given and compares no times itself.
	 */
	private List<GCEvent> realTimeHigherThanUserAndSystem;
	private List<GCEvent> sysTimeHigherThanUser;
	/**
	 * Null until set, unlike the list inside ConsecutiveFullGCStats, so callers must allow for
	 * null here.
	 */
	private ConsecutiveFullGCStats consecutiveFullGCStats;

	public GCLog getGcLog() {
		return gcLog;
	}

	public void setGcLog(GCLog gcLog) {
		this.gcLog = gcLog;
	}

	public JVMHeapStats getJVMHeapStats() {
		return JVMHeapStats;
	}

	public void setJVMHeapStats(JVMHeapStats JVMHeapStats) {
		this.JVMHeapStats = JVMHeapStats;
	}

	public List<Recommendation> getJvmHeapSizeRecommendations() {
		return jvmHeapSizeRecommendations;
	}

	public void setJvmHeapSizeRecommendations(List<Recommendation> jvmHeapSizeRecommendations) {
		this.jvmHeapSizeRecommendations = jvmHeapSizeRecommendations;
	}

	public List<Recommendation> getGCCauseRecommendations() {
		return GCCauseRecommendations;
	}

	public void setGCCauseRecommendations(List<Recommendation> GCCauseRecommendations) {
		this.GCCauseRecommendations = GCCauseRecommendations;
	}

	public boolean isMemoryLeak() {
		return memoryLeak;
	}

	public void setMemoryLeak(boolean memoryLeak) {
		this.memoryLeak = memoryLeak;
	}

	public List<GCEvent> getRealTimeHigherThanUserAndSystem() {
		return realTimeHigherThanUserAndSystem;
	}

	public void setRealTimeHigherThanUserAndSystem(List<GCEvent> realTimeHigherThanUserAndSystem) {
		this.realTimeHigherThanUserAndSystem = realTimeHigherThanUserAndSystem;
	}

	public List<GCEvent> getSysTimeHigherThanUser() {
		return sysTimeHigherThanUser;
	}

	public void setSysTimeHigherThanUser(List<GCEvent> sysTimeHigherThanUser) {
		this.sysTimeHigherThanUser = sysTimeHigherThanUser;
	}

	public ConsecutiveFullGCStats getConsecutiveFullGCStats() {
		return consecutiveFullGCStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}

}
