/*
 * Plain mutable holder for the inefficient objects part: the total and inefficient counts and the
 * wasted memory as size and percentage, all as text, plus one InefficientEntity per listed
 * problem.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

/**
 * Part of the heap dump API answer; the getters name its JSON/XML keys.
 */
public class InefficientSummary {
	private String total;
	/**
	 * Set independently of total and of the list's size; nothing here ties them together.
	 */
	private String inefficientCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	/**
	 * Stored as given, not copied; null until setInefficientEntities is called.
	 */
	private List<InefficientEntity> inefficientEntities;

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getInefficientCount() {
		return inefficientCount;
	}

	public void setInefficientCount(String inefficientCount) {
		this.inefficientCount = inefficientCount;
	}

	public String getWastedMemorySize() {
		return wastedMemorySize;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public List<InefficientEntity> getInefficientEntities() {
		return inefficientEntities;
	}

	public void setInefficientEntities(List<InefficientEntity> inefficientEntities) {
		this.inefficientEntities = inefficientEntities;
	}
}
