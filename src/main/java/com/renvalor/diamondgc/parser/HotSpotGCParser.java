/*
 * Turns the lines of a JDK 8 style log into GCEvents in one pass, with parseLine routing each line
 * by the markers it contains to the collection, G1, CMS or G1-heap handler. State is carried
 * across lines in three fields: the GCLog being filled, lastEvent (a pause still waiting for the
 * user and sys values of a "[Times:" part), and cmsCycle (the open CMS cycle that later concurrent
 * and remark lines add to). A line that throws is logged and skipped. After the last line, sizes
 * derived from the command-line flags are computed.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads JDK 8 style logs (-XX:+PrintGCDetails) of the Parallel, Serial, CMS and G1 collectors. A collection is one
 * line, except G1's, whose heap ("[Eden: ... Heap: ...]") and "[Times: ...]" lines follow the line that starts it. A
 * CMS cycle, from its initial mark to its reset, is one event with its phases in CMSDetail.
 */
public class HotSpotGCParser extends GCLineParser {

	private static final Logger s_logger = LogManager.getLogger(HotSpotGCParser.class);

	/**
	 * A number with an optional fraction, then a one-letter unit. Each use adds two groups (value,
	 * unit), which toKB converts. Example: "2048.0K" gives 2048.
	 */
	private static final String SIZE = "(\\d+(?:\\.\\d+)?)([BKMGT])";
	/**
	 * Group 1 is the generation name and groups 2 to 7 hold the before, after and capacity sizes.
	 * That is why callers pass 2 to toHeapSize.
	 */
	private static final Pattern GENERATION = Pattern.compile("\\[(PSYoungGen|DefNew|ParNew|ASParNew|PSOldGen|ParOldGen|Tenured|CMS|PSPermGen|Perm|CMS Perm|Metaspace)\\s*: "
			+ SIZE + "->" + SIZE + "\\(" + SIZE + "\\)");
	private static final Pattern OVERALL = Pattern.compile(SIZE + "->" + SIZE + "\\(" + SIZE + "\\)");
	/**
	 * The leading space (after an optional comma) means "real=0.02 secs]" inside a Times block
	 * does not match, because "=" comes before its number.
	 */
	private static final Pattern DURATION = Pattern.compile(",? ([\\d.]+) secs\\]");
	/**
	 * Groups 1-4 are the old generation's used size and capacity, and groups 5-8 the whole heap's
	 * used size and capacity.
	 */
	private static final Pattern CMS_MARK = Pattern.compile("CMS-(?:initial-mark|remark): " + SIZE + "\\(" + SIZE + "\\)\\] " + SIZE + "\\(" + SIZE + "\\)");
	/**
	 * Only the number after the slash is captured and used as the phase's concurrent time.
	 */
	private static final Pattern CMS_CONCURRENT = Pattern.compile("\\[CMS-concurrent-([a-z-]+): [\\d.]+/([\\d.]+) secs\\]");
	/**
	 * Groups pair up as value and unit: 1-4 eden before and its capacity, 5-8 eden after and its
	 * capacity, 9-12 survivors before and after, 13-16 heap before and its capacity, 17-20 heap
	 * after and its capacity.
	 */
	private static final Pattern G1_HEAP = Pattern.compile("\\[Eden: " + SIZE + "\\(" + SIZE + "\\)->" + SIZE + "\\(" + SIZE + "\\) Survivors: " + SIZE + "->"
			+ SIZE + " Heap: " + SIZE + "\\(" + SIZE + "\\)->" + SIZE + "\\(" + SIZE + "\\)\\]");
	private static final Pattern G1_CONCURRENT = Pattern.compile("\\[GC concurrent-(root-region-scan|mark|cleanup)-end, ([\\d.]+) secs\\]");

