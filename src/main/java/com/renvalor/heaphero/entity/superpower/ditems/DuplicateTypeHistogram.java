/*
 * Holds one row of the duplicate types histogram: a type name with its duplicate count, percentage
 * and size, each stored through its setter as preformatted text.
 */
package com.renvalor.heaphero.entity.superpower.ditems;

/**
 * A row of the duplicate types histogram.
 */
public class DuplicateTypeHistogram {
	private String name;
	private String duplicateCount;
	private String percentage;
	private String size;

	public void setName(String name) {
		this.name = name;
	}

	public void setDuplicateCount(String duplicateCount) {
		this.duplicateCount = duplicateCount;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
