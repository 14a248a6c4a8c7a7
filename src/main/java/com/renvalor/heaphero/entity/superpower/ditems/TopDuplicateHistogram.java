/*
 * Holds one row of the duplicates histogram: a name with its object count, percentage and size,
 * each stored through its setter as preformatted text.
 */
package com.renvalor.heaphero.entity.superpower.ditems;

/**
 * A row of the duplicates histogram.
 */
public class TopDuplicateHistogram {
	private String name;
	private String objects;
	private String percentage;
	private String size;

	public void setName(String name) {
		this.name = name;
	}

	public void setObjects(String objects) {
		this.objects = objects;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
