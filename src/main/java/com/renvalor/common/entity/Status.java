package com.renvalor.common.entity;

/**
 * Status of a quote request (quote.status).
 */
public enum Status {NEW;

	/**
	 * Case-insensitive lookup; returns null for null or unknown values.
	 */
	public static Status lineantValueOf(String statusString) {
		for (Status status : values()) {
			if (status.toString().equalsIgnoreCase(statusString)) {
				return status;
			}
		}
		return null;
	}
}
