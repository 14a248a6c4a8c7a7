/*
 * A found problem: its level and text, set once by the constructor and only read afterwards;
 * neither is checked.
 */
package com.renvalor.framework.api.pojo;

public class Problem {

	private ProblemLevel level;
	private String description;

	public Problem(ProblemLevel level, String description) {
		this.level = level;
		this.description = description;
	}

	public ProblemLevel getLevel() {
		return level;
	}

	public String getDescription() {
		return description;
	}
}
