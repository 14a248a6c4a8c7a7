/*
 * Builds one GCAnalysisResult from a parsed log. HeapStatsComputer creates the JVMHeapStats, and
 * its GCStats object is then shared and changed by later steps: collector pause statistics may
 * replace its pause stats, and duration groups and long pauses are added to it. Consecutive Full
 * GC runs are computed before the memory leak analyzer, which is given them. A null from an
 * analyzer's analyze, meaning it threw, becomes an empty list or false, so later steps still run.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.solution.RecommendationBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the analyzers over a parsed log, in the order their inputs need: heap and GC statistics,
 * the collector's pause statistics, duration groups, long pauses, consecutive Full GCs, memory
 * leak, time anomalies, then the recommendations.
 */
public class DiamondGCAnalysisOrchestrator {
	private static final Logger s_logger = LogManager.getLogger(DiamondGCAnalysisOrchestrator.class);

	public GCAnalysisResult orchestrate(GCLog gcLog, String filePath, GCThreshold threshold, TimeFilterInput tfInput) {
		// An empty or missing log returns null before anything is logged or computed.
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().isEmpty()) {
			return null;
		}
		s_logger.info("Analyzing: " + filePath);
		GCAnalysisResult result = new GCAnalysisResult();
		result.setGcLog(gcLog);
		JVMHeapStats heapStats = HeapStatsComputer.compute(gcLog);
		result.setJVMHeapStats(heapStats);
		GCStats gcStats = heapStats.getGCStats();

		// The collector's own stats replace the ones from HeapStatsComputer only when they hold at
		// least one pause; otherwise the per-event stats stay.
		GCTimeStats pauseStats = collectorPauseStats(gcLog);
		if (pauseStats != null && pauseStats.getCount() > 0) {
			gcStats.setPauseGCTimeStats(pauseStats);
		}
		// An interval of 0 makes GCDurationAnalyzer pick a width of its own.
		GCDurationAnalyzer.computeGCDurationSummary(heapStats, gcLog, 0);

		LongPauseAnalyzer longPauseAnalyzer = new LongPauseAnalyzer();
		longPauseAnalyzer.setGCStats(gcStats);
		longPauseAnalyzer.setThreshold(threshold);
		@SuppressWarnings("unchecked")
		List<GCEvent> longPauses = (List<GCEvent>) longPauseAnalyzer.analyze(gcLog);
		// A null result means the analyzer threw, and it is stored as an empty list so readers
		// need no null check.
		gcStats.setLongPauses(longPauses != null ? longPauses : new ArrayList<GCEvent>());

		ConsecutiveFullGCStats consecutiveFullGCStats = computeConsecutiveFullGCStats(gcLog);
		result.setConsecutiveFullGCStats(consecutiveFullGCStats);

		MemoryLeakAnalyzer memoryLeakAnalyzer = new MemoryLeakAnalyzer();
		memoryLeakAnalyzer.setHeapStats(heapStats);
		memoryLeakAnalyzer.setConsecutiveFullGCStats(consecutiveFullGCStats);
		// Boolean.TRUE.equals turns a null from a failed analysis into false.
		result.setMemoryLeak(Boolean.TRUE.equals(memoryLeakAnalyzer.analyze(gcLog)));

