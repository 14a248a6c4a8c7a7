package com.renvalor.ycrash.entity.compare;

/**
 * One row of a compare table: what is compared and the two values.
 */
public class CompareRow {

	private String name;
	private CompareData data;

	public CompareRow(String name, CompareData data) {
		this.name = name;
		this.data = data;
	}

	public CompareData getData() {
		return data;
	}
}
