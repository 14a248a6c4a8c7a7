package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the GCs by duration into ranges of equal width: [0, i), [i, 2i) ... up to the longest GC.
 */
public class GCDurationAnalyzer {

	/**
	 * intervalInSeconds of 0 or less picks a width that makes about 5 groups.
	 */
	public static void computeGCDurationSummary(JVMHeapStats heapStats, GCLog gcLog, float intervalInSeconds) {
		List<Float> durations = new ArrayList<>();
		float max = 0;
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			GCTime gcTime = gcEvent.getGcTime();
			if (gcTime == null) continue;
			float duration = gcTime.getSTWTime() != null ? gcTime.getSTWTime() : gcTime.getRealTime();
			durations.add(duration);
			max = Math.max(max, duration);
		}
		List<GCDurationGroup> groups = new ArrayList<>();
		if (!durations.isEmpty()) {
			float interval = intervalInSeconds > 0 ? intervalInSeconds : defaultInterval(max);
			int count = (int) (max / interval) + 1;
			for (int i = 0; i < count; i++) {
				groups.add(new GCDurationGroup(i * interval, (i + 1) * interval));
			}
			for (float duration : durations) {
				groups.get(Math.min(count - 1, (int) (duration / interval))).increment();
			}
		}
		heapStats.getGCStats().setGcDurationGroups(groups);
	}

	/**
	 * A round width (1, 2 or 5 times a power of ten) of at least a fifth of the longest GC.
	 */
	static float defaultInterval(float max) {
		if (max <= 0) return 0.1f;
		double raw = max / 5, power = Math.pow(10, Math.floor(Math.log10(raw)));
		for (int step : new int[] { 1, 2, 5, 10 }) {
			if (step * power >= raw) return (float) (step * power);
		}
		return (float) (10 * power);
	}
}
