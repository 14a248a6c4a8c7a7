package com.renvalor.ycrash.entity.compare;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a compare report, kept in the order they were added.
 */
public class CompareTable {

	private List<CompareRow> rows = new ArrayList<>();

	public void addRow(CompareRow row) {
		rows.add(row);
	}

	public List<CompareRow> getRows() {
		return rows;
	}
}
