/*
 * Aggregates G1 pause, concurrent and per-phase timing statistics from Java 9 multi-line G1 logs.
 * doAnalyze filters out unsuitable logs and always returns null; the results stay in fields that
 * the getters expose after computeStatistics runs. Each event feeds three collections: a pause
 * list, a concurrent list and a map from G1Phase to times. GCTimeStatsComputer then reduces all
 * three.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.g1.G1Detail;
import com.renvalor.diamondgc.entity.g1.G1Phase;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * Computes the Phase various statistics from Java 9 multi-line log records of G1 GC
 **/

public class Java9G1GCStatsComputer extends BaseDiamondGCAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(Java9G1GCStatsComputer.class);
	
	/**
	 * Holds an entry only for phases that received at least one time; null until computeStatistics
	 * runs.
	 */
	private Map<G1Phase, GCTimeStats> phasesStats;
	
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;
	
	@Override
	public Object doAnalyze(GCLog gcLog) {
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
			return null;
		}

		// Other log formats return without computing, so all three result fields keep their
		// earlier values.
		if (!gcLog.isJava9MultiLineGCLog() || !gcLog.isG1GCLog()) {
			return null;
		}
		
		computeStatistics(gcLog);
		return null;
	}
	
	public void computeStatistics(GCLog gcLog) {
		Map<G1Phase, List<GCTime>> g1PhaseGCTimes = new HashMap<G1Phase, List<GCTime>>();
		List<GCTime> pauseGCTimes = new ArrayList<GCTime>();
		List<GCTime> concurrentGCTimes = new ArrayList<GCTime>();
		
		for (GCEvent gcEvent: gcLog.getGcEvents()) {
			try {
				// An event without G1 detail adds its positive STW time as one whole pause.
				// Detailed events add their phase times below instead, so no event is counted both
				// ways.
				if (gcEvent.getGcTime() != null 
						&& gcEvent.getGcTime().getSTWTime() != null 
						&& gcEvent.getGcTime().getSTWTime() > 0) {
					G1Detail detail = gcEvent.getG1Detail();					
					if (detail == null) {
						pauseGCTimes.add(new GCTime(gcEvent.getGcTime().getSTWTime()));	
					}
				}
				
				// The same rule applies to concurrent time: only positive values from events
				// without detail are taken.
				if (gcEvent.getGcTime() != null && gcEvent.getGcTime().getConcurrentTime() != null && gcEvent.getGcTime().getConcurrentTime() > 0) {
					G1Detail detail = gcEvent.getG1Detail();					
					if (detail == null) {
						concurrentGCTimes.add(new GCTime(gcEvent.getGcTime().getConcurrentTime()));
					}
				}
				
				// Young events are added to YOUNG_GC with their whole GCTime, whether or not they
				// carry detail.
				if (gcEvent.getGcEventType() == GCEventType.YOUNG && gcEvent.getGcTime() != null) {
					addGCTime(g1PhaseGCTimes, G1Phase.YOUNG_GC, gcEvent.getGcTime());
				}
				
				G1Detail detail = gcEvent.getG1Detail();

				// Full GCs are recorded only when they have no detail.
				if (gcEvent.getGcEventType() == GCEventType.FULL && detail == null && gcEvent.getGcTime() != null) {
					addGCTime(g1PhaseGCTimes, G1Phase.FULL_GC, gcEvent.getGcTime());
				}
				
				// Without detail there are no phases to read, so the event ends here.
				if (detail == null) {
					continue;
				}

				// Initial mark, remark and cleanup count as pauses; root region scanning,
				// concurrent marking and the catch-all phase count as concurrent. A phase with a
				// null time is skipped.
				GCTime gcTime = null;
				if (detail.getInitialMark() != null) {
					gcTime = detail.getInitialMark().getGcTime();

					if (gcTime != null) {
						pauseGCTimes.add(gcTime);
						addGCTime(g1PhaseGCTimes, G1Phase.PAUSE_INIT_MARK, gcTime);
					}
				}
				
				if (detail.getRootRegionScanning() != null) {
					gcTime = detail.getRootRegionScanning().getGcTime();
					
					if (gcTime != null) {
						concurrentGCTimes.add(gcTime);
						addGCTime(g1PhaseGCTimes, G1Phase.ROOT_REGION_MARKING, gcTime);
					}

				}
				
				if (detail.getConcurrentMarking() != null) {
					gcTime = detail.getConcurrentMarking().getGcTime();
					
					if (gcTime != null) {
						concurrentGCTimes.add(gcTime);
						addGCTime(g1PhaseGCTimes, G1Phase.CONCURRENT_MARKING, gcTime);
					}
				}

				if (detail.getRemark() != null) {
					gcTime = detail.getRemark().getGcTime();
					
					if (gcTime != null) {
						pauseGCTimes.add(gcTime);
						addGCTime(g1PhaseGCTimes, G1Phase.REMARK, gcTime);
					}
				}
				
				if (detail.getCleanup() != null) {
					gcTime = detail.getCleanup().getGcTime();
					
					if (gcTime != null) {
						pauseGCTimes.add(gcTime);
						addGCTime(g1PhaseGCTimes, G1Phase.CLEANUP, gcTime);
					}
				}

				if (detail.getCatchAllConcurrent() != null) {
					gcTime = detail.getCatchAllConcurrent().getGcTime();
					
					if (gcTime != null) {
						concurrentGCTimes.add(gcTime);
						addGCTime(g1PhaseGCTimes, G1Phase.CATCH_ALL_CONCURRENT, gcTime);
					}
				}
			} catch (Exception e) {
				s_logger.error("Failed to handle the event: " + ExceptionUtil.getDetails(e));
			}
		}
		
		// Reduces each phase's list first, then the combined pause and concurrent lists.
		phasesStats = computePhaseGCTimeStats(g1PhaseGCTimes);

		pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
		concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
	}
	
	/**
	 * Builds a new map with one GCTimeStats for each key of the input; an empty input gives an
	 * empty map.
	 */
	public static Map<G1Phase, GCTimeStats> computePhaseGCTimeStats(Map<G1Phase, List<GCTime>> g1PhaseGCTimes) {
		Map<G1Phase, GCTimeStats> result = new HashMap<G1Phase, GCTimeStats>();
		
		Iterator<G1Phase> iterator = g1PhaseGCTimes.keySet().iterator();
		while (iterator.hasNext()) {
			G1Phase phase = iterator.next();
			List<GCTime> gcTimes = g1PhaseGCTimes.get(phase);
			
			result.put(phase, GCTimeStatsComputer.computeGCTimeStats(phase, gcTimes));
		}
		
		return result;
	}
	
	/**
	 * Creates a phase's list on first use, so the map gains keys only for phases that saw a time.
	 */
	private static void addGCTime(Map<G1Phase, List<GCTime>> g1PhaseGCTimes, G1Phase phase, GCTime gcTime) {
		List<GCTime> gcTimes = g1PhaseGCTimes.get(phase);
		
		if (gcTimes == null) {
			gcTimes = new ArrayList<GCTime>();
			g1PhaseGCTimes.put(phase, gcTimes);
		}
		
		gcTimes.add(gcTime);
	}

	public Map<G1Phase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}
}
