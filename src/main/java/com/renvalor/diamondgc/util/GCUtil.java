package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;

import java.util.List;

/**
 * Sums and durations over GC events and logs. Sizes are KB, durations milliseconds.
 */
public class GCUtil {

	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Field by field; a field missing on one side takes the other side's value. Null when both are null.
	 */
	public static EventHeapSize add(EventHeapSize first, EventHeapSize second) {
		if (first == null || second == null) {
			return first == null ? second : first;
		}
		return new EventHeapSize(sum(first.getStartHeapSize(), second.getStartHeapSize(), 1),
				sum(first.getEndHeapSize(), second.getEndHeapSize(), 1), sum(first.getAllocatedSize(), second.getAllocatedSize(), 1));
	}

	/**
	 * Field by field first - second; a field is null unless both sides have it. Null when either size is null.
	 */
	public static EventHeapSize subtractIfNotNull(EventHeapSize first, EventHeapSize second) {
		if (first == null || second == null) {
			return null;
		}
		return new EventHeapSize(diff(first.getStartHeapSize(), second.getStartHeapSize()),
				diff(first.getEndHeapSize(), second.getEndHeapSize()), diff(first.getAllocatedSize(), second.getAllocatedSize()));
	}

	private static Long sum(Long a, Long b, int sign) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		return a + sign * b;
	}

	private static Long diff(Long a, Long b) {
		return a == null || b == null ? null : a - b;
	}

	/**
	 * Milliseconds from the first event to the second; 0 when either has no time.
	 */
	public static long timeDiffInMs(GCEvent first, GCEvent second) {
		if (first == null || second == null || first.getWhen() == null || second.getWhen() == null) {
			return 0;
		}
		return second.getWhen().getTimeInMillis() - first.getWhen().getTimeInMillis();
	}

	/**
	 * The log's duration in milliseconds as the parse set it.
	 */
	public static long rawJVMDuration(GCLog gcLog) {
		return gcLog == null ? 0 : gcLog.getRawJVMDuration();
	}

	/**
	 * The duration in its largest whole unit: "7 hrs", "12 mins", "40 secs" or "350 ms".
	 */
	public static String toJVMDuration(GCLog gcLog) {
		long duration = rawJVMDuration(gcLog);
		if (duration >= HOUR) {
			return duration / HOUR + " hrs";
		}
		if (duration >= MINUTE) {
			return duration / MINUTE + " mins";
		}
		if (duration >= SECOND) {
			return duration / SECOND + " secs";
		}
		return duration + " ms";
	}

	/**
	 * Example: 93784005 ms gives "1 day 2 hrs 3 min 4 sec"; under a second gives "5 ms".
	 */
	public static String toJVMDurationPrettyFormat(GCLog gcLog) {
		long duration = rawJVMDuration(gcLog);
		if (duration < SECOND) {
			return duration + " ms";
		}
		StringBuilder builder = new StringBuilder();
		append(builder, duration / DAY, " day");
		append(builder, duration % DAY / HOUR, " hrs");
		append(builder, duration % HOUR / MINUTE, " min");
		append(builder, duration % MINUTE / SECOND, " sec");
		return builder.toString();
	}

	private static void append(StringBuilder builder, long value, String unit) {
		if (value > 0) {
			builder.append(builder.length() > 0 ? " " : "").append(value).append(unit);
		}
	}

	/**
	 * End size of the last event's overall heap that has one; 0 when none has.
	 */
	public static long lastValidOverallHeapSize(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		for (int i = events == null ? -1 : events.size() - 1; i >= 0; i--) {
			EventHeapSize size = events.get(i).getOverallSize();
			if (size != null && size.getEndHeapSize() != null) {
				return size.getEndHeapSize();
			}
		}
		return 0;
	}

	/**
	 * End size of the first event's overall heap that has one; 0 when none has.
	 */
	public static long firstValidOverallHeapSize(GCLog gcLog) {
		if (gcLog.getGcEvents() != null) {
			for (GCEvent event : gcLog.getGcEvents()) {
				if (event.getOverallSize() != null && event.getOverallSize().getEndHeapSize() != null) {
					return event.getOverallSize().getEndHeapSize();
				}
			}
		}
		return 0;
	}

	/**
	 * True when the analysis found a result and flagged none of the problems.
	 */
	public static Boolean isHappyFace(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, boolean isMemoryLeak,
			boolean isConsecutiveFullGC, boolean isLongPause, boolean isThroughputSuffering, boolean isMetadataGCThresholdHit,
			boolean isAppWaitingForResources, boolean isEvacuationFailure, boolean isSysMoreThanUserTime, boolean isSafePointFailure,
			boolean isAllocationStall) {
		return result != null && !(isMemoryLeak || isConsecutiveFullGC || isLongPause || isThroughputSuffering || isMetadataGCThresholdHit
				|| isAppWaitingForResources || isEvacuationFailure || isSysMoreThanUserTime || isSafePointFailure || isAllocationStall);
	}
}
