package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Work done once a log is read: derived flag values and the log's time span.
 */
public class PostParser {

	private static final Logger s_logger = LogManager.getLogger(PostParser.class);

	/**
	 * Every text a GC cause is logged with, mapped to its cause, in declaration order (a parent's text comes before
	 * its children's, so GCCauseType.findWithInLine meets the parent first and then looks for the child).
	 */
	public static final Map<String, GCCauseType> failureMap = new LinkedHashMap<>();

	static {
		for (GCCauseType type : GCCauseType.values()) {
			for (String text : type.getActualErrorTexts()) {
				failureMap.putIfAbsent(text, type);
			}
		}
	}

	/**
	 * The value of "-XX:name=value" (or name="value") in the line, up to a blank, quote or slash; null when absent.
	 */
	public static String getFlagValue(String line, String flagName) {
		if (line == null || flagName == null) {
			return null;
		}
		int index = line.indexOf(flagName + "=");
		if (index < 0) {
			return null;
		}
		int start = index + flagName.length() + 1;
		int end = start;
		while (end < line.length() && " \"'/>\t".indexOf(line.charAt(end)) < 0) {
			end++;
		}
		String value = line.substring(start, end);
		return StringUtil.isValid(value) ? value : null;
	}

	/**
	 * With -XX:NewRatio=N and a configured heap but no configured young size, young is heap / (N + 1).
	 */
	public static void newRatioCompute(String newRatioString, CommandLineFlags flags) {
		if (flags == null || !StringUtil.isValid(newRatioString) || flags.getConfiguredYoungGenSize() != null
				|| flags.getConfiguredOverallSize() == null) {
			return;
		}
		try {
			int newRatio = Integer.parseInt(newRatioString.trim());
			flags.setConfiguredYoungGenSize(flags.getConfiguredOverallSize() / (newRatio + 1));
		} catch (NumberFormatException e) {
			s_logger.error("Invalid NewRatio: " + newRatioString);
		}
	}

	/**
	 * Old generation = configured heap - configured young, when both are known.
	 */
	public static void computeOldGenSize(CommandLineFlags flags) {
		if (flags == null || flags.getConfiguredOverallSize() == null || flags.getConfiguredYoungGenSize() == null) {
			return;
		}
		flags.setConfiguredOldGenSize(flags.getConfiguredOverallSize() - flags.getConfiguredYoungGenSize());
	}

	/**
	 * Sets the log's start and end stamps and its duration in ms (for logs in seconds since JVM start the JVM began at
	 * 0).
	 */
	public static void postParse(GCLog gcLog) {
		try {
			List<GCEvent> events = gcLog.getGcEvents();
			if (events == null || events.isEmpty()) {
				return;
			}
			GCEvent first = events.get(0);
			GCEvent last = events.get(events.size() - 1);
			gcLog.setStartTimeStamp(first.getGcEventWhen());
			gcLog.setEndTimeStamp(last.getGcEventWhen());
			if (first.getWhen() != null && last.getWhen() != null) {
				long start = Boolean.TRUE.equals(first.isWhenAbsolute()) ? first.getWhen().getTimeInMillis() : 0;
				long end = last.getWhen().getTimeInMillis();
				if (last.getGcTime() != null) {
					end += (long) (last.getGcTime().getRealTime() * 1000);
				}
				gcLog.setRawJVMDuration(Math.max(0, end - start));
			}
			gcLog.setParsingComplete(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed in postParse: " + ExceptionUtil.getDetails(e));
		}
	}
}
