/*
 * Turns the events of a parsed GC log into graph points for GC duration, pause duration and heap
 * size before and after GC. Each point is written as "{x: millis, y: value}," and appended back to
 * back, leaving a trailing comma. Events without a time or without the needed value are skipped.
 * durationTimeUnit picks the unit the duration series are normalized to, based on the longest real
 * time of any event.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.ExportDataFormatter;

import java.util.Calendar;

/**
 * Data points of the report graphs: "{x: <event time in ms>, y: <value>}," per GC event.
 */
public class WebJSONBuilder {

	public static String buildDateString(ExportDataFormatter formatter, Calendar when, Boolean isAbsolute) {
		return formatter.buildDateString(when, isAbsolute, null);
	}

	/**
	 * Milliseconds when every GC took under a second, seconds otherwise.
	 */
	public static TimeUnitType durationTimeUnit(GCAnalysisResult result) {
		// Starts at 0, so a log with no events or no GC times gives MILLISECOND.
		float max = 0;
		if (result != null && result.getGcLog() != null && result.getGcLog().getGcEvents() != null) {
			for (GCEvent gcEvent : result.getGcLog().getGcEvents()) {
				if (gcEvent.getGcTime() != null) max = Math.max(max, gcEvent.getGcTime().getRealTime());
			}
		}
		// For example, a longest real time of 0.8 gives MILLISECOND and 1.2 gives SECOND.
		return max < 1 ? TimeUnitType.MILLISECOND : TimeUnitType.SECOND;
	}

	public static String buildGCDurationJSON(GCAnalysisResult result, TimeUnitType tu) {
		return buildTimeJSON(result.getGcLog(), tu, false);
	}

	/**
	 * Like buildGCDurationJSON but with the stop-the-world part of each GC where the log gives it.
	 */
	public static String buildGCPauseDurationJSON(GCAnalysisResult result, TimeUnitType tu) {
		return buildTimeJSON(result.getGcLog(), tu, true);
	}

	private static String buildTimeJSON(GCLog gcLog, TimeUnitType tu, boolean isPause) {
		StringBuilder builder = new StringBuilder();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			GCTime gcTime = gcEvent.getGcTime();
			if (gcTime == null || gcEvent.getWhen() == null) continue;
			// For the pause series, the stop-the-world time replaces the real time only when the
			// event has one; otherwise both series plot the same real time.
			float time = isPause && gcTime.getSTWTime() != null ? gcTime.getSTWTime() : gcTime.getRealTime();
			point(builder, gcEvent, TimeUnitType.normalize(time, tu));
		}
		return builder.toString();
	}

	public static String toHeapUsageAfterGCJSON(GCLog gcLog, BytesFormatter.Format format, JVMHeapStats heapStats) {
		return buildHeapJSON(gcLog, format, false);
	}

	public static String toHeapUsageBeforeGCJSON(GCLog gcLog, BytesFormatter.Format format, JVMHeapStats heapStats) {
		return buildHeapJSON(gcLog, format, true);
	}

	private static String buildHeapJSON(GCLog gcLog, BytesFormatter.Format format, boolean isBefore) {
		StringBuilder builder = new StringBuilder();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			EventHeapSize size = gcEvent.getOverallSize();
			// isBefore picks the start heap size, else the end size; the KB value is converted to
			// the given unit before it is plotted.
			Long value = size == null ? null : (isBefore ? size.getStartHeapSize() : size.getEndHeapSize());
			if (value == null || gcEvent.getWhen() == null) continue;
			point(builder, gcEvent, DataFormatter.decimalFormat(BytesFormatter.convertTo(value, format)));
		}
		return builder.toString();
	}

	private static void point(StringBuilder builder, GCEvent gcEvent, float y) {
		// x is the millisecond value of the event's Calendar; the trailing comma after each point
		// means the caller receives a list body that ends in a comma.
		builder.append("{x: ").append(gcEvent.getWhen().getTimeInMillis()).append(", y: ").append(DataFormatter.decimalFormat(y, 3)).append("},");
	}
}
