package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;

/**
 * The key figures of a report: throughput (%), average and longest pause (ms). Null when unknown.
 */
public class KPIHTMLBuilder {

	/**
	 * 100 minus the share of time spent in GC, to 3 decimals, e.g. 2.5% GC time gives 97.5.
	 */
	public static Float calculateThroughputFloat(ThroughputHTMLBuilder throughputHTMLBuilder) {
		if (throughputHTMLBuilder == null || throughputHTMLBuilder.getGCTimePercentage() <= 0) {
			return null;
		}
		return DataFormatter.decimalFormat(100 - throughputHTMLBuilder.getGCTimePercentage(), 3);
	}

	public static Float computeAvgLatency(GCAnalysisResult result) {
		GCTimeStats pauses = pauseStats(result);
		return pauses == null ? null : DataFormatter.decimalFormat(pauses.getAvgTime() * 1000, 2);
	}

	public static Float computeMaxLatency(GCAnalysisResult result) {
		GCTimeStats pauses = pauseStats(result);
		return pauses == null ? null : DataFormatter.decimalFormat(pauses.getMaxTime() * 1000, 2);
	}

	private static GCTimeStats pauseStats(GCAnalysisResult result) {
		if (result == null || result.getJVMHeapStats() == null) return null;
		GCStats gcStats = result.getJVMHeapStats().getGCStats();
		if (gcStats == null || gcStats.getPauseGCTimeStats() == null || gcStats.getPauseGCTimeStats().getCount() == 0) return null;
		return gcStats.getPauseGCTimeStats();
	}
}
