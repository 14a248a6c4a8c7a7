package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;

/**
 * One row holding the baseline's and the benchmark's results; the compare report lays out their
 * figures side by side.
 */
public class HeapComparator {

	public static CompareTable compare(YCrashHeapResult baseLine, YCrashHeapResult benchmark) {
		CompareTable table = new CompareTable();
		table.addRow(new CompareRow(null, new CompareData(baseLine, benchmark)));
		return table;
	}
}
