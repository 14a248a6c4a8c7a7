package com.renvalor.ycrash.entity;

/**
 * What the notification servlet is asked to do with a rule ("operation" parameter).
 */
public enum OperationType {
	CREATE, UPDATE, DELETE, STATUS;

	/**
	 * Case-insensitive; null for a missing or unknown operation.
	 */
	public static OperationType getOperationType(String operation) {
		for (OperationType type : values()) {
			if (type.name().equalsIgnoreCase(operation)) {
				return type;
			}
		}
		return null;
	}
}
