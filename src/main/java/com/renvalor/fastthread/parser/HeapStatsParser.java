package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the heap summary a HotSpot JVM prints after its threads (a "Heap" line, then one indented
 * line per space), e.g. " def new generation   total 19648K, used 2455K [...". Sizes are in KB:
 * each space's size is its total (committed for Metaspace), its peak what is used.
 */
public class HeapStatsParser {
	private static final Logger s_logger = LogManager.getLogger(HeapStatsParser.class);

	private static final Pattern TOTAL_USED = Pattern.compile("total (\\d+)([KMG]), used (\\d+)([KMG])");
	private static final Pattern METASPACE = Pattern.compile("used (\\d+)([KMG]).*committed (\\d+)([KMG])");

	public static boolean isHeapStatsStart(String line) {
		return line != null && line.trim().equals("Heap");
	}

	/** Reads the indented lines after the "Heap" line; returns null when none holds a size. */
	public static JVMHeapStats parseHeapStats(PeekingIterator<String> iterator) {
		JVMHeapStats heapStats = new JVMHeapStats();
		boolean found = false;
		while (iterator.hasNext() && iterator.peek().startsWith(" ")) {
			String line = iterator.next();
			String space = line.trim().toLowerCase();
			try {
				Matcher matcher = TOTAL_USED.matcher(line);
				if (matcher.find()) {
					long total = toKB(matcher.group(1), matcher.group(2)), used = toKB(matcher.group(3), matcher.group(4));
					if (space.startsWith("psyounggen") || space.contains("new generation")) {
						heapStats.setYoungGenSize(total);
						heapStats.setPeakYoungGenSize(used);
						found = true;
					} else if (space.contains("perm")) {
						heapStats.setPermGenSize(total);
						heapStats.setPeakPermGenSize(used);
						found = true;
					} else if (space.contains("oldgen") || space.contains("tenured") || space.contains("mark-sweep generation")) {
						heapStats.setOldGenSize(total);
						heapStats.setPeakOldGenSize(used);
						found = true;
					} else if (space.contains("heap")) {
						heapStats.setOverallSize(total);
						heapStats.setPeakOverallSize(used);
						found = true;
					}
					continue;
				}
				matcher = METASPACE.matcher(line);
				if (space.startsWith("metaspace") && matcher.find()) {
					heapStats.setMetaSpaceSize(toKB(matcher.group(3), matcher.group(4)));
					heapStats.setPeakMetaSpaceSize(toKB(matcher.group(1), matcher.group(2)));
					found = true;
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse heap line: " + line + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return found ? heapStats : null;
	}

	private static long toKB(String value, String unit) {
		long size = Long.parseLong(value);
		return "G".equals(unit) ? size * 1024 * 1024 : "M".equals(unit) ? size * 1024 : size;
	}
}
