/*
 * Holds one row of the inefficient containers histogram: a type name with its percentage and size
 * as preformatted strings.
 */
package com.renvalor.heaphero.entity.superpower.iitems;

/**
 * A row of the inefficient containers histogram.
 */
public class TopInefficientHistogram {
	private String name;
	private String percentage;
	private String size;

	public void setName(String name) {
		this.name = name;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
