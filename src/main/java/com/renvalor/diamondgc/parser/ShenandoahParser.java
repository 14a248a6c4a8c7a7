/*
 * Builds GC events from Shenandoah unified-log lines on top of the base unified parser by
 * overriding four of its hooks. A global "Trigger:" line is held until the next GC id logs a Pause
 * or Concurrent phase, and each such phase is stored in that id's ShenandoahDetail. Pause lines
 * that carry sizes still go through the base pause handling and become YOUNG events. In finish,
 * one OTHER event is built per detail, the YOUNG events are retyped FULL, and the base sort then
 * puts all events in time order.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JDK 9+ unified logging of the Shenandoah collector. The phases of one GC(n) cycle go into a ShenandoahDetail;
 * since a cycle has no closing line, the cycle events are made after the last line. Full and degenerated pauses are
 * full GC events of their own.
 */
public class ShenandoahParser extends UnifiedGCParser {

	/**
	 * Takes a trailing "before->after(capacity)" off a phase name whose ms was already stripped,
	 * e.g. "Concurrent cleanup 120M->40M(512M)" gives the name "Concurrent cleanup", with the
	 * sizes read from group 2 on.
	 */
	private static final Pattern PHASE_SIZE = Pattern.compile("^(.*?) " + SIZE + "->" + SIZE + "\\(" + SIZE + "\\)$");

	/**
	 * Holds the latest "Trigger:" line until a cycle claims it; a newer trigger arriving first
	 * replaces it.
	 */
	private String trigger;

	@Override
	protected GCParserType parserType() {
		return GCParserType.ShenandoahParser;
	}

	/**
	 * Replaces the base version, so region size, Max Capacity and allocation stall lines are not
	 * read for these logs.
	 */
	@Override
	protected void parseGlobal(String message, GCEventCalendar when) {
		if (message.startsWith("Using Shenandoah")) {
			gcLog.setShenandoahGCLog(Boolean.TRUE);
		} else if (message.startsWith("Trigger:")) {
			trigger = message;
		}
	}

	@Override
	protected void parsePhase(Collection collection, String name, GCPhaseDetail phase, GCEventCalendar when) {
		Matcher matcher = PHASE_SIZE.matcher(name);
		if (matcher.matches()) {
			name = matcher.group(1);
			phase.setOverallSize(toHeapSize(matcher, 2));
		}
		if (!name.startsWith("Pause") && !name.startsWith("Concurrent")) {
			return;
		}
		// The first Pause or Concurrent phase of a GC id creates its detail and takes the pending
		// trigger, which is then cleared so one trigger goes to one cycle.
		if (collection.shenandoahDetail == null) {
			collection.shenandoahDetail = new ShenandoahDetail();
			collection.trigger = trigger;
			trigger = null;
		}
		ShenandoahDetail detail = collection.shenandoahDetail;
		// Pause names outside the four listed are dropped; the specific Concurrent prefixes are
		// tested before the bare "Concurrent" branch, which gathers every other concurrent phase
		// into evacuation.
		if (name.startsWith("Pause Init Mark")) {
			detail.setPauseInitMark(phase);
		} else if (name.startsWith("Pause Final Mark")) {
			detail.setPauseFinalMark(phase);
		} else if (name.startsWith("Pause Init Update Refs")) {
			detail.setPauseInitUpdate(phase);
		} else if (name.startsWith("Pause Final Update Refs") || name.startsWith("Pause Final Roots")) {
			detail.setPauseFinalUpdate(phase);
		} else if (name.startsWith("Concurrent cleanup")) {
			detail.handleConcurrentCleanup(phase);
		} else if (name.startsWith("Concurrent reset")) {
			// Reset, mark, update and the catch-all add up across repeated lines through merge,
			// while each pause slot keeps only the last phase set.
			detail.setConcurrentReset(merge(detail.getConcurrentReset(), phase));
		} else if (name.startsWith("Concurrent mark")) {
			detail.setConcurrentMarking(merge(detail.getConcurrentMarking(), phase));
		} else if (name.startsWith("Concurrent update")) {
			detail.setConcurrentUpdate(merge(detail.getConcurrentUpdate(), phase));
		} else if (name.startsWith("Concurrent")) {
			detail.setConcurrentEvacuation(merge(detail.getConcurrentEvacuation(), phase));
		}
	}

	@Override
	protected void finish() {
		// Collections come in the order their GC ids first appeared; ids without a detail, such as
		// those that only logged heap or pause summary lines, make no event here.
		for (Collection collection : collections.values()) {
			ShenandoahDetail detail = collection.shenandoahDetail;
			if (detail == null) {
				continue;
			}
			GCEvent event = new GCEvent();
			event.setWhen(detail.getFirstAvailableTimeStamp());
			event.setGcEventType(GCEventType.OTHER);
			event.setShenandoahDetail(detail);
			event.setGcTime(detail.computeGCTime());
			event.setOverallSize(new EventHeapSize(detail.getFirstAvailableStartHeapSize(), detail.getMinimumEndHeapSize(),
					detail.getMaximumAllocatedHeapSize()));
			if (collection.trigger != null) {
				recordCause(gcLog, event, collection.trigger);
			}
			gcLog.addGCEvent(event);
		}
		if (gcLog.getGcEvents() != null) {
			for (GCEvent event : gcLog.getGcEvents()) {
				if (event.getGcEventType() == GCEventType.YOUNG) {
					// pauses of Shenandoah other than the cycle's (degenerated GC) collect the whole heap
					event.setGcEventType(GCEventType.FULL);
				}
			}
		}
		// Runs after the cycle events were added at the end of the list, so its sort moves them in
		// among the pauses.
		super.finish();
	}
}
