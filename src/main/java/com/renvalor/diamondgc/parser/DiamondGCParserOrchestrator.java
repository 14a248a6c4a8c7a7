package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds out which format a GC log is written in, has the parser of that format read it, keeps the events inside the
 * time filter and finishes the log with PostParser.
 */
public class DiamondGCParserOrchestrator {

	private static final Logger s_logger = LogManager.getLogger(DiamondGCParserOrchestrator.class);

	private static final String NO_LINE_BREAKS = "Either log file you are sending is not valid"
			+ " OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing";
	private static final int INVESTIGATION_LINES = 300;
	private static final Pattern UNIFIED_LINE = Pattern.compile("^\\[[^\\]]+\\](?:\\[[^\\]]+\\])*\\[(?:info|debug|trace|warning|error) *\\]\\[gc.*");
	private static final Pattern HOTSPOT_LINE = Pattern.compile(".*(\\[GC|\\[Full GC|\\[CMS-concurrent|GC pause).*");
	private static final Pattern JSTAT_HEADER = Pattern.compile(".*\\bYGC\\b.*\\bFGC\\b.*\\bGCT\\b.*");

	/**
	 * Null when the lines are in no known format or the parse fails. A log that arrived as one single line (its line
	 * breaks lost in transit) is refused with an IllegalStateException.
	 */
	public GCLog parse(List<String> lines, TimeFilterInput tf, OtherParameters oParams) {
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		if (NoLineBreaksValidator.isNoLineBreaks(lines)) {
			s_logger.error(NO_LINE_BREAKS);
			throw new IllegalStateException(NO_LINE_BREAKS);
		}
		try {
			GCParserType parserType = detect(lines);
			if (parserType == null) {
				s_logger.error("Unknown GC log format");
				return null;
			}
			GCLog gcLog;
			switch (parserType) {
			case IBMGCParser:
				gcLog = new IBMGCParser().parse(lines, oParams);
				break;
			case ShenandoahParser:
				gcLog = new ShenandoahParser().parse(lines, oParams);
				break;
			case UnifiedGCParser:
				gcLog = new UnifiedGCParser().parse(lines, oParams);
				break;
			case JStatParser:
				gcLog = new JStatParser().parse(lines, oParams);
				break;
			default:
				gcLog = new HotSpotGCParser().parse(lines, oParams);
				break;
			}
			if (gcLog == null) {
				return null;
			}
			filter(gcLog, tf);
			PostParser.postParse(gcLog);
			return gcLog;
		} catch (Exception e) {
			s_logger.error("Failed to parse GC log: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * IBM first, then unified logging (Shenandoah when it says it is used), jstat output, then the JDK 8 style; each
	 * judged on the first lines of the log.
	 */
	public static GCParserType detect(List<String> lines) {
		if (IBMGCParser.isIBMGCLog(lines)) {
			return GCParserType.IBMGCParser;
		}
		int investigationLineCount = Math.min(lines.size(), INVESTIGATION_LINES);
		int unified = 0;
		int hotspot = 0;
		boolean shenandoah = false;
		for (int i = 0; i < investigationLineCount; i++) {
			String line = lines.get(i);
			if (line == null) {
				continue;
			}
			if (UNIFIED_LINE.matcher(line).matches()) {
				unified++;
				shenandoah |= line.contains("Using Shenandoah");
			} else if (HOTSPOT_LINE.matcher(line).matches()) {
				hotspot++;
			} else if (JSTAT_HEADER.matcher(line).matches()) {
				return GCParserType.JStatParser;
			}
		}
		if (unified > 0 && unified >= hotspot) {
			return shenandoah ? GCParserType.ShenandoahParser : GCParserType.UnifiedGCParser;
		}
		return hotspot > 0 ? GCParserType.HotSpotGCParser : null;
	}

	private static void filter(GCLog gcLog, TimeFilterInput tf) {
		if (tf == null || gcLog.getGcEvents() == null) {
			return;
		}
		for (Iterator<GCEvent> iterator = gcLog.getGcEvents().iterator(); iterator.hasNext();) {
			GCEvent event = iterator.next();
			if (event.getWhen() != null && !tf.isInRange(event.getWhen().getTimeInMillis())) {
				iterator.remove();
			}
		}
	}
}