		List<GCEvent> realTimeHigher = new ArrayList<>(), sysTimeHigher = new ArrayList<>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			GCTime gcTime = gcEvent.getGcTime();
			// Events with no times or no CPU time are skipped. For example, real 0.5, user 0.1 and
			// sys 0.2 put the event in both lists: 0.5 > 0.3 and 0.2 > 0.1.
			if (gcTime == null || gcTime.getUserTime() + gcTime.getSysTime() <= 0) continue;
			if (gcTime.getRealTime() > gcTime.getUserTime() + gcTime.getSysTime()) realTimeHigher.add(gcEvent);
			if (gcTime.getSysTime() > gcTime.getUserTime()) sysTimeHigher.add(gcEvent);
		}
		result.setRealTimeHigherThanUserAndSystem(realTimeHigher);
		result.setSysTimeHigherThanUser(sysTimeHigher);

		List<GCCauseDisplayData> gcCauseStats = computeGCCauseStats(gcLog, gcStats);
		JVMSettingsAnalyzer settingsAnalyzer = new JVMSettingsAnalyzer();
		settingsAnalyzer.setHeapStats(heapStats);
		settingsAnalyzer.setGCCauseStats(gcCauseStats);
		result.setJvmHeapSizeRecommendations(toRecommendations(settingsAnalyzer.analyze(gcLog)));
		List<Recommendation> causeRecommendations = new ArrayList<>();
		for (GCCauseDisplayData data : gcCauseStats) {
			// Only causes whose type has solution text produce a recommendation.
			if (StringUtil.isValid(data.getoGCCauseType().getSolution())) {
				causeRecommendations.add(RecommendationBuilder.buildGCCauseRecommendation(data, data.getoGCCauseType()));
			}
		}
		result.setGCCauseRecommendations(causeRecommendations);
		return result;
	}

	/**
	 * Pause statistics of CMS, G1 (unified multi-line) and Shenandoah logs, from their phases;
	 * null for other collectors.
	 */
	private static GCTimeStats collectorPauseStats(GCLog gcLog) {
		try {
			if (gcLog.isCMSGCLog()) {
				CMSGCStatsComputer computer = new CMSGCStatsComputer();
				computer.analyze(gcLog);
				return computer.getPauseGCTimeStats();
			}
			if (gcLog.isShenandoahGCLog()) {
				ShenandoahStatsComputer computer = new ShenandoahStatsComputer();
				computer.analyze(gcLog);
				return computer.getPauseGCTimeStats();
			}
			if (gcLog.isG1GCLog()) {
				Java9G1GCStatsComputer computer = new Java9G1GCStatsComputer();
				computer.analyze(gcLog);
				return computer.getPauseGCTimeStats();
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute the pause statistics: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Runs of Full GCs with no other GC in between, at least MAX_REPEATED_FULL_GC_COUNT long.
	 * problemAtEnd: the last run reaches the end of the log.
	 */
	static ConsecutiveFullGCStats computeConsecutiveFullGCStats(GCLog gcLog) {
		ConsecutiveFullGCStats stats = new ConsecutiveFullGCStats();
		List<GCEvent> run = new ArrayList<>();
		List<GCEvent> events = gcLog.getGcEvents();
		// The loop runs one step past the last event, with gcEvent null, so a run that reaches the
		// end of the log is still closed and checked.
		for (int i = 0; i <= events.size(); i++) {
			GCEvent gcEvent = i < events.size() ? events.get(i) : null;
			if (gcEvent != null && gcEvent.getGcEventType() == GCEventType.FULL) {
				run.add(gcEvent);
				continue;
			}
			// With a threshold of 3, events Y F F F and then the end of the log record one run of
			// three and set problemAtEnd; a run of two is dropped.
			if (run.size() >= MemoryLeakAnalyzer.MAX_REPEATED_FULL_GC_COUNT) {
				ConsecutiveGCEvent consecutive = new ConsecutiveGCEvent();
				consecutive.setConsecutiveFullGCEvents(run);
				stats.getConsecutiveGCEvents().add(consecutive);
				// Each recorded run overwrites problemAtEnd, so it reflects only the last run
				// recorded.
				stats.setProblemAtEnd(gcEvent == null);
			}
			// A new list rather than clear(), because the recorded ConsecutiveGCEvent keeps the
			// old list.
			run = new ArrayList<>();
		}
		return stats;
	}

	/**
	 * Count, total time and share of the pause time of each GC cause, longest total first.
	 */
	private static List<GCCauseDisplayData> computeGCCauseStats(GCLog gcLog, GCStats gcStats) {
		List<GCCauseDisplayData> stats = new ArrayList<>();
		if (gcLog.getFailuresCount() == null) return stats;
		// Each cause's share is its total time over the cumulative GC time from HeapStatsComputer:
		// a total of 2 out of 8 gives 25. A zero total gives "0" instead of dividing by zero.
		double total = gcStats.getGcCumulativeTime();
		List<Map.Entry<GCCauseType, GCCauseData>> entries = new ArrayList<>(gcLog.getFailuresCount().entrySet());
		// Comparing b to a sorts by descending total time.
		entries.sort((a, b) -> Float.compare(b.getValue().getTotalTime(), a.getValue().getTotalTime()));
		for (Map.Entry<GCCauseType, GCCauseData> entry : entries) {
			float totalTime = entry.getValue().getTotalTime();
			String percentage = total > 0 ? String.valueOf(DataFormatter.decimalFormat(totalTime * 100 / total)) : "0";
			stats.add(new GCCauseDisplayData(entry.getKey(), entry.getValue().getCount(), DataFormatter.prettyTime(totalTime * 1000), percentage));
		}
		return stats;
	}

	@SuppressWarnings("unchecked")
	private static List<Recommendation> toRecommendations(Object recommendations) {
		// Anything not a List, including the null of a failed analysis, yields an empty list.
		return recommendations instanceof List ? (List<Recommendation>) recommendations : new ArrayList<Recommendation>();
	}
}
