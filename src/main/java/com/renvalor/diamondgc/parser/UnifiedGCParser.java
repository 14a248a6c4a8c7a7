/*
 * Turns unified-logging lines into GCEvents on a GCLog, one line at a time. parse splits each line
 * into decorations, an optional GC id and the message; lines without an id set log-wide values,
 * while lines with one fill a Collection kept per id, so heap and region figures can wait for the
 * pause summary that builds the event. Pause summaries become events at once, a ZGC summary closes
 * a cycle from its gathered phases, and G1's "Concurrent Mark Cycle" line closes a mark cycle.
 * Subclasses override parserType, parseGlobal, parsePhase and finish; finish sorts the events
 * after the last line.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCycleType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.diamondgc.entity.g1.G1Detail;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;
import com.renvalor.diamondgc.entity.z.ZDetail;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads JDK 9+ unified logging (-Xlog:gc*) of the G1, Parallel, Serial and Z collectors. Lines of one collection share
 * a "GC(n)" id: the heap lines come before the "Pause ..." summary line that makes the event, the CPU line after it.
 * A G1 concurrent mark cycle and a ZGC cycle (also the generational ZGC of JDK 21+) become one event each, with their
 * phases in G1Detail / ZDetail.
 */
public class UnifiedGCParser extends GCLineParser {

	private static final Logger s_logger = LogManager.getLogger(UnifiedGCParser.class);

	/**
	 * Group 1 is the run of bracketed decorations, group 2 the GC id digits when present, group 3
	 * the trimmed message; "[0.125s][info][gc] GC(3) Pause Young (Normal) ..." yields the id "3".
	 */
	static final Pattern LINE = Pattern.compile("^((?:\\[[^\\]]*\\])+)\\s*(?:GC\\((\\d+)\\)\\s*)?(.*?)\\s*$");
	/**
	 * Two groups per size, the number and its unit letter, which toKB reads as a pair.
	 */
	static final String SIZE = "(\\d+(?:\\.\\d+)?)([BKMGT])";
	/**
	 * Groups: 1 name, 2-3 before, 4-5 after, 6-7 capacity, 8 milliseconds; toHeapSize reads from
	 * group 2 on.
	 */
	static final Pattern SUMMARY = Pattern.compile("^(.*?) " + SIZE + "->" + SIZE + "\\(" + SIZE + "\\) ([\\d.]+)ms$");
	/**
	 * Matches any message ending in a millisecond count; a pause summary matches it too, which is
	 * why SUMMARY is tried first.
	 */
	static final Pattern DURATION = Pattern.compile("^(.*?) ([\\d.]+)ms$");
	/**
	 * Groups 2-3 are used before, 4-5 capacity before (not read), 6-7 used after and 8-9 capacity
	 * after.
	 */
	private static final Pattern GENERATION = Pattern.compile("^(PSYoungGen|DefNew|ParNew|PSOldGen|ParOldGen|Tenured|CMS): " + SIZE
			+ "\\(" + SIZE + "\\)->" + SIZE + "\\(" + SIZE + "\\)");
	/**
	 * The capacity before the arrow is optional (groups 3-4) and is not read.
	 */
	private static final Pattern METASPACE = Pattern.compile("^Metaspace: " + SIZE + "(?:\\(" + SIZE + "\\))?->" + SIZE + "\\(" + SIZE + "\\)");
	/**
	 * Group 4, the count in parentheses, is optional and only read for Eden and Survivor.
	 */
	private static final Pattern REGIONS = Pattern.compile("^(Eden|Survivor|Old|Archive|Humongous) regions: (\\d+)->(\\d+)(?:\\((\\d+)\\))?");
	private static final Pattern REGION_SIZE = Pattern.compile("Heap [Rr]egion [Ss]ize: " + SIZE);
	/**
	 * Group 1 is the cause text, 2-3 the size before, 4-5 the size after; the percentages are
	 * skipped.
	 */
	private static final Pattern Z_SUMMARY = Pattern.compile("^(?:Garbage|Major|Minor) Collection \\((.*)\\) " + SIZE + "\\(\\d+%\\)->" + SIZE + "\\(\\d+%\\)");
	private static final Pattern Z_CAPACITY = Pattern.compile("^Capacity:\\s+" + SIZE);
	private static final Pattern MAX_CAPACITY = Pattern.compile("^Max Capacity: " + SIZE);
	/**
	 * Matches a generation prefix (Y:, y:, O:) or a trailing (Major)/(Minor), so replaceAll strips
	 * either from a phase name.
	 */
	private static final Pattern Z_GENERATION = Pattern.compile("^[YyO]: |\\s*\\((?:Major|Minor)\\)$");
	private static final Pattern ALLOCATION_STALL = Pattern.compile("^Allocation Stall \\(.*\\) ([\\d.]+)ms$");

