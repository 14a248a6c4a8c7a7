/*
 * Gathers pause and concurrent times from Shenandoah GC events and turns them into summary
 * statistics. doAnalyze always returns null. For a non-empty Shenandoah log it calls
 * computeStatistics, which stores per-phase, overall pause and overall concurrent statistics in
 * fields that the getters read afterwards, and each call replaces all three. Per-phase samples are
 * grouped into a map by addGCTime and summarised by computePhaseGCTimeStats, while the pause and
 * concurrent lists go straight to GCTimeStatsComputer.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahPhase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShenandoahStatsComputer extends BaseDiamondGCAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(ShenandoahStatsComputer.class);

	private Map<ShenandoahPhase, GCTimeStats> phasesStats;
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Object doAnalyze(GCLog gcLog) {
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
			return null;
		}

		if (!gcLog.isShenandoahGCLog())
			return null;

		computeStatistics(gcLog);
		return null;
	}

	/**
	 * A direct call skips doAnalyze's null, empty and Shenandoah checks.
	 */
	public void computeStatistics(GCLog gcLog) {
		Map<ShenandoahPhase, List<GCTime>> shenandoahPhaseGCTimes = new HashMap<ShenandoahPhase, List<GCTime>>();

		List<GCTime> pauseGCTimes = new ArrayList<GCTime>();
		List<GCTime> concurrentGCTimes = new ArrayList<GCTime>();

		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			GCTime gcTime;
			//Collect data for Pause/Concurrent
			if (gcEvent.getGcTime() != null) {
				gcTime = gcEvent.getGcTime();

				//Collect data for pauseGCTimes
				//if phase times are available then utilise it
				//otherwise use the total pause time
				if (gcTime.getPhaseSTWTimes() != null && gcTime.getPhaseSTWTimes().size() > 0) {
					for (Float phaseSTWTime : gcEvent.getGcTime().getPhaseSTWTimes()) {
						pauseGCTimes.add(new GCTime(phaseSTWTime));
					}
				} else if (gcTime.getSTWTime() != null && gcTime.getSTWTime() > 0) {
					pauseGCTimes.add(new GCTime(gcTime.getSTWTime()));
				}
			}
			// Collect data for concurrent GCTimes
			if (gcEvent.getGcTime() != null && gcEvent.getGcTime().getConcurrentTime() != null && gcEvent.getGcTime().getConcurrentTime() > 0) {
				concurrentGCTimes.add(new GCTime(gcEvent.getGcTime().getConcurrentTime()));
			}

			// Start Shenandoah events
			ShenandoahDetail detail = gcEvent.getShenandoahDetail();
			if (detail == null) {
				continue;
			}

			// Each phase whose sub-record and time are present adds the detail's own GCTime object
			// to that phase's list; absent phases add nothing.
			gcTime = detail.getPauseInitMark() != null ? detail.getPauseInitMark().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_INIT_MARK, gcTime);
			}

			gcTime = detail.getConcurrentMarking() != null ? detail.getConcurrentMarking().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_MARKING, gcTime);
			}

			gcTime = detail.getPauseFinalMark() != null ? detail.getPauseFinalMark().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_FINAL_MARK, gcTime);
			}

			gcTime = detail.getConcurrentEvacuation() != null ? detail.getConcurrentEvacuation().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_EVACUATION, gcTime);
			}

			gcTime = detail.getConcurrentReset() != null ? detail.getConcurrentReset().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_RESET, gcTime);
			}

			gcTime = detail.getPauseInitUpdate() != null ? detail.getPauseInitUpdate().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_INIT_UPDATE, gcTime);
			}

			gcTime = detail.getConcurrentUpdate() != null ? detail.getConcurrentUpdate().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_UPDATE, gcTime);
			}

			gcTime = detail.getPauseFinalUpdate() != null ? detail.getPauseFinalUpdate().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_FINAL_UPDATE, gcTime);
			}

			gcTime = detail.getConcurrentCleanup() != null ? detail.getConcurrentCleanup().getGcTime() : null;
			if (gcTime != null) {
				addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_CLEANUP, gcTime);
			}
		}

		// A phase that never had a sample has no entry in phasesStats, so a lookup for it returns
		// null.
		phasesStats = computePhaseGCTimeStats(shenandoahPhaseGCTimes);
		pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
		concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
	}

	/**
	 * Builds one statistics entry per phase key, passing the phase to the GCTimeStatsComputer
	 * overload along with its samples in event order.
	 */
	public static Map<ShenandoahPhase, GCTimeStats> computePhaseGCTimeStats(Map<ShenandoahPhase, List<GCTime>> shenandoahPhaseGCTimes) {
		Map<ShenandoahPhase, GCTimeStats> result = new HashMap<ShenandoahPhase, GCTimeStats>();
		Iterator<ShenandoahPhase> iterator = shenandoahPhaseGCTimes.keySet().iterator();
		while (iterator.hasNext()) {
			ShenandoahPhase phase = iterator.next();
			List<GCTime> gcTimes = shenandoahPhaseGCTimes.get(phase);
			result.put(phase, GCTimeStatsComputer.computeGCTimeStats(phase, gcTimes));
		}
		return result;
	}

	/**
	 * Creates the phase's list on first use, so every key in the map holds at least one sample.
	 */
	private static void addGCTime(Map<ShenandoahPhase, List<GCTime>> shenandoahPhaseGCTimes, ShenandoahPhase phase, GCTime gcTime) {
		List<GCTime> gcTimes = shenandoahPhaseGCTimes.get(phase);
		if (gcTimes == null) {
			gcTimes = new ArrayList<GCTime>();
			shenandoahPhaseGCTimes.put(phase, gcTimes);
		}
		gcTimes.add(gcTime);
	}

	public Map<ShenandoahPhase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}

}
