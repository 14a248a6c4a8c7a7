package com.renvalor.common.entity;

/**
 * A problem found in an analysis and, where one is known, its solution (HTML text).
 */
public class Recommendation {

	private String problemStatement;
	private String solution;

	public Recommendation(String problemStatement, String solution) {
		this.problemStatement = problemStatement;
		this.solution = solution;
	}

	public String getProblemStatement() { return problemStatement; }
	public String getSolution() { return solution; }
}
