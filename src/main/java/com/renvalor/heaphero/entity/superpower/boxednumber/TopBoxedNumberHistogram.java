/*
 * Holds one row of the boxed number histogram: a type name with its object count, percentage and
 * size, each stored through its setter as preformatted text.
 */
package com.renvalor.heaphero.entity.superpower.boxednumber;

/**
 * A row of the boxed number histogram.
 */
public class TopBoxedNumberHistogram {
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
