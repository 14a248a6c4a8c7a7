/*
 * Immutable row for the object header part: once the constructor sets the name, share, total
 * header size, average object size and instance count, only getters remain.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * Part of the heap dump API answer; the getters name its JSON/XML keys.
 */
public class ObjectHeader {
	private String name;
	private String percentage;
	private String totalHeaderSize;
	/**
	 * The one numeric field; the no-arg constructor leaves it at 0 and the rest null.
	 */
	private long avgObjectSize;
	private String numInstances;

	public ObjectHeader() {
	}

	public ObjectHeader(String name, String percentage, String totalHeaderSize, long avgObjectSize, String numInstances) {
		this.name = name;
		this.percentage = percentage;
		this.totalHeaderSize = totalHeaderSize;
		this.avgObjectSize = avgObjectSize;
		this.numInstances = numInstances;
	}

	public String getName() {
		return name;
	}

	public String getPercentage() {
		return percentage;
	}

	public String getTotalHeaderSize() {
		return totalHeaderSize;
	}

	public long getAvgObjectSize() {
		return avgObjectSize;
	}

	public String getNumInstances() {
		return numInstances;
	}
}
