package com.renvalor.ycrash.entity;

/**
 * A rule that hides a problem statement containing its pattern (DiscardEngine).
 */
public class DiscardRule {

	private String pattern;

	public DiscardRule(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}
}
