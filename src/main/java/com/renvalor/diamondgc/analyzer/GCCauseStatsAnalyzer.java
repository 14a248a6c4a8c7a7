package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;

public class GCCauseStatsAnalyzer {

	/**
	 * True when the log recorded no GC cause at all.
	 */
	public static boolean noFailures(GCLog gcLog) {
		return gcLog == null || gcLog.getFailuresCount() == null || gcLog.getFailuresCount().isEmpty();
	}
}
