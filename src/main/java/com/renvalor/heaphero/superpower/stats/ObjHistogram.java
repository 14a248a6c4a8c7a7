package com.renvalor.heaphero.superpower.stats;

import java.util.List;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

/**
 * The class histogram of a heap.
 */
public class ObjHistogram {
	private final List<ClassStats> classStats;

	public ObjHistogram(List<ClassStats> classStats) {
		this.classStats = classStats;
	}

	/**
	 * Classes whose metric is at least minSize, largest first.
	 */
	public List<ClassStats> sortedByClassStatsMetrics(long minSize, ToLongFunction<ClassStats> metric) {
		return classStats.stream().filter(cs -> metric.applyAsLong(cs) >= minSize)
				.sorted((a, b) -> Long.compare(metric.applyAsLong(b), metric.applyAsLong(a))).collect(Collectors.toList());
	}
}
