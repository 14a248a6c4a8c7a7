/*
 * Collects the df entries of both incidents by mount point into two-slot pairs (baseline,
 * benchmark). Each pair then becomes one compare row named after its mount point.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per mount point of either incident, in the baseline's order, then the benchmark's
 * other mount points.
 */
public class StorageComparator {

	public static CompareTable compare(List<DFData> baseLine, List<DFData> benchmark) {
		// Insertion order keeps the baseline's mount points first; the benchmark's new ones are
		// appended.
		Map<String, DFData[]> rows = new LinkedHashMap<>();
		add(rows, baseLine, 0);
		add(rows, benchmark, 1);
		CompareTable table = new CompareTable();
		for (Map.Entry<String, DFData[]> row : rows.entrySet()) {
			table.addRow(new CompareRow(row.getKey(), new CompareData(row.getValue()[0], row.getValue()[1])));
		}
		return table;
	}

	private static void add(Map<String, DFData[]> rows, List<DFData> dfDatas, int side) {
		if (dfDatas == null) {
			return;
		}
		for (DFData dfData : dfDatas) {
			// Slot 0 is the baseline and slot 1 the benchmark. A mount point seen twice in one
			// list keeps its last entry.
			rows.computeIfAbsent(dfData.getMountedOn(), key -> new DFData[2])[side] = dfData;
		}
	}
}