	/**
	 * What is known of one GC(n) id before its summary line arrives.
	 */
	protected static class Collection {
		/**
		 * Stamp of the first line seen with this GC id, used as the start of its concurrent events
		 * and phases.
		 */
		GCEventCalendar start;
		/**
		 * Stamp of the latest gc,start line of the id, preferred as a pause event's time.
		 */
		GCEventCalendar pauseStart;
		/**
		 * The event last built for this id; a later gc,cpu line adds its user and sys times to it.
		 */
		GCEvent event;
		EventHeapSize young;
		EventHeapSize old;
		EventHeapSize metaSpace;
		EventHeapSize humongous;
		/**
		 * Eden and Survivor counts summed as before, after and target; oldRegions holds before and
		 * after of Old and Archive.
		 */
		long[] youngRegions = new long[3];
		long[] oldRegions = new long[2];
		/**
		 * Set once any region line is seen; parsePause then derives young and old sizes from the
		 * counts.
		 */
		boolean regions;
		G1Detail g1Detail;
		ZDetail zDetail;
		/**
		 * Seconds of each ZGC pause of the cycle, while zConcurrent sums its concurrent seconds.
		 */
		List<Float> zPauses = new ArrayList<>();
		float zConcurrent;
		/**
		 * Capacity from a heap line of this cycle; maxCapacity is used when it is absent.
		 */
		Long zCapacity;
		ShenandoahDetail shenandoahDetail;
		String trigger;
	}

