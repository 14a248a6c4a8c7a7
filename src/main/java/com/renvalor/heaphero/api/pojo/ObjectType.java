/*
 * Immutable row naming an object type with its heap share, retained size and problem text, set
 * only by the constructor.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * Part of the heap dump API answer; the getters name its JSON/XML keys.
 */
public class ObjectType {
	private String objectName;
	/**
	 * A float, unlike the text fields; it stays 0 when the no-arg constructor is used.
	 */
	private float percentage;
	private String retainedSize;
	private String problem;

	public ObjectType() {
	}

	public ObjectType(String objectName, float percentage, String retainedSize, String problem) {
		this.objectName = objectName;
		this.percentage = percentage;
		this.retainedSize = retainedSize;
		this.problem = problem;
	}

	public String getObjectName() {
		return objectName;
	}

	public float getPercentage() {
		return percentage;
	}

	public String getRetainedSize() {
		return retainedSize;
	}

	public String getProblem() {
		return problem;
	}
}
