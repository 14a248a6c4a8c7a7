package io.cyrizo.entity;

/** Type of a log column; getName() is its table heading. */
public enum LogElementType {
	TIMESTAMP("Date"), LOG_LEVEL("Level"), CLASS_NAME("Class"), MESSAGE("Message"), NUMERIC("Numeric"), NO_DATA("No Data"), UNKNOWN("Unknown");

	private final String name;

	LogElementType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
