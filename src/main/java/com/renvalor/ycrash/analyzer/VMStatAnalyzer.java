/*
 * Turns vmstat sample rows into one series per column, plus that column's average, keyed by the
 * column's name. A null input gives an empty result.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the vmstat samples into one series per column with its average.
 */
public class VMStatAnalyzer {

	public static VMStatAnalysisResult analyze(VMStatData data) {
		VMStatAnalysisResult result = new VMStatAnalysisResult();
		if (data == null) {
			return result;
		}
		result.setTimestamps(data.getTimestamps());
		for (int column = 0; column < data.getColumns().size(); column++) {
			List<Integer> series = new ArrayList<>(data.getRows().size());
			// The sum is a long, so adding many samples does not overflow before the division; the
			// series itself holds each value cast to int.
			long sum = 0;
			for (long[] row : data.getRows()) {
				series.add((int) row[column]);
				sum += row[column];
			}
			result.getSeries().put(data.getColumns().get(column), series);
			// With no rows the average is 0 rather than NaN. For example, column values 3 and 5
			// give a sum of 8 and an average of 4.0.
			result.getAverages().put(data.getColumns().get(column), series.isEmpty() ? 0f : (float) sum / series.size());
		}
		return result;
	}
}
