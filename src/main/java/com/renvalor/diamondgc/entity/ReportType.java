package com.renvalor.diamondgc.entity;

/**
 * Whether a report came from the web upload or from the API.
 */
public enum ReportType {
	API, WEB;

	public static boolean isValid(String token) {
		return lineantValueOf(token) != null;
	}

	/**
	 * Null for a null or unknown name instead of an exception.
	 */
	public static ReportType lineantValueOf(String token) {
		if (token == null) {
			return null;
		}
		try {
			return ReportType.valueOf(token.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
