package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.ArrayList;
import java.util.List;

/****
 * Analyze the possibility for pauses that reach the threshold. If
 * GCLog has pause gc time stats (STW), we'll use STW time, 
 * otherwise, we'll use realtime 
 * 
 * [Times: user=0.72 sys=0.01, real=0.714 secs] 
 *     The reported "user" time is summed across all GC threads during this GC, 
 *     divided by the number of GC threads. The reported "sys" time is the system 
 *     call and waiting for certain events, such as I/O, time divided similarly. 
 *     The "real" time is wall clock time from GC start to GC end - all pause 
 *     phases included.
 */

public class LongPauseAnalyzer extends BaseDiamondGCAnalyzer {
	public static long PAUSE_TIME_LIMIT_DANGER_SEC = 60;
		
	private GCStats gcStats;
	private GCThreshold threshold;

	@Override
	public List<GCEvent> doAnalyze(GCLog gcLog) {
		if (gcLog == null) {
			return null;
		}
		
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		
		if (gcEvents == null) {
			return null;
		}
		
		// STW time is used only when pause statistics counted at least one pause; otherwise the
		// real (wall clock) time is compared.
		boolean useSTWTime = Boolean.FALSE;
		if (gcStats != null 
				&& gcStats.getPauseGCTimeStats() != null
				&& gcStats.getPauseGCTimeStats().getCount() > 0) {
			useSTWTime = Boolean.TRUE;
		}
		
		List<GCEvent> longPauses = new ArrayList<GCEvent>();
		for(GCEvent gcEvent: gcEvents) {
			GCTime gcTime = gcEvent.getGcTime();

			if (gcTime == null) {
				continue;
			}
			
			float actualTime = 0;
			if (useSTWTime) {
				// With STW mode on, an event with no STW time counts as 0 and is never a long
				// pause.
				actualTime = gcTime.getSTWTime() != null ? gcTime.getSTWTime() : 0;
			}
			else {
				actualTime = gcTime.getRealTime();
			}
			
			// The limit is inclusive: a time equal to it counts as a long pause.
			if (actualTime >= getPauseTimeLimit(gcLog, threshold)) {
				longPauses.add(gcEvent);
			}
		}

		return longPauses;
	}
	
	/**
	 * A positive limit from the threshold wins; a null threshold or a limit of 0 or below falls
	 * back to GCThreshold.PAUSE_TIME_LIMIT.
	 */
	public static float getPauseTimeLimit(GCLog gcLog, GCThreshold gcThreshold) {
		if (gcThreshold != null && gcThreshold.getPauseTimeLimit() > 0){
			return gcThreshold.getPauseTimeLimit();
		}
		
		if (gcLog != null && gcLog.isSingleGeneration()) {
			return GCThreshold.PAUSE_TIME_LIMIT;
		}
		
		return GCThreshold.PAUSE_TIME_LIMIT;
	}
	
	public void setGCStats(GCStats gcStats) {
		this.gcStats = gcStats;
	}

	public void setThreshold(GCThreshold threshold) {
		this.threshold = threshold;
	}
}
