/*
 * Makes one pass over the events, gathering size maxima, created and promoted sizes, and young and
 * Full pause lists with their intervals into a JVMHeapStats and its GCStats. A second step turns
 * those lists into counts, totals, averages, minima and maxima. The pause of an event is its STW
 * time when the log has one, else its real time. The pause stats set here may later be replaced by
 * a collector's own stats in DiamondGCAnalysisOrchestrator.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Sizes (KB) and GC counts and times of one log. Allocated size of an area is the largest one
 * reported, peak size the largest occupancy before a GC. Created bytes are the growth of the heap
 * between GCs (unless the log reports them); promoted bytes the part of a young GC's reclaim that
 * did not leave the heap.
 */
public class HeapStatsComputer {

	public static JVMHeapStats compute(GCLog gcLog) {
		JVMHeapStats heapStats = new JVMHeapStats();
		GCStats gcStats = heapStats.getGCStats();
		// In each array, [0] holds the largest allocated size and [1] the largest size before a
		// GC, as add fills them.
		long[] young = new long[2], old = new long[2], perm = new long[2], meta = new long[2], overall = new long[2];
		float created = 0, promoted = 0;
		List<GCTime> pauseTimes = new ArrayList<>();
		GCEvent previous = null, previousYoung = null, previousFull = null;
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			add(young, gcEvent.getYoungGenSize());
			add(old, gcEvent.getOldGenSize());
			add(perm, gcEvent.getPermGenSize());
			add(meta, gcEvent.getMetaSpaceSize());
			add(overall, gcEvent.getOverallSize());
			EventHeapSize size = gcEvent.getOverallSize();
			// A reported created size wins. Otherwise the growth since the last event with a known
			// end size is used: an end of 300,000 KB followed by a start of 500,000 KB adds
			// 200,000, and a drop adds 0.
			if (gcEvent.getCreatedObjectsSize() != null) {
				created += gcEvent.getCreatedObjectsSize();
			} else if (size != null && size.getStartHeapSize() != null && previous != null && previous.getOverallSize() != null
					&& previous.getOverallSize().getEndHeapSize() != null) {
				created += Math.max(0, size.getStartHeapSize() - previous.getOverallSize().getEndHeapSize());
			}
			if (gcEvent.getPromotedObjectsSize() != null) {
				promoted += gcEvent.getPromotedObjectsSize();
			} else if (gcEvent.getGcEventType() == GCEventType.YOUNG && reclaimed(gcEvent.getYoungGenSize()) != null && reclaimed(size) != null) {
				promoted += Math.max(0, reclaimed(gcEvent.getYoungGenSize()) - reclaimed(size));
			}
			// previous moves only to events with an end size, so the growth of the next event is
			// measured across events that lack one.
			if (size != null && size.getEndHeapSize() != null) previous = gcEvent;

			GCTime gcTime = gcEvent.getGcTime();
			// Events without times still count toward sizes above, but not toward pause counts or
			// times.
			if (gcTime == null) continue;
			float pause = gcTime.getSTWTime() != null ? gcTime.getSTWTime() : gcTime.getRealTime();
			if (gcEvent.getGcEventType() == GCEventType.YOUNG) {
				gcStats.getYoungGCTimes().add(pause);
				if (previousYoung != null) {
					// interval gives milliseconds between timestamps, or 0 when either timestamp
					// is missing; the count grows in both cases.
					gcStats.setTotalYoungGCInterval(gcStats.getTotalYoungGCInterval() + interval(previousYoung, gcEvent));
					gcStats.setValidYoungGCIntervalCount(gcStats.getValidYoungGCIntervalCount() + 1);
				}
				previousYoung = gcEvent;
			} else if (gcEvent.getGcEventType() == GCEventType.FULL) {
				gcStats.getFullGCTimes().add(pause);
				if (previousFull != null) {
					gcStats.setTotalFullGCInterval(gcStats.getTotalFullGCInterval() + interval(previousFull, gcEvent));
					gcStats.setValidFullGCIntervalCount(gcStats.getValidFullGCIntervalCount() + 1);
				}
				previousFull = gcEvent;
			}
			// Events of every type add to the pause stats and cumulative time, but zero pauses are
			// left out of the pause stats.
			if (pause > 0) pauseTimes.add(new GCTime(pause));
			gcStats.setGcCumulativeTime(gcStats.getGcCumulativeTime() + pause);
		}
		heapStats.setYoungGenSize(young[0]);
		heapStats.setPeakYoungGenSize(young[1]);
		heapStats.setOldGenSize(old[0]);
		heapStats.setPeakOldGenSize(old[1]);
		heapStats.setPermGenSize(perm[0]);
		heapStats.setPeakPermGenSize(perm[1]);
		heapStats.setMetaSpaceSize(meta[0]);
		heapStats.setPeakMetaSpaceSize(meta[1]);
		heapStats.setOverallSize(overall[0]);
		heapStats.setPeakOverallSize(overall[1]);
		heapStats.setTotalCreatedObjectsSize(created);
		heapStats.setTotalPromotedObjectsSize(promoted);

		List<Float> youngTimes = gcStats.getYoungGCTimes(), fullTimes = gcStats.getFullGCTimes();
		gcStats.setYoungGCCount(youngTimes.size());
		gcStats.setYoungGCCumulativeTime(sum(youngTimes));
		gcStats.setYoungGCAvgTime(youngTimes.isEmpty() ? 0 : sum(youngTimes) / youngTimes.size());
		gcStats.setYoungGCMinTime(youngTimes.isEmpty() ? 0 : min(youngTimes));
		gcStats.setYoungGCMaxTime(youngTimes.isEmpty() ? 0 : max(youngTimes));
		gcStats.setFullGCCount(fullTimes.size());
		gcStats.setFullGCCumulativeTime(sum(fullTimes));
		gcStats.setFullGCAvgTime(fullTimes.isEmpty() ? 0 : sum(fullTimes) / fullTimes.size());
		gcStats.setFullGCMinTime(fullTimes.isEmpty() ? 0 : min(fullTimes));
		gcStats.setFullGCMaxTime(fullTimes.isEmpty() ? 0 : max(fullTimes));
		gcStats.setPauseGCTimeStats(GCTimeStatsComputer.computeGCTimeStats(pauseTimes));
		return heapStats;
	}

	/**
	 * [0] largest allocated size, [1] largest size before a GC.
	 */
	private static void add(long[] sizes, EventHeapSize size) {
		if (size == null) return;
		if (size.getAllocatedSize() != null) sizes[0] = Math.max(sizes[0], size.getAllocatedSize());
		if (size.getStartHeapSize() != null) sizes[1] = Math.max(sizes[1], size.getStartHeapSize());
	}

	private static Long reclaimed(EventHeapSize size) {
		if (size == null || size.getStartHeapSize() == null || size.getEndHeapSize() == null) return null;
		return size.getStartHeapSize() - size.getEndHeapSize();
	}

	private static long interval(GCEvent from, GCEvent to) {
		if (from.getWhen() == null || to.getWhen() == null) return 0;
		return to.getWhen().getTimeInMillis() - from.getWhen().getTimeInMillis();
	}

	private static float sum(List<Float> times) {
		float total = 0;
		for (float time : times) total += time;
		return total;
	}

	private static float min(List<Float> times) {
		// Only called on non-empty lists, so the Float.MAX_VALUE start is always replaced.
		float min = Float.MAX_VALUE;
		for (float time : times) min = Math.min(min, time);
		return min;
	}

	private static float max(List<Float> times) {
		float max = 0;
		for (float time : times) max = Math.max(max, time);
		return max;
	}
}
