package com.renvalor.heaphero.api.pojo;

/**
 * Part of the heap dump API answer; the getters name its JSON/XML keys.
 */
public class ObjectsWaitingFinalization {
	private String size;
	private String percentage;

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}
}
