package com.renvalor.util;

import java.util.List;

import com.renvalor.diamondgc.reporter.DataFormatter;

/**
 * GC time statistics, formatted like the other times of the GC statistics with
 * DataFormatter.prettyTime on milliseconds: pause times are in seconds, intervals in milliseconds.
 */
public class Statistics {

	/**
	 * Population standard deviation of the times.
	 */
	public static String computeStdDev(List<? extends Number> times) {
		if (times == null || times.isEmpty()) {
			return DataFormatter.prettyTime(0f);
		}
		double sum = 0;
		for (Number time : times) {
			sum += time.doubleValue();
		}
		double mean = sum / times.size();
		double squares = 0;
		for (Number time : times) {
			squares += (time.doubleValue() - mean) * (time.doubleValue() - mean);
		}
		return DataFormatter.prettyTime((float) (1000 * Math.sqrt(squares / times.size())));
	}

	/**
	 * Total time in milliseconds (the summed GC intervals) divided by the count; 0 when there is no count.
	 */
	public static String computeAvgTime(double totalTime, long count) {
		if (count <= 0) {
			return DataFormatter.prettyTime(0f);
		}
		return DataFormatter.prettyTime((float) (totalTime / count));
	}
}
