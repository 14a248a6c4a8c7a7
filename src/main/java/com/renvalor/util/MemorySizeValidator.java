package com.renvalor.util;

import java.util.Map;

/**
 * Checks of this JVM's memory against the size of a heap dump to analyse: the analysis needs a
 * maximum heap (-Xmx) of at least XMX_THRESHOLD times the dump's size (as Main.readDump warns).
 */
public class MemorySizeValidator {
	public static final double XMX_THRESHOLD = 0.75;
	private static final long MB = 1024L * 1024L;
	private static final long GB = 1024L * MB;

	public static long getMemorySize() {
		return Runtime.getRuntime().maxMemory();
	}

	public static double getXmxThreshold() {
		return XMX_THRESHOLD;
	}

	/** The -Xmx setting that fits a dump of fileSize bytes, e.g. "-Xmx6g" (or "-Xmx512m" below 1 GB). */
	public static String getExpectedXmx(long fileSize, double xmxThreshold) {
		long bytes = (long) Math.ceil(fileSize * xmxThreshold);
		return bytes >= GB ? "-Xmx" + (bytes + GB - 1) / GB + "g" : "-Xmx" + (bytes + MB - 1) / MB + "m";
	}

	/** 2.0 gives "2", 1.5 gives "1.5". */
	public static String removeDecimal(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	/** Drops zero decimals from the numbers in a text: "12.0GB" gives "12GB". */
	public static String removeDecimal(String value) {
		return value == null ? null : value.replaceAll("(\\d+)\\.0+(?!\\d)", "$1");
	}

	public static String findLaunchScriptExtensionByOS() {
		return System.getProperty("os.name", "").toLowerCase().contains("win") ? "bat" : "sh";
	}

	/** The message with every placeholder of the map replaced by its value. */
	public static String appendValue(String message, Map<String, String> placeHolders) {
		for (Map.Entry<String, String> e : placeHolders.entrySet()) {
			message = message.replace(e.getKey(), String.valueOf(e.getValue()));
		}
		return message;
	}
}
