/*
 * Turns jstat sample rows into GCEvents by comparing each row with the one before it under the
 * same header. parse tracks the current header and previous sample and feeds every row's GCT value
 * to JStatMetrics. addEvent then checks the young and full counters separately, adding an event
 * when a counter rose; sum reads named columns and treats missing ones as zero.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.util.ExceptionUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the samples of "jstat -gc" / "jstat -gcutil" (optionally with -t). The GCT column feeds JStatMetrics; where the
 * young (YGC) or full (FGC) count rose between two samples, one event stands for those collections, with the time
 * they took and, for -gc, the sizes (KB) of the samples before and after.
 */
public class JStatParser extends GCLineParser {

	private static final Logger s_logger = LogManager.getLogger(JStatParser.class);

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.JStatParser);
		JStatMetrics metrics = new JStatMetrics();
		gcLog.setJstatMetrics(metrics);
		// header holds the column names of the latest header row. previous is the last accepted
		// sample under that header, or null right after a header change.
		List<String> header = null;
		double[] previous = null;
		for (String line : lines) {
			try {
				if (line == null || line.trim().isEmpty()) {
					continue;
				}
				String[] columns = line.trim().split("\\s+");
				// A repeated identical header (jstat reprints it) keeps previous, so deltas
				// continue across it. A different header starts over.
				if (line.contains("YGC")) {
					if (!Arrays.asList(columns).equals(header)) {
						previous = null;
					}
					header = Arrays.asList(columns);
					continue;
				}
				// Rows before any header, or with a different number of columns than the header,
				// are skipped.
				if (header == null || columns.length != header.size()) {
					continue;
				}
				double[] sample = new double[columns.length];
				for (int i = 0; i < columns.length; i++) {
					// "-" (a value jstat cannot show) counts as 0. Any other non-numeric cell
					// throws, and the row is logged and skipped without becoming previous.
					sample[i] = "-".equals(columns[i]) ? 0 : Double.parseDouble(columns[i]);
				}
				// A header without a GCT column makes indexOf return -1, so every row under it
				// throws and is skipped.
				metrics.addGCT(sample[header.indexOf("GCT")]);
				if (previous != null) {
					addEvent(gcLog, header, previous, sample, "YGC", "YGCT", GCEventType.YOUNG, line);
					addEvent(gcLog, header, previous, sample, "FGC", "FGCT", GCEventType.FULL, line);
				}
				previous = sample;
			} catch (Exception e) {
				s_logger.error("Failed to parse the jstat line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	private static void addEvent(GCLog gcLog, List<String> header, double[] previous, double[] sample, String countColumn, String timeColumn,
			GCEventType type, String line) {
		// One event covers all collections between two samples. Example: YGC 10 -> 12 and YGCT
		// 0.500 -> 0.540 give a single young event of 0.040 s.
		int count = header.indexOf(countColumn);
		int time = header.indexOf(timeColumn);
		if (count < 0 || time < 0 || sample[count] <= previous[count]) {
			return;
		}
		GCEvent event = new GCEvent();
		event.setGcEventType(type);
		// The event gets a time only when the first column is "Timestamp", the layout jstat uses
		// with -t.
		if (header.get(0).equals("Timestamp")) {
			event.setWhen(UniversalTimestampParser.parse(gcLog.getTimestampType(), line, gcLog));
		}
		event.setGcTime(UnifiedGCParser.stwTime((float) (sample[time] - previous[time])));
		// EU appears only in size output (-gc), not in the percentage layout. Young and old
		// before-sizes come from the previous sample, while after-sizes and capacity come from
		// this one.
		if (header.contains("EU")) {
			event.setYoungGenSize(new EventHeapSize(sum(header, previous, "S0U", "S1U", "EU"), sum(header, sample, "S0U", "S1U", "EU"),
					sum(header, sample, "S0C", "S1C", "EC")));
			event.setOldGenSize(new EventHeapSize(sum(header, previous, "OU"), sum(header, sample, "OU"), sum(header, sample, "OC")));
			if (header.contains("MU")) {
				event.setMetaSpaceSize(new EventHeapSize(sum(header, previous, "MU"), sum(header, sample, "MU"), sum(header, sample, "MC")));
			}
			// Overall is young plus old. Metaspace is left out.
			event.setOverallSize(new EventHeapSize(event.getYoungGenSize().getStartHeapSize() + event.getOldGenSize().getStartHeapSize(),
					event.getYoungGenSize().getEndHeapSize() + event.getOldGenSize().getEndHeapSize(),
					event.getYoungGenSize().getAllocatedSize() + event.getOldGenSize().getAllocatedSize()));
		}
		gcLog.addGCEvent(event);
	}

	/**
	 * The fractional KB values are added as doubles and truncated once at the end. Example: 1.5 +
	 * 2.5 gives 4.
	 */
	private static long sum(List<String> header, double[] sample, String... columns) {
		double total = 0;
		for (String column : columns) {
			int index = header.indexOf(column);
			total += index < 0 ? 0 : sample[index];
		}
		return (long) total;
	}
}
