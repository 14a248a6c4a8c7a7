/*
 * Decides whether a GC log suggests a memory leak by checking whether collections near the end of
 * the log keep freeing only a small share of the heap. doAnalyze rejects logs that span less than
 * ten minutes and logs whose last event freed at least 80% of the heap. It then picks one of three
 * checks: reclamation analysis for single-generation logs, the last run of consecutive full GCs
 * when the consecutive-full-GC stats report a problem at the end, or reclamation analysis for G1
 * and IBM logs that have at least 100 events and whose heap grew. The two static threshold helpers
 * do the byte arithmetic for every check. heapStats comes in through its setter before doAnalyze
 * runs and supplies the total heap size when an event lacks its own.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

public class MemoryLeakAnalyzer extends BaseDiamondGCAnalyzer {

	public static final int MAX_REPEATED_FULL_GC_COUNT = 5;
	public static final int G1_MAX_REPEATED_FULL_GC_COUNT = 100;
	/**
	 * Ten minutes in milliseconds, 600000; it is both the minimum span of the whole log and the
	 * width of the recent window.
	 */
	public static final int MINUTES_10 = 60 * 10 * 1000;
	private JVMHeapStats heapStats;
	private ConsecutiveFullGCStats consecutiveFullGCStats;


	public static final int THRESHOLD_PERCENTAGE = 5;
	public static final int G1_THRESHOLD_PERCENTAGE = 3;
	public static final int BEST_RECLAIMED_PERCENTAGE = 80;

	@Override
	public Boolean doAnalyze(GCLog gcLog) {
		if (gcLog == null) {
			return Boolean.FALSE;
		}
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents == null || gcEvents.isEmpty()) {
			return Boolean.FALSE;
		}
		GCEvent firstEvent = gcEvents.get(0);
		GCEvent lastGCEvent = gcEvents.get(gcEvents.size() - 1);

		if (GCUtil.timeDiffInMs(firstEvent, lastGCEvent) < MINUTES_10) {
			return Boolean.FALSE;
		}

		// If the final collection freed at least 80% of heapStats' overall size, for example 850
		// MB of a 1000 MB heap, the heap is still being cleared and no leak is reported.
		if (reclaimedBytesGreaterThanThreshold(lastGCEvent, BEST_RECLAIMED_PERCENTAGE, heapStats)) {
			return Boolean.FALSE;
		}


		if (gcLog.isSingleGeneration()) {
			return doReclamationAnalysis(gcEvents, heapStats);
		} else if (consecutiveFullGCStats != null && consecutiveFullGCStats.isProblemAtEnd()) {
			int consecutiveGCEventsCount = consecutiveFullGCStats.getConsecutiveGCEvents().size();
			//Always analyze the last event set
			ConsecutiveGCEvent lastEvent = consecutiveFullGCStats.getConsecutiveGCEvents().get(consecutiveGCEventsCount - 1);
			// totalCount starts from the recorded occurrence count and drops by one for each event
			// whose sizes are missing, so corrupt events leave the ratio's denominator.
			int totalCount = lastEvent.getConsecutiveOccuranceCount();
			int thresholdCrossedCount = 0;
			for (GCEvent gcEvent : lastEvent.getConsecutiveFullGCEvents()) {
				try {
					if (MemoryLeakAnalyzer.reclaimedBytesLessThanThreshold(gcEvent, THRESHOLD_PERCENTAGE, heapStats)) {
						thresholdCrossedCount++;
					}
				} catch (IllegalStateException e) {
					//Basically ignore the corrupted data
					totalCount--;
				}
			}
			// Example: 10 occurrences, 2 corrupt events and 5 events that freed at most 5% give 5
			// / 8 = 62.5%, which is above 50, so a leak is reported.
			float fullGCPercentage = (float) thresholdCrossedCount / totalCount * 100;
			if (fullGCPercentage > 50) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		} else if (gcLog.isG1GCLog() || gcLog.isIBMGCLog()) {
			//G1GC Log Analysis
			int eventStart = gcEvents.size() - G1_MAX_REPEATED_FULL_GC_COUNT;
			if (eventStart < 0) {
				return Boolean.FALSE;
			}
			// A heap whose last valid size is within 3% of its first is treated as stable, so
			// reclamation analysis is skipped.
			if (isInitialFinalEventHeapSizeSame(gcLog, heapStats)) {
				return Boolean.FALSE;
			}
			return doReclamationAnalysis(gcEvents, heapStats);
		}
		return Boolean.FALSE;
	}

	/**
	 * Walks the recent window and counts events that freed at most 3% of the heap or grew it. One
	 * event that frees at least 5% of heapStats' size ends the scan with FALSE. Events between 3%
	 * and 5% count only as valid points, and events with missing sizes are skipped. The scan stops
	 * after 100 valid points, and a low-reclaim share of at least 80%, for example 85 of 100,
	 * gives TRUE.
	 */
	private static Boolean doReclamationAnalysis(List<GCEvent> gcEvents, JVMHeapStats heapStats) {
		int consecutiveFullGC = 0;
		int validatDataPointsCount = 0;
		List<GCEvent> lastFewMinutesGCEvents = lastFewMinutesEvents(gcEvents);
		//Check how many of the recent valid events reclaimed little memory
		for (int counter = 0; counter < lastFewMinutesGCEvents.size() && validatDataPointsCount != G1_MAX_REPEATED_FULL_GC_COUNT; counter++) {
			try {
				GCEvent gcEvent = lastFewMinutesGCEvents.get(counter);
				if (reclaimedBytesLessThanThreshold(gcEvent, G1_THRESHOLD_PERCENTAGE, heapStats)) {
					consecutiveFullGC++;
				} else if (reclaimedBytesGreaterThanThreshold(gcEvent, THRESHOLD_PERCENTAGE, heapStats)) {
					return Boolean.FALSE; //Because this is not a consecutive set
				}
				validatDataPointsCount++;
			} catch (IllegalStateException e) {
				//Ignore the corrupted data
			}
		}
		// With no valid point this is 0 / 0, which gives NaN; NaN fails the >= 80 test, so the
		// result is FALSE.
		float fullGCPercentage = (float) consecutiveFullGC / validatDataPointsCount * 100;
		if (fullGCPercentage >= 80) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * The list starts with the last event, and the loop, walking backwards, adds it again at its
	 * own index along with every event less than ten minutes before it, so the last event appears
	 * twice.
	 */
	private static List<GCEvent> lastFewMinutesEvents(List<GCEvent> gcEvents) {
		GCEvent lastEvent = gcEvents.get(gcEvents.size() - 1);
		List<GCEvent> lastFewMinutesEvents = new ArrayList<GCEvent>();
		lastFewMinutesEvents.add(lastEvent);
		for (int counter = gcEvents.size() - 1; counter >= 0; counter--) {
			GCEvent gcEvent = gcEvents.get(counter);
			if (GCUtil.timeDiffInMs(gcEvent, lastEvent) < MINUTES_10) {
				lastFewMinutesEvents.add(gcEvent);
			}
		}
		return lastFewMinutesEvents;
	}


	/**
	 * Compares the last and first valid overall heap sizes relative to the last one. For example,
	 * 1000 MB then 1020 MB gives 20 / 1020, about 1.96%, which is within 3%, so the result is
	 * TRUE. A heap that shrank gives a negative percentage and also returns TRUE. Any exception is
	 * logged and yields FALSE.
	 */
	public static boolean isInitialFinalEventHeapSizeSame(GCLog gcLog, JVMHeapStats heapStats) {
		try {
			long difference = GCUtil.lastValidOverallHeapSize(gcLog) - GCUtil.firstValidOverallHeapSize(gcLog);
			float differencePercentage = ((float) difference / GCUtil.lastValidOverallHeapSize(gcLog)) * 100;
			if (differencePercentage <= G1_THRESHOLD_PERCENTAGE) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isInitialFinalEventHeapSizeSame(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Throws IllegalStateException when the start or end size is missing, and callers catch it to
	 * drop the event. The limit uses the event's allocated size or, without one, heapStats'
	 * overall size. With 1000 MB and 3%, freeing 20 MB returns TRUE, freeing 50 MB returns FALSE,
	 * and a negative amount, where the heap grew, returns TRUE.
	 */
	public static boolean reclaimedBytesLessThanThreshold(GCEvent gcEvent, int thresholdPercentage, JVMHeapStats heapStats) {
		Long reclaimedSize = 0L, overallSize;
		if (gcEvent.getOverallSize() == null || gcEvent.getOverallSize().getStartHeapSize() == null || gcEvent.getOverallSize().getEndHeapSize() == null) {
			throw new IllegalStateException("Invalid Data point");
		}
		reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();
		overallSize = gcEvent.getOverallSize().getAllocatedSize() != null ? gcEvent.getOverallSize().getAllocatedSize() : heapStats.getOverallSize();
		//reclaimedSize could be "-ve" for live data leak
		if (reclaimedSize >= 0 && !(reclaimedSize <= ((float) thresholdPercentage / 100) * overallSize)) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Unlike the helper above, missing sizes return FALSE instead of throwing, and the limit
	 * always uses heapStats' overall size: at 5% of 1000 MB, freeing 50 MB or more returns TRUE.
	 */
	public static boolean reclaimedBytesGreaterThanThreshold(GCEvent gcEvent, int thresholdPercentage, JVMHeapStats heapStats) {
		Long reclaimedSize = 0L;
		if (gcEvent.getOverallSize() == null || gcEvent.getOverallSize().getStartHeapSize() == null || gcEvent.getOverallSize().getEndHeapSize() == null) {
			return Boolean.FALSE;
		}
		reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();
		if (reclaimedSize >= ((float) thresholdPercentage / 100) * heapStats.getOverallSize()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}
}
