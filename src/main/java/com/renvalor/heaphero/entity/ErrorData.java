package com.renvalor.heaphero.entity;

/**
 * An analysis error as reported to the user: its code and message.
 */
public class ErrorData {
	private final int code;
	private final String message;

	public ErrorData(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
