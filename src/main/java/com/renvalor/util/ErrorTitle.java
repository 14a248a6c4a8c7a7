package com.renvalor.util;

/**
 * Titles of error messages; a message is written as title + "_@_" + text.
 */
public enum ErrorTitle {
	LIMIT_EXCEEDED("Limit Exceeded");

	private String title;

	private ErrorTitle(String title) {
		this.title = title;
	}

	public String title() {
		return title;
	}
}
