package com.renvalor.heaphero.api.pojo;

/**
 * Part of the heap dump API answer; the getters name its JSON/XML keys.
 */
public class InefficientEntity {
	private String problem;
	private String size;
	private String percentage;

	public InefficientEntity() {
	}

	public InefficientEntity(String problem, String size, String percentage) {
		this.problem = problem;
		this.size = size;
		this.percentage = percentage;
	}

	public String getProblem() {
		return problem;
	}

	public String getSize() {
		return size;
	}

	public String getPercentage() {
		return percentage;
	}
}