	/**
	 * gcLog is replaced by each parse call, but lastEvent and cmsCycle are kept on the instance
	 * between lines.
	 */
	private GCLog gcLog;
	private GCEvent lastEvent;
	private GCEvent cmsCycle;

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.HotSpotGCParser);
		// The catch sits inside the loop, so a line that throws is logged and the lines after it
		// are still parsed.
		for (String line : lines) {
			try {
				if (line != null) {
					parseLine(line);
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		// These need the NewRatio and size values that parseCommandLineFlags stored. When the log
		// has no "CommandLine flags:" line, both steps are skipped.
		CommandLineFlags flags = gcLog.getCommandLineFlags();
		if (flags != null) {
			PostParser.newRatioCompute(flags.getNewRatioString(), flags);
			PostParser.computeOldGenSize(flags);
		}
		return gcLog;
	}

	private void parseLine(String line) {
		if (line.startsWith("CommandLine flags:")) {
			parseCommandLineFlags(line.substring("CommandLine flags:".length()));
			return;
		}
		// Safepoint lines carry no collection data, so they stop here before timestamp parsing.
		if (parseSafePoint(gcLog, line)) {
			return;
		}
		GCEventCalendar when = UniversalTimestampParser.parse(gcLog.getTimestampType(), line, gcLog);
		GCTime times = parseTimes(line);
		// The Times part is cut off so only the collection text is matched for sizes and
		// durations. The user and sys values are still read from the full line above.
		String body = line.contains("[Times:") ? line.substring(0, line.indexOf("[Times:")) : line;
		// The order of these tests matters. A CMS mark line or a G1 "[GC pause" line also contains
		// "[GC", so it must be claimed before the generic collection branch.
		if (line.contains("CMS-concurrent-") || line.contains("CMS-initial-mark") || line.contains("CMS-remark")) {
			parseCMSPhase(body, when, times);
		} else if (line.contains("[GC pause") || line.contains("[GC remark") || line.contains("[GC cleanup") || line.contains("[GC concurrent-")) {
			parseG1(body, when);
		} else if (line.contains("[Full GC") || line.contains("[GC")) {
			parseCollection(body, when, line.contains("[Full GC") ? GCEventType.FULL : GCEventType.YOUNG);
		} else if (line.contains("[Eden:")) {
			parseG1Heap(line);
		}
		// Times are applied to the pending pause and then cleared, so a later Times part cannot
		// overwrite it. For a one-line collection this happens in the same call that created the
		// event. CMS concurrent lines are excluded because their Times would otherwise land on the
		// previous pause.
		if (times != null && lastEvent != null && lastEvent.getGcTime() != null && !line.contains("CMS-concurrent-")) {
			lastEvent.getGcTime().setUserTime(times.getUserTime());
			lastEvent.getGcTime().setSysTime(times.getSysTime());
			lastEvent = null;
		}
	}

	/**
	 * The flags object is attached to the log before parsing. A value that is not a plain number
	 * throws, so the flags after it are lost, and parse logs the error.
	 */
	private void parseCommandLineFlags(String text) {
		CommandLineFlags flags = new CommandLineFlags();
		gcLog.setCommandLineFlags(flags);
		for (String flag : text.trim().split("\\s+")) {
			flags.addRawString(flag);
			String value = flag.contains("=") ? flag.substring(flag.indexOf('=') + 1) : null;
			// The JVM prints these sizes in bytes, so they are divided by 1024 to get KB. Example:
			// MaxHeapSize=1073741824 gives 1048576.
			if (flag.startsWith("-XX:MaxHeapSize=")) {
				flags.setConfiguredOverallSize(Long.parseLong(value) / 1024);
			} else if (flag.startsWith("-XX:MaxNewSize=")) {
				flags.setConfiguredYoungGenSize(Long.parseLong(value) / 1024);
			} else if (flag.startsWith("-XX:MaxMetaspaceSize=")) {
				flags.setConfiguredMetaSpaceSize(Long.parseLong(value) / 1024);
			} else if (flag.startsWith("-XX:MaxPermSize=")) {
				flags.setConfiguredPermGenSize(Long.parseLong(value) / 1024);
			} else if (flag.startsWith("-XX:NewRatio=")) {
				flags.setNewRatioString(value);
			} else if (flag.equals("-XX:+UseG1GC")) {
				gcLog.setG1GCLog(Boolean.TRUE);
			} else if (flag.equals("-XX:+UseConcMarkSweepGC")) {
				gcLog.setCMSGCLog(Boolean.TRUE);
			}
		}
	}

	/**
	 * One-line collections of Parallel, Serial and CMS: generation sizes in brackets, then the heap, then the pause.
	 */
	private void parseCollection(String body, GCEventCalendar when, GCEventType type) {
		GCEvent event = new GCEvent();
		event.setWhen(when);
		event.setGcEventType(type);
		event.setGCEventSubType(type == GCEventType.FULL ? GCEventSubType.FULL_GC : GCEventSubType.YOUNG_GC);
		// Each bracketed generation in the line is matched in turn. When a generation appears
		// twice, the later match wins.
		Matcher matcher = GENERATION.matcher(body);
		while (matcher.find()) {
			EventHeapSize size = toHeapSize(matcher, 2);
			switch (matcher.group(1)) {
			case "PSYoungGen": case "DefNew": case "ParNew": case "ASParNew":
				event.setYoungGenSize(size);
				break;
			case "PSPermGen": case "Perm": case "CMS Perm":
				event.setPermGenSize(size);
				break;
			case "Metaspace":
				event.setMetaSpaceSize(size);
				break;
			default:
				if (matcher.group(1).equals("CMS")) {
					gcLog.setCMSGCLog(Boolean.TRUE);
				}
				event.setOldGenSize(size);
			}
			if (matcher.group(1).equals("ParNew")) {
				gcLog.setCMSGCLog(Boolean.TRUE);
			}
		}
		// The generation brackets are removed first so that OVERALL finds the whole-heap figures,
		// not the first generation's. Example: "[PSYoungGen: 512K->64K(1024K)] 512K->128K(2048K),
		// 0.0012 secs]" gives 512K->128K(2048K).
		matcher = OVERALL.matcher(GENERATION.matcher(body).replaceAll(""));
		if (matcher.find()) {
			event.setOverallSize(toHeapSize(matcher, 1));
			// When no old generation was printed, it is derived as overall minus young.
			if (event.getOldGenSize() == null) {
				event.setOldGenSize(GCUtil.subtractIfNotNull(event.getOverallSize(), event.getYoungGenSize()));
			}
		}
		Float seconds = lastDuration(body);
		// Without a pause duration the event is dropped. Neither the log nor lastEvent changes.
		if (seconds == null) {
			return;
		}
		event.setGcTime(UnifiedGCParser.stwTime(seconds));
		recordCause(gcLog, event, body);
		gcLog.addGCEvent(event);
		lastEvent = event;
	}

	private void parseG1(String body, GCEventCalendar when) {
		gcLog.setG1GCLog(Boolean.TRUE);
		GCEvent event = new GCEvent();
		event.setWhen(when);
		Matcher matcher = G1_CONCURRENT.matcher(body);
		// A concurrent-end line becomes its own event with concurrent time and no sizes.
		// Cleanup-end lines are discarded.
		if (matcher.find()) {
			if (matcher.group(1).equals("cleanup")) {
				return;
			}
			event.setGcEventType(GCEventType.OTHER);
			event.setGCEventSubType(matcher.group(1).equals("mark") ? GCEventSubType.G1_CONCURRENT_MARK : GCEventSubType.G1_CONCURRENT_REGION_SCAN);
			event.setGcTime(UnifiedGCParser.concurrentTime(Float.parseFloat(matcher.group(2))));
			gcLog.addGCEvent(event);
			return;
		}
		Float seconds = lastDuration(body);
		if (seconds == null) {
			return;
		}
		if (body.contains("[GC pause")) {
			event.setGcEventType(GCEventType.YOUNG);
			// Mixed is checked before initial-mark, and anything else counts as an ordinary young
			// pause.
			event.setGCEventSubType(body.contains("(mixed)") ? GCEventSubType.MIXED_GC
					: body.contains("initial-mark") ? GCEventSubType.INITIAL_MARK : GCEventSubType.YOUNG_GC);
		} else {
			event.setGcEventType(GCEventType.OTHER);
			event.setGCEventSubType(body.contains("[GC remark") ? GCEventSubType.G1_REMARK : GCEventSubType.CLEANUP);
		}
		// On a G1 pause line this is often absent. The "[Eden:" line that follows sets the sizes
		// instead.
		matcher = OVERALL.matcher(body);
		if (matcher.find()) {
			event.setOverallSize(toHeapSize(matcher, 1));
		}
		event.setGcTime(UnifiedGCParser.stwTime(seconds));
		recordCause(gcLog, event, body);
		gcLog.addGCEvent(event);
		lastEvent = event;
	}

	/**
	 * "[Eden: 14.0M(14.0M)->0.0B(12.0M) Survivors: 0.0B->2048.0K Heap: 14.0M(32.0M)->2.5M(32.0M)]" of the G1 (or G1 full)
	 * collection before it; young is eden plus survivors, old the rest of the heap.
	 */
	private void parseG1Heap(String line) {
		// The heap line belongs to the newest event in the log. If the event list is empty rather
		// than null, get(-1) throws, and parse logs the error.
		GCEvent event = gcLog.getGcEvents() == null ? null : gcLog.getGcEvents().get(gcLog.getGcEvents().size() - 1);
		Matcher matcher = G1_HEAP.matcher(line);
		if (event == null || !matcher.find()) {
			return;
		}
		long survivorBefore = toKB(matcher.group(9), matcher.group(10));
		long survivorAfter = toKB(matcher.group(11), matcher.group(12));
		// Young is eden plus survivors. For the example above: before 14336 + 0 = 14336, after 0 +
		// 2048 = 2048, capacity 12288 + 2048 = 14336 KB. Overall is 14336 -> 2560 (32768).
		EventHeapSize young = new EventHeapSize(toKB(matcher.group(1), matcher.group(2)) + survivorBefore,
				toKB(matcher.group(5), matcher.group(6)) + survivorAfter, toKB(matcher.group(7), matcher.group(8)) + survivorAfter);
		EventHeapSize overall = new EventHeapSize(toKB(matcher.group(13), matcher.group(14)), toKB(matcher.group(17), matcher.group(18)),
				toKB(matcher.group(19), matcher.group(20)));
		event.setYoungGenSize(young);
		event.setOverallSize(overall);
		event.setOldGenSize(GCUtil.subtractIfNotNull(overall, young));
		// A Metaspace bracket on the same line, if present, supplies the metaspace sizes.
		Matcher meta = GENERATION.matcher(line);
		while (meta.find()) {
			if (meta.group(1).equals("Metaspace")) {
				event.setMetaSpaceSize(toHeapSize(meta, 2));
			}
		}
	}

	private void parseCMSPhase(String body, GCEventCalendar when, GCTime times) {
		gcLog.setCMSGCLog(Boolean.TRUE);
		Matcher matcher = CMS_MARK.matcher(body);
		if (matcher.find()) {
			Float seconds = lastDuration(body);
			// A mark frees nothing, so the heap's used size (groups 5-6) serves as both before and
			// after. Example: "] 15360K(30720K)" gives 15360->15360(30720).
			long heap = toKB(matcher.group(5), matcher.group(6));
			GCPhaseDetail phase = new GCPhaseDetail(when, new EventHeapSize(heap, heap, toKB(matcher.group(7), matcher.group(8))),
					UnifiedGCParser.stwTime(seconds == null ? 0f : seconds));
			if (times != null) {
				phase.getGcTime().setUserTime(times.getUserTime());
				phase.getGcTime().setSysTime(times.getSysTime());
			}
			// An initial mark opens a new cycle. Its event is added to the log at once, and later
			// lines fill it in. A remark with no open cycle is dropped.
			if (body.contains("CMS-initial-mark")) {
				cmsCycle = new GCEvent();
				cmsCycle.setWhen(when);
				cmsCycle.setGcEventType(GCEventType.OTHER);
				cmsCycle.getOrCreateCMSDetail().setPauseInitMark(phase);
				recordCause(gcLog, cmsCycle, body);
				gcLog.addGCEvent(cmsCycle);
			} else if (cmsCycle != null) {
				cmsCycle.getCMSDetail().setPauseFinalReMark(phase);
			}
			if (cmsCycle != null) {
				updateCMSCycle();
			}
			return;
		}
		matcher = CMS_CONCURRENT.matcher(body);
		// A concurrent line with no open cycle is ignored.
		if (!matcher.find() || cmsCycle == null) {
			return;
		}
		GCPhaseDetail phase = new GCPhaseDetail(when, null, UnifiedGCParser.concurrentTime(Float.parseFloat(matcher.group(2))));
		CMSDetail detail = cmsCycle.getCMSDetail();
		// Phase names not listed here are not stored, but the cycle's totals are still recomputed.
		switch (matcher.group(1)) {
		case "mark": detail.setConcurrentMark(phase); break;
		case "preclean": detail.setConcurrentPreclean(phase); break;
		case "abortable-preclean": detail.setConcurrentAbortablePreClean(phase); break;
		case "sweep": detail.setConcurrentSweep(phase); break;
		case "reset": detail.setConcurrentReset(phase); break;
		default: break;
		}
		updateCMSCycle();
		// Reset closes the cycle, so the next initial mark starts a new event.
		if (matcher.group(1).equals("reset")) {
			cmsCycle = null;
		}
	}

	/**
	 * The cycle's time: pauses (initial mark, remark) as STW, the rest concurrent; its heap is the last mark's.
	 */
	private void updateCMSCycle() {
		// The totals are rebuilt from zero on every update, so the same phase is never counted
		// twice.
		GCTime gcTime = new GCTime(0f, 0f, 0f, 0f, 0f);
		for (GCPhaseDetail phase : cmsCycle.getCMSDetail().getAllPhases()) {
			if (phase != null && phase.getGcTime() != null) {
				gcTime.addGCTime(phase.getGcTime());
				if (phase.getGcTime().getSTWTime() > 0) {
					gcTime.addPhaseSTWTimes(phase.getGcTime().getSTWTime());
				}
				// The last phase, in getAllPhases order, that carries a size sets the cycle's
				// heap. Only mark phases get a size here.
				if (phase.getOverallSize() != null) {
					cmsCycle.setOverallSize(phase.getOverallSize());
				}
			}
		}
		cmsCycle.setGcTime(gcTime);
	}

	/**
	 * The last ", N secs]" of the text: the whole collection's pause.
	 */
	private static Float lastDuration(String body) {
		// Every match is read and the last one kept. Example: "[ParNew: ..., 0.0100 secs] ...,
		// 0.0150 secs]" gives 0.0150.
		Matcher matcher = DURATION.matcher(body);
		Float seconds = null;
		while (matcher.find()) {
			seconds = Float.parseFloat(matcher.group(1));
		}
		return seconds;
	}
}
