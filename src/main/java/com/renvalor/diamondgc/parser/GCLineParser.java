package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.SafePoint;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the HotSpot line parsers share: sizes, CPU times and GC causes as the JVM prints them.
 */
public abstract class GCLineParser {

	/**
	 * Cause texts registered by GCCauseType constants that have no parent.
	 */
	private static Set<String> globalErrorTexts;

	public static final Pattern TIMES = Pattern.compile("user=([\\d.]+)s?,? sys=([\\d.]+)s?,? real=([\\d.]+)", Pattern.CASE_INSENSITIVE);

	private static final Pattern STOPPED = Pattern.compile("Total time for which application threads were stopped: ([\\d.]+) seconds(?:, Stopping threads took: ([\\d.]+) seconds)?");
	private static final Pattern SAFEPOINT = Pattern.compile("Safepoint \".*Reaching safepoint: (\\d+) ns.*Total: (\\d+) ns");

	public abstract GCLog parse(List<String> lines, OtherParameters oParams);

	/**
	 * Called while GCCauseType's constants are built, so the set is created here, not in a static initializer.
	 */
	public static void addGlobalErrorTexts(String text) {
		if (globalErrorTexts == null) {
			globalErrorTexts = new LinkedHashSet<>();
		}
		globalErrorTexts.add(text);
	}

	/**
	 * A size with its unit (B, K, M, G, T; "K" or "KB"), in KB. Example: "13M" gives 13312.
	 */
	public static long toKB(String number, String unit) {
		double value = Double.parseDouble(number);
		switch (unit == null || unit.isEmpty() ? 'K' : Character.toUpperCase(unit.charAt(0))) {
		case 'B':
			return (long) (value / 1024);
		case 'M':
			return (long) (value * 1024);
		case 'G':
			return (long) (value * 1024 * 1024);
		case 'T':
			return (long) (value * 1024 * 1024 * 1024);
		default:
			return (long) value;
		}
	}

	/**
	 * before->after(total) from a matcher whose groups start at the given one: number, unit, number, unit, number, unit.
	 */
	public static EventHeapSize toHeapSize(Matcher matcher, int group) {
		return new EventHeapSize(toKB(matcher.group(group), matcher.group(group + 1)),
				toKB(matcher.group(group + 2), matcher.group(group + 3)),
				toKB(matcher.group(group + 4), matcher.group(group + 5)));
	}

	/**
	 * "[Times: user=0.01 sys=0.00, real=0.02 secs]" or "User=0.01s Sys=0.00s Real=0.02s"; null when absent.
	 */
	public static GCTime parseTimes(String line) {
		Matcher matcher = TIMES.matcher(line);
		if (!matcher.find()) {
			return null;
		}
		return new GCTime(Float.parseFloat(matcher.group(1)), Float.parseFloat(matcher.group(2)), Float.parseFloat(matcher.group(3)));
	}

	/**
	 * A safepoint line (JDK 8-16 "Total time for which application threads were stopped: ..." or JDK 17+ "Safepoint
	 * ..., Reaching safepoint: N ns, ..., Total: N ns") goes into the log's safepoints, in seconds. False for any
	 * other line.
	 */
	public static boolean parseSafePoint(GCLog gcLog, String line) {
		Matcher matcher = STOPPED.matcher(line);
		if (matcher.find()) {
			gcLog.addSafePoint(new SafePoint(Double.valueOf(matcher.group(1)), matcher.group(2) != null ? Double.valueOf(matcher.group(2)) : null));
			return true;
		}
		matcher = SAFEPOINT.matcher(line);
		if (matcher.find()) {
			gcLog.addSafePoint(new SafePoint(Long.parseLong(matcher.group(2)) / 1e9, Long.parseLong(matcher.group(1)) / 1e9));
			return true;
		}
		return false;
	}

	/**
	 * Sets the event's cause from the line and counts it in the log's failures.
	 */
	public static void recordCause(GCLog gcLog, GCEvent gcEvent, String line) {
		GCCauseType causeType = GCCauseType.findWithInLine(line);
		if (causeType == null || gcEvent == null) {
			return;
		}
		gcEvent.setGCCauseType(causeType);
		GCCauseData causeData = gcLog.getFailuresCount().get(causeType);
		if (causeData == null) {
			causeData = new GCCauseData();
			gcLog.getFailuresCount().put(causeType, causeData);
		}
		causeData.add(gcEvent.getGcTime());
	}
}
