/*
 * Reduces a list of GCTime to a GCTimeStats of their real times, labelled with a phase when one is
 * given; the one-argument form passes no phase.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Count, total, average, standard deviation, min and max of the real (wall clock) times, in
 * seconds. Null entries are skipped.
 */
public class GCTimeStatsComputer {

	public static GCTimeStats computeGCTimeStats(List<GCTime> gcTimes) {
		return computeGCTimeStats(null, gcTimes);
	}

	public static GCTimeStats computeGCTimeStats(GCPhase gcPhase, List<GCTime> gcTimes) {
		List<Float> times = new ArrayList<>();
		if (gcTimes != null) {
			for (GCTime gcTime : gcTimes) {
				if (gcTime != null) times.add(gcTime.getRealTime());
			}
		}
		if (times.isEmpty()) {
			// Null or empty input gives all-zero stats with count 0, so Float.MAX_VALUE never
			// leaks out as the minimum.
			return new GCTimeStats(gcPhase, 0, 0, 0, 0, 0, times, 0);
		}
		float total = 0, min = Float.MAX_VALUE, max = 0;
		for (float time : times) {
			total += time;
			min = Math.min(min, time);
			max = Math.max(max, time);
		}
		float avg = total / times.size();
		double variance = 0;
		for (float time : times) {
			variance += (time - avg) * (time - avg);
		}
		// Divides by n, not n - 1: times 1 and 3 give an average of 2, a variance of 2 / 2 = 1 and
		// a deviation of 1.
		float stdDev = (float) Math.sqrt(variance / times.size());
		return new GCTimeStats(gcPhase, total, avg, stdDev, min, max, times, times.size());
	}
}
