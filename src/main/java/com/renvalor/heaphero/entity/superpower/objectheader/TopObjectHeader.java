/*
 * Holds one row of the object headers histogram: a class name with its object count, average
 * object size, percentage and total size, each stored through its setter as preformatted text.
 */
package com.renvalor.heaphero.entity.superpower.objectheader;

/**
 * A row of the object headers histogram.
 */
public class TopObjectHeader {
	private String name;
	private String objects;
	private String avgObjectSize;
	private String percentage;
	private String size;

	public void setName(String name) {
		this.name = name;
	}

	public void setObjects(String objects) {
		this.objects = objects;
	}

	public void setAvgObjectSize(String avgObjectSize) {
		this.avgObjectSize = avgObjectSize;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
