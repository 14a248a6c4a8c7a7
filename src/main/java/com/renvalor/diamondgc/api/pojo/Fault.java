/*
 * Error section of an API answer: a short reason plus optional details, such as an exception
 * message.
 */
package com.renvalor.diamondgc.api.pojo;

public class Fault {
	private String reason;
	private String details;

	public Fault(String reason, String details) {
		this.reason = reason;
		this.details = details;
	}

	public String getReason() {
		return reason;
	}

	public String getDetails() {
		return details;
	}
}
