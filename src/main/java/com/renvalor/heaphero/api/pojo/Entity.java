package com.renvalor.heaphero.api.pojo;

/**
 * Part of the heap dump API answer; the getters name its JSON/XML keys.
 */
public class Entity {
	private String name;
	private String percentage;
	private String size;
	private String count;

	public Entity() {
	}

	public Entity(String name, String percentage, String size, String count) {
		this.name = name;
		this.percentage = percentage;
		this.size = size;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public String getPercentage() {
		return percentage;
	}

	public String getSize() {
		return size;
	}

	public String getCount() {
		return count;
	}
}
