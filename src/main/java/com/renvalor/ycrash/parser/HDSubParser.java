/*
 * Parses a text capture of JVM diagnostics into an `HDSub`: a class histogram, system properties,
 * heap info and JVM flags. Sections are located by exact-match header lines, and each section's
 * bounds come from the position of the next header, so the histogram must come before system
 * properties, then heap info, then flags. Each section parser catches its own errors, so a
 * malformed section leaves that part empty or null while the others still parse.
 */
package com.renvalor.ycrash.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.heap.HDSub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubParser {
	
	private static final Logger s_logger = LogManager.getLogger(HDSubParser.class);
	public static final String SYSTEM_PROPERTIES = "VM.system_properties:";
	public static final String HEAP_INFO = "GC.heap_info:";
	public static final String FLAGS = "VM.flags:";
	
	public static HDSub parse(List<String> hdSubLines) {
		HDSub hdSub = new HDSub();
		try {
			if(hdSubLines == null || hdSubLines.size() == 0) {
				return hdSub;
			}
			
			// `indexOf` needs the whole line to equal the header and gives -1 when the header is
			// absent.
			int systemPropertiesStartIndex = hdSubLines.indexOf(SYSTEM_PROPERTIES);
			int heapInfoStartIndex = hdSubLines.indexOf(HEAP_INFO);
			int flagsIndex = hdSubLines.indexOf(FLAGS);
			
			// The histogram ends one line before the system-properties header. For example, with
			// that header at index 40, `endIndex` is 39, the totals line is at 38, and rows 5
			// through 37 are parsed.
			hdSub.setHeapClassHistogram(parseClassHistogram(hdSubLines, systemPropertiesStartIndex-1));
			hdSub.setSystemProperties(parseSytemProperties(hdSubLines, systemPropertiesStartIndex, heapInfoStartIndex-1));
			hdSub.setHeapInfo(parseHeapInfo(hdSubLines, heapInfoStartIndex, flagsIndex));
			hdSub.setFlags(parseFlags(hdSubLines, flagsIndex));
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute: " + ExceptionUtil.getDetails(e));
		}
		return hdSub;
	}

	private static List<ObjectStatistics> parseClassHistogram(List<String> hdSubLines, int endIndex) {
		List<ObjectStatistics> histogram = new ArrayList<>();
		try {
			if(hdSubLines == null || hdSubLines.size() == 0) {
				return histogram;
			}
			// The totals line's first token is a label and is skipped; the next two tokens are the
			// total instance count and total bytes.
			StringTokenizer tokenizer = new StringTokenizer(hdSubLines.get(endIndex-1), " ");
			long totalInstances = 0;
			double totalSize = 0;
			tokenizer.nextToken();
			if(tokenizer.hasMoreTokens()) {
				totalInstances = Long.parseLong(tokenizer.nextToken());
			}
			if(tokenizer.hasMoreTokens()) {
				totalSize = Double.parseDouble(tokenizer.nextToken());
			}
			// Rows start at the fixed index 5, on the assumption that earlier lines are headers;
			// each row's first token, the row label, is skipped before count, bytes and class
			// name.
			for(int index = 5; index <= endIndex-2; index++) {
				ObjectStatistics stats = new ObjectStatistics();
				StringTokenizer tokens = new StringTokenizer(hdSubLines.get(index), " ");
				double size = 0;
				tokens.nextToken();
				if(tokens.hasMoreTokens()) {
					stats.setCount(Long.parseLong(tokens.nextToken()));
				}
				if(tokens.hasMoreTokens()) {
					size = Long.parseLong(tokens.nextToken());
					stats.setSize((long)size);
				}
				if(tokens.hasMoreTokens()) {
					stats.setClassName(tokens.nextToken());
				}
				// Percentage is the row's bytes over the total bytes times 100, so 250 of 1000
				// gives 25.0; a zero total produces infinity or NaN rather than an exception.
				stats.setPercentage((float)(size/totalSize*100.00)); 
				histogram.add(stats);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute class_histogram: " + ExceptionUtil.getDetails(e));
		}
		return histogram;
	}

	private static Map<String, String> parseSytemProperties(List<String> hdSubLines, int startIndex, int endIndex) {
		Map<String, String> systemProperties = new HashMap<>();
		try {
			
			if(hdSubLines == null || hdSubLines.size() == 0) {
				return systemProperties;
			}
			
			// Skips the header and the two lines after it. Each remaining line up to `endIndex` is
			// split on "=", and a line without "=" throws, which ends parsing but keeps the
			// entries already read.
			startIndex = startIndex + 3;
			for(; startIndex <= endIndex; startIndex++) {
				String[] tokens = hdSubLines.get(startIndex).split("=");
				systemProperties.put(tokens[0], tokens[1]);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute system properties: " + ExceptionUtil.getDetails(e));
		}
		return systemProperties;
	}

	private static JVMHeapStats parseHeapInfo(List<String> hdSubLines, int startIndex, int endIndex) {
		try {
			// Heap-info lines start two past the header and stop before the flags header; any
			// failure, including a missing header, returns null.
			PeekingIterator<String> iterator = Iterators.peekingIterator(hdSubLines.subList(startIndex+2, endIndex).iterator());
			JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
			return heapStats;
		} catch (Exception e) {
			return null;
		}
		
	}

	private static List<String> parseFlags(List<String> hdSubLines, int startIndex) {
		List<String> flags = new ArrayList<>();
		try {
			// No flags are returned when the header is missing or the capture contains a "no such
			// process" error line.
			if(hdSubLines == null || hdSubLines.size() == 0 || startIndex < 0 || hdSubLines.contains("java.io.IOException: no such process")) {
				return flags;
			}
			
			startIndex = startIndex + 2;
			for(; startIndex <= hdSubLines.size() -1; startIndex++) {
				String jvmFlags = hdSubLines.get(startIndex);
				// An attach-failure line stops parsing and keeps the flags read so far; other
				// lines are split on single spaces and every token is added.
				if(jvmFlags.equalsIgnoreCase("Could not start attach mechanism: No such file or directory") || jvmFlags.contains("AttachNotSupportedException")) {
					return flags;
				}
				String[] tokens = jvmFlags.split(" ");
				flags.addAll(Arrays.asList(tokens));
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute flags: " + ExceptionUtil.getDetails(e));
		}
		return flags;
	}

}
