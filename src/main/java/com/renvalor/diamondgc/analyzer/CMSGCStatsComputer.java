/*
 * Gathers GC times from a CMS collector log and turns them into statistics. doAnalyze screens out
 * empty or non-CMS logs and calls computeStatistics. computeStatistics walks each event and sorts
 * its times into a stop-the-world list, a concurrent list and per-phase lists, then stores the
 * GCTimeStats built from them in three fields. The getters return null until computeStatistics has
 * run, and each later run replaces the earlier results; doAnalyze itself always returns null.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.diamondgc.entity.cms.CMSPhase;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CMSGCStatsComputer extends BaseDiamondGCAnalyzer
{
	private static final Logger s_logger = LogManager.getLogger(CMSGCStatsComputer.class);
	
	/**
	 * Holds statistics per CMS phase; only phases that had at least one time appear as keys.
	 */
	private Map<CMSPhase, GCTimeStats> phasesStats;
	/**
	 * Built from young GC, full GC without CMS detail, initial mark and final remark times.
	 */
	private GCTimeStats pauseGCTimeStats;
	/**
	 * Built from concurrent mark, preclean, abortable preclean, sweep and reset times.
	 */
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Object doAnalyze(GCLog gcLog)
	{
		// Null or empty input returns before any field is set, so results from an earlier log stay
		// in place.
		if(gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0)
			return null;
		
		if(!gcLog.isCMSGCLog())
			return null;
		
		computeStatistics(gcLog);
		
		return null;
	}

	public void computeStatistics(GCLog gcLog)
	{
		Map<CMSPhase, List<GCTime>> CMSPhaseGCTimes = new HashMap<CMSPhase, List<GCTime>>();
		List<GCTime> pauseGCTimes = new ArrayList<GCTime>();
		List<GCTime> concurrentGCTimes = new ArrayList<GCTime>();

		// A failure on one event is logged and the loop moves on, so one bad event does not drop
		// the statistics for the whole log; any times already added from that event stay in the
		// lists.
		for(GCEvent gcEvent : gcLog.getGcEvents())
		{
			try
			{
				GCTime gcTime = null;

				// A young event with a time counts only as a pause and skips the CMS detail. A
				// young event without a time falls through and is handled by its CMS detail like
				// any other event.
				if(gcEvent.getGcEventType() == GCEventType.YOUNG)
				{
					gcTime = gcEvent.getGcTime();
					
					if(gcTime != null)
					{
						pauseGCTimes.add(gcEvent.getGcTime());
						addGCTime(CMSPhaseGCTimes, CMSPhase.YOUNG_GC, gcEvent.getGcTime());
						continue;
					}
				}
				
				CMSDetail detail = gcEvent.getCMSDetail();
				
				// A full GC that carries CMS detail is not counted as FULL_GC; only its phase
				// times below are used.
				if(gcEvent.getGcEventType() == GCEventType.FULL && detail == null)
				{
					pauseGCTimes.add(gcEvent.getGcTime());
					addGCTime(CMSPhaseGCTimes, CMSPhase.FULL_GC, gcEvent.getGcTime());
				}
				
				if(detail == null)
					continue;

				// Pause times - involving STW
				if(detail.getPauseInitMark() != null)
				{
					gcTime = detail.getPauseInitMark().getGcTime();
					if(gcTime != null)
					{
						pauseGCTimes.add(gcTime);
						addGCTime(CMSPhaseGCTimes, CMSPhase.PAUSE_INIT_MARK, gcTime);
					}
				}
				
				// Concurrent CMS GC times
				if(detail.getConcurrentMark() != null)
				{
					gcTime = detail.getConcurrentMark().getGcTime();
					if(gcTime != null)
					{
						concurrentGCTimes.add(gcTime);
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_MARK, gcTime);
					}
				}

				// CMS phases here - concurrent processing
				if(detail.getConcurrentPreclean() != null)
				{
					gcTime = detail.getConcurrentPreclean().getGcTime();
					if(gcTime != null)
					{
						concurrentGCTimes.add(gcTime);
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_PRECLEAN, gcTime);
					}
				}
				
				if(detail.getConcurrentAbortablePreClean() != null)
				{
					gcTime = detail.getConcurrentAbortablePreClean().getGcTime();
					if(gcTime != null)
					{
						concurrentGCTimes.add(gcTime);
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_ABORTABLE_PRECLEAN, gcTime);
					}
				}
				
				if(detail.getPauseFinalReMark() != null)
				{
					gcTime = detail.getPauseFinalReMark().getGcTime();
					if(gcTime != null)
					{
						pauseGCTimes.add(gcTime);
						addGCTime(CMSPhaseGCTimes, CMSPhase.PAUSE_FINAL_REMARK, gcTime);
					}
				}

				if(detail.getConcurrentSweep() != null)
				{
					gcTime = detail.getConcurrentSweep().getGcTime();
					if(gcTime != null)
					{
						concurrentGCTimes.add(gcTime);
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_SWEEP, gcTime);
					}
				}
				
				if(detail.getConcurrentReset() != null)
				{
					gcTime = detail.getConcurrentReset().getGcTime();
					if(gcTime != null)
					{
						concurrentGCTimes.add(gcTime);
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_RESET, gcTime);
					}
				}
			}
			catch(Exception e)
			{
				s_logger.error("Failed to handle the event: "+ExceptionUtil.getDetails(e));
			}
		}

		// Each event's phase times feed both a combined list and their own phase list. For
		// example, an event with an initial mark of 0.01 and a concurrent mark of 0.3 adds one
		// entry to the pause list, one to the concurrent list, and one to each of those two
		// phases.
		this.phasesStats = computePhaseGCTimeStats(CMSPhaseGCTimes);
		this.pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
		this.concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
	}
	
	/**
	 * Builds one GCTimeStats per key, using the overload that also takes the phase; phases absent
	 * from the input are absent from the result.
	 */
	public static Map<CMSPhase, GCTimeStats> computePhaseGCTimeStats(Map<CMSPhase, List<GCTime>> CMSPhaseGCTimes)
	{
		Map<CMSPhase, GCTimeStats> result = new HashMap<CMSPhase, GCTimeStats>();
		Iterator<CMSPhase> iterator = CMSPhaseGCTimes.keySet().iterator();
		
		while(iterator.hasNext())
		{
			CMSPhase phase = iterator.next();
			List<GCTime> gcTimes = CMSPhaseGCTimes.get(phase);
			
			result.put(phase, GCTimeStatsComputer.computeGCTimeStats(phase, gcTimes));
		}
		return result;
	}

	/**
	 * Creates a phase's list on first use, which is why only phases with at least one time become
	 * keys.
	 */
	private static void addGCTime(Map<CMSPhase, List<GCTime>> CMSPhaseGCTimes, CMSPhase phase, GCTime gcTime)
	{
		List<GCTime> gcTimes = CMSPhaseGCTimes.get(phase);
		if(gcTimes == null)
		{
			gcTimes = new ArrayList<GCTime>();
			CMSPhaseGCTimes.put(phase, gcTimes);
		}
		gcTimes.add(gcTime);
	}

	public Map<CMSPhase, GCTimeStats> getPhasesStats()
	{
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats()
	{
		return pauseGCTimeStats;
	}
	
	public GCTimeStats getConcurrentGCTimeStats()
	{
		return concurrentGCTimeStats;
	}
}
