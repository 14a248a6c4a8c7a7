/*
 * Collects the per-phase details of one Shenandoah collection cycle in nine GCPhaseDetail slots
 * and derives cycle-level figures from whichever slots are filled. The timestamp and heap-size
 * methods walk the slots in the same fixed order, from initial mark to concurrent cleanup. They
 * skip a slot when it or the needed sub-value is null, so a cycle with missing phases still gives
 * partial results or null. computeGCTime folds the phases' real times into one GCTime, split into
 * stop-the-world and concurrent parts. Slots are filled through plain setters, except concurrent
 * cleanup, which handleConcurrentCleanup can merge from several records into one.
 */
package com.renvalor.diamondgc.entity.shenandoah;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.parser.ShenandoahParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShenandoahDetail extends GCEventDetail {
	/**
	 * Log output is filed under the parser class's logger name, not this class's.
	 */
	private static final Logger s_logger = LogManager.getLogger(ShenandoahParser.class);
	/**
	 * Nine phase slots, matching the nine ShenandoahPhase constants; each stays null until set,
	 * and the methods below accept a null slot.
	 */
	private GCPhaseDetail pauseInitMark;
	private GCPhaseDetail concurrentMarking;
	private GCPhaseDetail pauseFinalMark;
	private GCPhaseDetail concurrentEvacuation;
	private GCPhaseDetail concurrentReset;
	private GCPhaseDetail pauseInitUpdate;
	private GCPhaseDetail concurrentUpdate;
	private GCPhaseDetail pauseFinalUpdate;
	private GCPhaseDetail concurrentCleanup;

	/**
	 * Returns a new list of exactly nine entries in cycle order, initial mark first and concurrent
	 * cleanup last. Empty slots appear as null elements rather than being dropped, so callers must
	 * null-check each entry but can rely on positions.
	 */
	@Override
	public List<GCPhaseDetail> getAllPhases(){
		List<GCPhaseDetail> phaseDetails = new ArrayList<>();
		phaseDetails.add(pauseInitMark);
		phaseDetails.add(concurrentMarking);
		phaseDetails.add(pauseFinalMark);
		phaseDetails.add(concurrentEvacuation);
		phaseDetails.add(concurrentReset);
		phaseDetails.add(pauseInitUpdate);
		phaseDetails.add(concurrentUpdate);
		phaseDetails.add(pauseFinalUpdate);
		phaseDetails.add(concurrentCleanup);
		return phaseDetails;
	}
	
	/**
	 * Stores the first cleanup record as it is. Later records are merged into that stored object
	 * instead of replacing it, so the instance first passed in is the one that later calls mutate.
	 */
	public void handleConcurrentCleanup(GCPhaseDetail newConcurrentCleanup) {
		if (concurrentCleanup == null) {
			this.concurrentCleanup = newConcurrentCleanup;
			return;
		}
		// a ConcurrentCleanup phase is already collected: take over the
		// non-null values from the new one
		if (newConcurrentCleanup.getWhen() != null) {
			// A later non-null timestamp overwrites the stored one, so the merged phase carries
			// the time of the last record that had one.
			concurrentCleanup.setWhen(newConcurrentCleanup.getWhen());
		}
		if (newConcurrentCleanup.getOverallSize() != null) {
			concurrentCleanup.setOverallSize(newConcurrentCleanup.getOverallSize());
		}
		if (newConcurrentCleanup.getGcTime() != null) {
			// Unlike the timestamp and size, the time goes to addGCTime on the stored phase's own
			// GCTime instead of replacing it, so the stored phase must already hold a GCTime.
			concurrentCleanup.getGcTime().addGCTime(newConcurrentCleanup.getGcTime());
		}
	}
	
	/**
	 * Returns the timestamp of the first phase in cycle order that has one; for example, a missing
	 * initial mark falls through to concurrent marking's time. Returns null when no slot carries a
	 * timestamp.
	 */
	public GCEventCalendar getFirstAvailableTimeStamp(){
		if(pauseInitMark != null  && pauseInitMark.getWhen() != null){
			return pauseInitMark.getWhen();
		}
		if(concurrentMarking != null  && concurrentMarking.getWhen() != null){
			return concurrentMarking.getWhen();
		}
		if(pauseFinalMark != null  && pauseFinalMark.getWhen() != null){
			return pauseFinalMark.getWhen();
		}
		if(concurrentEvacuation != null  && concurrentEvacuation.getWhen() != null){
			return concurrentEvacuation.getWhen();
		}
		if(concurrentReset != null  && concurrentReset.getWhen() != null){
			return concurrentReset.getWhen();
		}
		if(pauseInitUpdate != null  && pauseInitUpdate.getWhen() != null){
			return pauseInitUpdate.getWhen();
		}
		if(concurrentUpdate != null  && concurrentUpdate.getWhen() != null){
			return concurrentUpdate.getWhen();
		}
		if(pauseFinalUpdate != null  && pauseFinalUpdate.getWhen() != null){
			return pauseFinalUpdate.getWhen();
		}
		if(concurrentCleanup != null  && concurrentCleanup.getWhen() != null){
			return concurrentCleanup.getWhen();
		}
		
		return null;
	}
	/**
	 * Same first-available walk as the timestamp lookup, applied to the start heap size. If
	 * initial mark has no size record and concurrent marking reports 512, then 512 is returned;
	 * null when no phase reports one.
	 */
	public Long getFirstAvailableStartHeapSize() {
		if (pauseInitMark != null 
				&& pauseInitMark.getOverallSize() != null
				&& pauseInitMark.getOverallSize().getStartHeapSize() != null) {
			return pauseInitMark.getOverallSize().getStartHeapSize();
		}
		if (concurrentMarking != null 
				&& concurrentMarking.getOverallSize() != null
				&& concurrentMarking.getOverallSize().getStartHeapSize() != null) {
			return concurrentMarking.getOverallSize().getStartHeapSize();
		}
		if (pauseFinalMark != null 
				&& pauseFinalMark.getOverallSize() != null
				&& pauseFinalMark.getOverallSize().getStartHeapSize() != null) {
			return pauseFinalMark.getOverallSize().getStartHeapSize();
		}
		if (concurrentEvacuation != null 
				&& concurrentEvacuation.getOverallSize() != null
				&& concurrentEvacuation.getOverallSize().getStartHeapSize() != null) {
			return concurrentEvacuation.getOverallSize().getStartHeapSize();
		}
		if (concurrentReset != null 
				&& concurrentReset.getOverallSize() != null
				&& concurrentReset.getOverallSize().getStartHeapSize() != null) {
			return concurrentReset.getOverallSize().getStartHeapSize();
		}
		if (pauseInitUpdate != null 
				&& pauseInitUpdate.getOverallSize() != null
				&& pauseInitUpdate.getOverallSize().getStartHeapSize() != null) {
			return pauseInitUpdate.getOverallSize().getStartHeapSize();
		}
		if (concurrentUpdate != null 
				&& concurrentUpdate.getOverallSize() != null
				&& concurrentUpdate.getOverallSize().getStartHeapSize() != null) {
			return concurrentUpdate.getOverallSize().getStartHeapSize();
		}
		if (pauseFinalUpdate != null 
				&& pauseFinalUpdate.getOverallSize() != null
				&& pauseFinalUpdate.getOverallSize().getStartHeapSize() != null) {
			return pauseFinalUpdate.getOverallSize().getStartHeapSize();
		}
		if (concurrentCleanup != null 
				&& concurrentCleanup.getOverallSize() != null
				&& concurrentCleanup.getOverallSize().getStartHeapSize() != null) {
			return concurrentCleanup.getOverallSize().getStartHeapSize();
		}
		return null;
	}

	/**
	 * Finds the smallest end heap size across the filled slots, using Long.MAX_VALUE to mean that
	 * nothing has been seen yet.
	 */
	public Long getMinimumEndHeapSize() {
		long min = Long.MAX_VALUE;
		if (pauseInitMark != null 
				&& pauseInitMark.getOverallSize() != null
				&& pauseInitMark.getOverallSize().getEndHeapSize() != null) {
			// Plain assignment matches Math.min here because min still holds MAX_VALUE at this
			// point.
			min = pauseInitMark.getOverallSize().getEndHeapSize();
		}
		if (concurrentMarking != null 
				&& concurrentMarking.getOverallSize() != null
				&& concurrentMarking.getOverallSize().getEndHeapSize() != null) {
			min = Math.min(min, concurrentMarking.getOverallSize().getEndHeapSize());
		}
		if (pauseFinalMark != null 
				&& pauseFinalMark.getOverallSize() != null
				&& pauseFinalMark.getOverallSize().getEndHeapSize() != null) {
			min = Math.min(min, pauseFinalMark.getOverallSize().getEndHeapSize());
		}
		if (concurrentEvacuation != null 
				&& concurrentEvacuation.getOverallSize() != null
				&& concurrentEvacuation.getOverallSize().getEndHeapSize() != null) {
			min = Math.min(min, concurrentEvacuation.getOverallSize().getEndHeapSize());
		}
		if (concurrentReset != null 
				&& concurrentReset.getOverallSize() != null
				&& concurrentReset.getOverallSize().getEndHeapSize() != null) {
			min = Math.min(min, concurrentReset.getOverallSize().getEndHeapSize());
		}
		if (pauseInitUpdate != null 
				&& pauseInitUpdate.getOverallSize() != null
				&& pauseInitUpdate.getOverallSize().getEndHeapSize() != null) {
			min = Math.min(min, pauseInitUpdate.getOverallSize().getEndHeapSize());
		}
		if (concurrentUpdate != null 
				&& concurrentUpdate.getOverallSize() != null
				&& concurrentUpdate.getOverallSize().getEndHeapSize() != null) {
			min = Math.min(min, concurrentUpdate.getOverallSize().getEndHeapSize());
		}
		if (pauseFinalUpdate != null 
				&& pauseFinalUpdate.getOverallSize() != null
				&& pauseFinalUpdate.getOverallSize().getEndHeapSize() != null) {
			min = Math.min(min, pauseFinalUpdate.getOverallSize().getEndHeapSize());
		}
		if (concurrentCleanup != null 
				&& concurrentCleanup.getOverallSize() != null
				&& concurrentCleanup.getOverallSize().getEndHeapSize() != null) {
			min = Math.min(min, concurrentCleanup.getOverallSize().getEndHeapSize());
		}
		// Both the untouched marker and a minimum of 0 become null. End sizes 300, 250 and 0 give
		// 0 and therefore null, while 300 and 250 give 250.
		if (min != 0L && min != Long.MAX_VALUE) {
			return min;
		}
		return null;
	}
	
	/**
	 * Mirrors the minimum search for allocated size, with Long.MIN_VALUE meaning nothing seen yet;
	 * allocated sizes 1024 and 2048 give 2048.
	 */
	public Long getMaximumAllocatedHeapSize() {
		long max = Long.MIN_VALUE;
		if (pauseInitMark != null 
				&& pauseInitMark.getOverallSize() != null
				&& pauseInitMark.getOverallSize().getAllocatedSize() != null) {
			max = pauseInitMark.getOverallSize().getAllocatedSize();
		}
		if (concurrentMarking != null 
				&& concurrentMarking.getOverallSize() != null
				&& concurrentMarking.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, concurrentMarking.getOverallSize().getAllocatedSize());
		}
		if (pauseFinalMark != null 
				&& pauseFinalMark.getOverallSize() != null
				&& pauseFinalMark.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, pauseFinalMark.getOverallSize().getAllocatedSize());
		}
		if (concurrentEvacuation != null 
				&& concurrentEvacuation.getOverallSize() != null
				&& concurrentEvacuation.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, concurrentEvacuation.getOverallSize().getAllocatedSize());
		}
		if (concurrentReset != null 
				&& concurrentReset.getOverallSize() != null
				&& concurrentReset.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, concurrentReset.getOverallSize().getAllocatedSize());
		}
		if (pauseInitUpdate != null 
				&& pauseInitUpdate.getOverallSize() != null
				&& pauseInitUpdate.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, pauseInitUpdate.getOverallSize().getAllocatedSize());
		}
		if (concurrentUpdate != null 
				&& concurrentUpdate.getOverallSize() != null
				&& concurrentUpdate.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, concurrentUpdate.getOverallSize().getAllocatedSize());
		}
		if (pauseFinalUpdate != null 
				&& pauseFinalUpdate.getOverallSize() != null
				&& pauseFinalUpdate.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, pauseFinalUpdate.getOverallSize().getAllocatedSize());
		}
		if (concurrentCleanup != null 
				&& concurrentCleanup.getOverallSize() != null
				&& concurrentCleanup.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, concurrentCleanup.getOverallSize().getAllocatedSize());
		}
		// A maximum of 0 is reported as null just like no data, so a cycle whose allocated sizes
		// are all 0 returns null.
		if (max != 0L && max != Long.MIN_VALUE) {
			return max;
		}
		return null;
	}
	
	/**
	 * Builds a new GCTime from the phases' real times and counts a missing slot or missing time as
	 * 0. The total covers all nine phases, the stop-the-world part the four pause slots and the
	 * concurrent part the other five, so the total equals both parts added, up to float rounding.
	 * For example, pauses of 0.002 and 0.003 with 0.050 concurrent give a total of 0.055, STW
	 * 0.005 and concurrent 0.050.
	 */
	public GCTime computeGCTime() {
		float totalTime = pauseInitMark != null && pauseInitMark.getGcTime() != null ? pauseInitMark.getGcTime().getRealTime() : 0;
		totalTime += concurrentMarking != null && concurrentMarking.getGcTime() != null ? concurrentMarking.getGcTime().getRealTime() : 0;
		totalTime += pauseFinalMark != null && pauseFinalMark.getGcTime() != null ? pauseFinalMark.getGcTime().getRealTime() : 0;
		totalTime += concurrentEvacuation != null && concurrentEvacuation.getGcTime() != null ? concurrentEvacuation.getGcTime().getRealTime() : 0;
		totalTime += concurrentReset != null && concurrentReset.getGcTime() != null ? concurrentReset.getGcTime().getRealTime() : 0;
		totalTime += pauseInitUpdate != null && pauseInitUpdate.getGcTime() != null ? pauseInitUpdate.getGcTime().getRealTime() : 0;
		totalTime += concurrentUpdate != null && concurrentUpdate.getGcTime() != null ? concurrentUpdate.getGcTime().getRealTime() : 0;
		totalTime += pauseFinalUpdate != null && pauseFinalUpdate.getGcTime() != null ? pauseFinalUpdate.getGcTime().getRealTime() : 0;
		totalTime += concurrentCleanup != null && concurrentCleanup.getGcTime() != null ? concurrentCleanup.getGcTime().getRealTime() : 0;
																		
		// Holds one entry per pause phase that has a time, in the order init mark, final mark,
		// init update, final update. Absent pauses are skipped rather than recorded as 0, so the
		// list holds zero to four entries and a position does not map to a fixed phase.
		List<Float> phaseSTWTimes = new ArrayList<>();
		float stwTime = 0;
		
		if(pauseInitMark != null && pauseInitMark.getGcTime() != null){
			float time = pauseInitMark.getGcTime().getRealTime();
			stwTime += time;
			phaseSTWTimes.add(time);
			// Each pause time is also logged at error level with six significant digits.
			s_logger.error("-->"+String.format("%.6g", time));
		}
		if(pauseFinalMark != null && pauseFinalMark.getGcTime() != null){
			float time = pauseFinalMark.getGcTime().getRealTime();
			stwTime += time;
			phaseSTWTimes.add(time);
			s_logger.error("-->"+String.format("%.6g", time));
		}
		if(pauseInitUpdate != null && pauseInitUpdate.getGcTime() != null){
			float time = pauseInitUpdate.getGcTime().getRealTime();
			stwTime += time;
			phaseSTWTimes.add(time);
			s_logger.error("-->"+String.format("%.6g", time));
		}
		if(pauseFinalUpdate != null && pauseFinalUpdate.getGcTime() != null){
			float time = pauseFinalUpdate.getGcTime().getRealTime();
			stwTime += time;
			phaseSTWTimes.add(time);
			s_logger.error("-->"+String.format("%.6g", time));
		}
		
		
		// Sums only the five non-pause slots, the complement of the pause slots counted above.
		float concurrentTime = concurrentMarking != null && concurrentMarking.getGcTime() != null ? concurrentMarking.getGcTime().getRealTime() : 0;
		concurrentTime += concurrentEvacuation != null && concurrentEvacuation.getGcTime() != null ? concurrentEvacuation.getGcTime().getRealTime() : 0;
		concurrentTime += concurrentReset != null && concurrentReset.getGcTime() != null ? concurrentReset.getGcTime().getRealTime() : 0;
		concurrentTime += concurrentUpdate != null && concurrentUpdate.getGcTime() != null ? concurrentUpdate.getGcTime().getRealTime() : 0;
		concurrentTime += concurrentCleanup != null && concurrentCleanup.getGcTime() != null ? concurrentCleanup.getGcTime().getRealTime() : 0;

		// The constructor takes the total; the split and the per-pause list are attached
		// afterwards through setters.
		GCTime gcTime = new GCTime(totalTime);
		gcTime.setSTWTime(stwTime);
		gcTime.setConcurrentTime(concurrentTime);
		gcTime.setPhaseSTWTimes(phaseSTWTimes);
		return gcTime;
	}

	/**
	 * Plain accessors for the phase slots. Each setter replaces its slot outright, and
	 * setConcurrentCleanup also skips the merge done by handleConcurrentCleanup.
	 */
	public GCPhaseDetail getPauseInitMark() {
		return pauseInitMark;
	}

	public void setPauseInitMark(GCPhaseDetail pauseInitMark) {
		this.pauseInitMark = pauseInitMark;
	}

	public GCPhaseDetail getConcurrentMarking() {
		return concurrentMarking;
	}

	public void setConcurrentMarking(GCPhaseDetail concurrentMarking) {
		this.concurrentMarking = concurrentMarking;
	}

	public GCPhaseDetail getPauseFinalMark() {
		return pauseFinalMark;
	}

	public void setPauseFinalMark(GCPhaseDetail pauseFinalMark) {
		this.pauseFinalMark = pauseFinalMark;
	}

	public GCPhaseDetail getConcurrentEvacuation() {
		return concurrentEvacuation;
	}

	public void setConcurrentEvacuation(GCPhaseDetail concurrentEvacuation) {
		this.concurrentEvacuation = concurrentEvacuation;
	}

	public GCPhaseDetail getConcurrentReset() {
		return concurrentReset;
	}

	public void setConcurrentReset(GCPhaseDetail concurrentReset) {
		this.concurrentReset = concurrentReset;
	}

	public GCPhaseDetail getPauseInitUpdate() {
		return pauseInitUpdate;
	}

	public void setPauseInitUpdate(GCPhaseDetail pauseInitUpdate) {
		this.pauseInitUpdate = pauseInitUpdate;
	}

	public GCPhaseDetail getConcurrentUpdate() {
		return concurrentUpdate;
	}

	public void setConcurrentUpdate(GCPhaseDetail concurrentUpdate) {
		this.concurrentUpdate = concurrentUpdate;
	}

	public GCPhaseDetail getPauseFinalUpdate() {
		return pauseFinalUpdate;
	}

	public void setPauseFinalUpdate(GCPhaseDetail pauseFinalUpdate) {
		this.pauseFinalUpdate = pauseFinalUpdate;
	}

	public GCPhaseDetail getConcurrentCleanup() {
		return concurrentCleanup;
	}

	public void setConcurrentCleanup(GCPhaseDetail concurrentCleanup) {
		this.concurrentCleanup = concurrentCleanup;
	}
	
	
}