	/**
	 * The log being built; each parse call replaces it.
	 */
	protected GCLog gcLog;
	/**
	 * From the global "Max Capacity:" line.
	 */
	private Long maxCapacity;
	/**
	 * Keyed by the GC id text; insertion order is the order in which the ids first appeared.
	 */
	protected Map<String, Collection> collections = new LinkedHashMap<>();

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		// Null or empty input gives null rather than an empty GCLog.
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setUnifiedGCLog(Boolean.TRUE);
		gcLog.setJava9MultiLineGCLog(Boolean.TRUE);
		gcLog.setParserType(parserType());
		for (String line : lines) {
			try {
				// Null lines and lines without bracketed decorations are skipped.
				Matcher matcher = line == null ? null : LINE.matcher(line);
				if (matcher == null || !matcher.matches()) {
					continue;
				}
				String tags = tags(matcher.group(1));
				String message = matcher.group(3);
				// Read with the log's timestamp type; may be null when that type is unset or the
				// line has no stamp of it.
				GCEventCalendar when = UniversalTimestampParser.parse(gcLog.getTimestampType(), line, gcLog);
				if (matcher.group(2) == null) {
					// Lines without a GC id go to safepoint handling first, and to parseGlobal
					// only when that does not take the line.
					if (!parseSafePoint(gcLog, message)) {
						parseGlobal(message, when);
					}
					continue;
				}
				// The first line of an id creates its Collection and sets its start stamp; later
				// lines only add to it.
				Collection collection = collections.computeIfAbsent(matcher.group(2), id -> new Collection());
				if (collection.start == null) {
					collection.start = when;
				}
				parseCollectionLine(collection, tags, message, when);
			} catch (Exception e) {
				// A failing line is logged and skipped so the rest of the log is still read.
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		// Runs even when no line matched.
		finish();
		return gcLog;
	}

	/**
	 * Runs after the last line: events are put in time order, since a concurrent cycle is added when it ends.
	 */
	protected void finish() {
		if (gcLog.getGcEvents() != null) {
			// Events without a stamp count as 0 and move to the front; List.sort is stable, so
			// equal stamps keep the order they were added in.
			gcLog.getGcEvents().sort(Comparator.comparing(e -> e.getWhen() == null ? 0L : e.getWhen().getTimeInMillis()));
		}
	}

	protected GCParserType parserType() {
		return GCParserType.UnifiedGCParser;
	}

	/**
	 * The tag group of the decorations, e.g. "gc,heap" of "[0.125s][info][gc,heap     ]".
	 */
	static String tags(String decorations) {
		// Drops the outer brackets and splits on "][", e.g. "[0.125s][info][gc,heap     ]" gives
		// "0.125s", "info" and "gc,heap     "; the first part starting with gc or safepoint is
		// returned trimmed, otherwise an empty string.
		for (String part : decorations.substring(1, decorations.length() - 1).split("\\]\\[")) {
			if (part.startsWith("gc") || part.startsWith("safepoint")) {
				return part.trim();
			}
		}
		return "";
	}

	/**
	 * Each check runs on every global line, so one line may set more than one value.
	 */
	protected void parseGlobal(String message, GCEventCalendar when) {
		if (message.startsWith("Using G1")) {
			gcLog.setG1GCLog(Boolean.TRUE);
		} else if (message.startsWith("Using The Z Garbage Collector")) {
			gcLog.setZGCLog(Boolean.TRUE);
		}
		Matcher matcher = REGION_SIZE.matcher(message);
		if (matcher.find()) {
			gcLog.setHeapRegionSize(toKB(matcher.group(1), matcher.group(2)));
		}
		matcher = MAX_CAPACITY.matcher(message);
		if (matcher.find()) {
			maxCapacity = toKB(matcher.group(1), matcher.group(2));
		}
		matcher = ALLOCATION_STALL.matcher(message);
		if (matcher.matches()) {
			// Milliseconds to seconds: "Allocation Stall (...) 12.5ms" gives 0.0125.
			GCTime stall = new GCTime(Float.parseFloat(matcher.group(1)) / 1000);
			gcLog.addAllocationStall(new SimpleEvent(when, stall));
		}
	}

	private void parseCollectionLine(Collection collection, String tags, String message, GCEventCalendar when) {
		// The CPU line follows the pause line; if the id has no event with a GCTime yet, its times
		// are dropped.
		if (tags.equals("gc,cpu")) {
			GCTime cpu = parseTimes(message);
			if (cpu != null && collection.event != null && collection.event.getGcTime() != null) {
				collection.event.getGcTime().setUserTime(cpu.getUserTime());
				collection.event.getGcTime().setSysTime(cpu.getSysTime());
			}
			return;
		}
		// Heap and metaspace lines only fill the Collection and make no event.
		if (tags.startsWith("gc,heap") || tags.equals("gc,metaspace")) {
			parseHeapLine(collection, message);
			return;
		}
		if (tags.equals("gc,start")) {
			collection.pauseStart = when;
			return;
		}
		// Pause summaries are tried before the ZGC summary and the plain duration form, since a
		// pause summary also ends in ms and would otherwise be read as a phase.
		Matcher matcher = SUMMARY.matcher(message);
		if (matcher.matches() && message.startsWith("Pause ")) {
			parsePause(collection, matcher, message, when);
			return;
		}
		matcher = Z_SUMMARY.matcher(message);
		// A ZGC summary closes the cycle only if a phase line of this id already created its
		// ZDetail.
		if (matcher.find() && collection.zDetail != null) {
			GCEvent event = new GCEvent();
			event.setWhen(collection.start);
			event.setGcEventType(GCEventType.OTHER);
			event.setZDetail(collection.zDetail);
			// Pauses of 0.5, 0.3 and 0.2 ms with 40 ms of concurrent phases give 0.001 s of pause
			// and 0.041 s in the total place, in the same argument order stwTime and
			// concurrentTime use.
			float stwTime = 0;
			for (Float pause : collection.zPauses) {
				stwTime += pause;
			}
			GCTime gcTime = new GCTime(0f, 0f, stwTime + collection.zConcurrent, stwTime, collection.zConcurrent);
			gcTime.setPhaseSTWTimes(collection.zPauses);
			event.setGcTime(gcTime);
			// Capacity comes from the cycle's own Capacity line when present, else from the global
			// Max Capacity, else it stays null.
			event.setOverallSize(new EventHeapSize(toKB(matcher.group(2), matcher.group(3)), toKB(matcher.group(4), matcher.group(5)),
					collection.zCapacity != null ? collection.zCapacity : maxCapacity));
			recordCause(gcLog, event, message);
			gcLog.addGCEvent(event);
			return;
		}
		matcher = DURATION.matcher(message);
		if (matcher.matches()) {
			// generational ZGC (JDK 21+) logs each phase of the young (Y:/y:) and the old (O:) generation
			String name = Z_GENERATION.matcher(matcher.group(1)).replaceAll("");
			float seconds = Float.parseFloat(matcher.group(2)) / 1000;
			// The phase starts at the id's first stamp, not at this line's; names starting with
			// Pause count as stop-the-world and all others as concurrent.
			GCPhaseDetail phase = new GCPhaseDetail(collection.start, null, name.startsWith("Pause") ? stwTime(seconds) : concurrentTime(seconds));
			parsePhase(collection, name, phase, when);
		}
	}

	/**
	 * A timed phase line: G1 concurrent cycle parts or ZGC phases.
	 */
	protected void parsePhase(Collection collection, String name, GCPhaseDetail phase, GCEventCalendar when) {
		// Every ZGC phase counts toward the cycle's pause or concurrent total, even one with no
		// named slot below; slot names must match exactly, except the Non-Strong prefix.
		if (gcLog.isZGCLog()) {
			if (name.startsWith("Pause")) {
				collection.zPauses.add(phase.getGcTime().getSTWTime());
			} else {
				collection.zConcurrent += phase.getGcTime().getConcurrentTime();
			}
			// Created on the cycle's first phase; its presence is what later lets the Z summary
			// line build the event.
			ZDetail detail = collection.zDetail == null ? (collection.zDetail = new ZDetail()) : collection.zDetail;
			if (name.equals("Pause Mark Start")) {
				detail.setPauseMarkStart(merge(detail.getPauseMarkStart(), phase));
			} else if (name.equals("Concurrent Mark")) {
				detail.setConcurrentMark(merge(detail.getConcurrentMark(), phase));
			} else if (name.equals("Pause Mark End")) {
				detail.setPauseMarkEnd(merge(detail.getPauseMarkEnd(), phase));
			} else if (name.startsWith("Concurrent Process Non-Strong")) {
				detail.setConcurrentProcessNonStrongReferences(merge(detail.getConcurrentProcessNonStrongReferences(), phase));
			} else if (name.equals("Concurrent Reset Relocation Set")) {
				detail.setConcurrentResetRelocationSet(merge(detail.getConcurrentResetRelocationSet(), phase));
			} else if (name.equals("Concurrent Select Relocation Set")) {
				detail.setConcurrentSelectRelocationSet(merge(detail.getConcurrentSelectRelocationSet(), phase));
			} else if (name.equals("Pause Relocate Start")) {
				detail.setPauseRelocateStart(merge(detail.getPauseRelocateStart(), phase));
			} else if (name.equals("Concurrent Relocate")) {
				detail.setConcurrentRelocate(merge(detail.getConcurrentRelocate(), phase));
			}
			return;
		}
		// For G1 only names starting with "Concurrent " matter here; Remark and Cleanup arrive
		// through parsePause instead.
		if (!name.startsWith("Concurrent ")) {
			return;
		}
		G1Detail detail = collection.g1Detail == null ? (collection.g1Detail = new G1Detail()) : collection.g1Detail;
		switch (name) {
		case "Concurrent Scan Root Regions": detail.setRootRegionScanning(phase); break;
		case "Concurrent Mark": detail.setConcurrentMarking(phase); break;
		// These two are ignored: neither stored nor added to the catch-all.
		case "Concurrent Mark From Roots":
		case "Concurrent Preclean": break;
		// This line ends the cycle and builds its event from the parts gathered so far, so Remark
		// and Cleanup must have been logged before it to be counted.
		case "Concurrent Mark Cycle": addG1Cycle(collection, when); break;
		default:
			// Other concurrent phases add their times into one catch-all phase; the first of them
			// supplies its start and sizes.
			if (detail.getCatchAllConcurrent() == null) {
				detail.setCatchAllConcurrent(phase);
			} else {
				detail.getCatchAllConcurrent().getGcTime().addGCTime(phase.getGcTime());
			}
		}
	}

	private void parsePause(Collection collection, Matcher matcher, String message, GCEventCalendar when) {
		EventHeapSize overall = toHeapSize(matcher, 2);
		float seconds = Float.parseFloat(matcher.group(8)) / 1000;
		String name = matcher.group(1);
		// Remark and Cleanup are G1 mark-cycle pauses: they are stored as phases of the id's
		// G1Detail and make no event of their own.
		if (name.startsWith("Pause Remark") || name.startsWith("Pause Cleanup")) {
			G1Detail detail = collection.g1Detail == null ? (collection.g1Detail = new G1Detail()) : collection.g1Detail;
			GCPhaseDetail phase = new GCPhaseDetail(collection.pauseStart, overall, stwTime(seconds));
			if (name.startsWith("Pause Remark")) {
				detail.setRemark(phase);
			} else {
				detail.setCleanup(phase);
			}
			return;
		}
		GCEvent event = new GCEvent();
		// Uses the gc,start stamp when one was logged for this id, else the summary line's stamp.
		event.setWhen(collection.pauseStart != null ? collection.pauseStart : when);
		boolean full = name.startsWith("Pause Full");
		event.setGcEventType(full ? GCEventType.FULL : GCEventType.YOUNG);
		event.setGCEventSubType(full ? GCEventSubType.FULL_GC : GCEventSubType.YOUNG_GC);
		// Concurrent Start is tested before Mixed; a name with none of these markers keeps only
		// its YOUNG or FULL subtype and gets no cycle type.
		if (name.contains("(Concurrent Start)") || name.startsWith("Pause Initial Mark")) {
			event.setGCEventSubType(GCEventSubType.INITIAL_MARK);
			event.setCycleType(GCCycleType.CONCURRENT_START);
		} else if (name.contains("(Mixed)") || name.startsWith("Pause Mixed")) {
			event.setGCEventSubType(GCEventSubType.MIXED_GC);
			event.setCycleType(GCCycleType.MIXED);
		} else if (name.contains("(Prepare Mixed)")) {
			event.setCycleType(GCCycleType.PREPARE_MIXED);
		} else if (name.contains("(Normal)")) {
			event.setCycleType(GCCycleType.NORMAL);
		}
		event.setGcTime(stwTime(seconds));
		event.setOverallSize(overall);
		// With region lines and a known region size, sizes from region counts replace any set from
		// generation lines. Eden 10->0(12) and Survivor 1->2(2) at 1024 per region give young
		// 11264->2048 with 14336 allocated, and old allocated is the overall allocated minus that.
		if (collection.regions && gcLog.getHeapRegionSize() > 0) {
			long region = gcLog.getHeapRegionSize();
			collection.young = new EventHeapSize(collection.youngRegions[0] * region, collection.youngRegions[1] * region,
					collection.youngRegions[2] > 0 ? collection.youngRegions[2] * region : null);
			Long oldAllocated = collection.young.getAllocatedSize() != null && overall.getAllocatedSize() != null
					? overall.getAllocatedSize() - collection.young.getAllocatedSize() : null;
			collection.old = new EventHeapSize(collection.oldRegions[0] * region, collection.oldRegions[1] * region, oldAllocated);
		}
		event.setYoungGenSize(collection.young);
		event.setOldGenSize(collection.old);
		event.setMetaSpaceSize(collection.metaSpace);
		event.setHumongousSize(collection.humongous);
		recordCause(gcLog, event, message);
		gcLog.addGCEvent(event);
		// Kept so the following gc,cpu line of the id can add its CPU times.
		collection.event = event;
	}

	private void addG1Cycle(Collection collection, GCEventCalendar when) {
		// Reached only from parsePhase after it created the detail, so detail is set.
		G1Detail detail = collection.g1Detail;
		GCEvent event = new GCEvent();
		event.setWhen(collection.start);
		event.setGcEventType(GCEventType.OTHER);
		event.setGCEventSubType(GCEventSubType.G1_CONCURRENT_MARK);
		event.setG1Detail(detail);
		// Sums every phase's times, and each stop-the-world phase such as Remark or Cleanup also
		// adds its own entry to the per-phase pause list.
		GCTime gcTime = new GCTime(0f, 0f, 0f, 0f, 0f);
		for (GCPhaseDetail phase : detail.getAllPhases()) {
			if (phase != null && phase.getGcTime() != null) {
				gcTime.addGCTime(phase.getGcTime());
				if (phase.getGcTime().getSTWTime() != null && phase.getGcTime().getSTWTime() > 0) {
					gcTime.addPhaseSTWTimes(phase.getGcTime().getSTWTime());
				}
			}
		}
		event.setGcTime(gcTime);
		// The overall size comes from Cleanup when logged, else from Remark, else stays unset.
		GCPhaseDetail last = detail.getCleanup() != null ? detail.getCleanup() : detail.getRemark();
		if (last != null) {
			event.setOverallSize(last.getOverallSize());
		}
		gcLog.addGCEvent(event);
		collection.event = event;
	}

	private void parseHeapLine(Collection collection, String message) {
		// Tried in turn: generation line, metaspace, G1 region counts, ZGC capacity; the first
		// that matches ends the method.
		Matcher matcher = GENERATION.matcher(message);
		if (matcher.find()) {
			EventHeapSize size = new EventHeapSize(toKB(matcher.group(2), matcher.group(3)), toKB(matcher.group(6), matcher.group(7)),
					toKB(matcher.group(8), matcher.group(9)));
			String generation = matcher.group(1);
			// The three young collectors' names fill young, and every other name fills old.
			if (generation.equals("PSYoungGen") || generation.equals("DefNew") || generation.equals("ParNew")) {
				collection.young = size;
			} else {
				collection.old = size;
			}
			return;
		}
		matcher = METASPACE.matcher(message);
		if (matcher.find()) {
			collection.metaSpace = new EventHeapSize(toKB(matcher.group(1), matcher.group(2)), toKB(matcher.group(5), matcher.group(6)),
					toKB(matcher.group(7), matcher.group(8)));
			return;
		}
		matcher = REGIONS.matcher(message);
		if (matcher.find()) {
			collection.regions = true;
			long before = Long.parseLong(matcher.group(2));
			long after = Long.parseLong(matcher.group(3));
			switch (matcher.group(1)) {
			// Eden and Survivor add up, so both lines of one pause build one young total.
			case "Eden":
			case "Survivor":
				collection.youngRegions[0] += before;
				collection.youngRegions[1] += after;
				collection.youngRegions[2] += matcher.group(4) != null ? Long.parseLong(matcher.group(4)) : 0;
				break;
			case "Humongous":
				// Humongous sizes use the region size known when this line is read.
				long region = gcLog.getHeapRegionSize();
				collection.humongous = new EventHeapSize(before * region, after * region, null);
				break;
			// Old and Archive both add to oldRegions.
			default:
				collection.oldRegions[0] += before;
				collection.oldRegions[1] += after;
			}
			return;
		}
		matcher = Z_CAPACITY.matcher(message);
		if (matcher.find()) {
			collection.zCapacity = toKB(matcher.group(1), matcher.group(2));
		}
	}

	/**
	 * A phase logged more than once in a cycle (in parts, or once per generation) adds up into the first.
	 */
	protected static GCPhaseDetail merge(GCPhaseDetail existing, GCPhaseDetail phase) {
		// The first instance is kept and returned, so its start stamp stays; times add up and the
		// latest non-null size replaces the earlier one.
		if (existing == null) {
			return phase;
		}
		existing.getGcTime().addGCTime(phase.getGcTime());
		if (phase.getOverallSize() != null) {
			existing.setOverallSize(phase.getOverallSize());
		}
		return existing;
	}

	/**
	 * Puts the seconds in the total and stop-the-world places and 0 in the concurrent one;
	 * concurrentTime swaps the last two.
	 */
	static GCTime stwTime(float seconds) {
		return new GCTime(0f, 0f, seconds, seconds, 0f);
	}

	static GCTime concurrentTime(float seconds) {
		return new GCTime(0f, 0f, seconds, 0f, seconds);
	}
}
