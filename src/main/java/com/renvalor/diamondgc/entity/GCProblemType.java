/*
 * Lists the problems a report can flag, each with a display label fixed at construction.
 * getDisplayText returns that label, while name() still returns the constant, so CONS_FULL_GC
 * gives "Consecutive Full GC".
 */
package com.renvalor.diamondgc.entity;

/**
 * The problems a GC report can flag.
 */
public enum GCProblemType {
	MEMORY_LEAK("Memory Leak"),
	LONG_PAUSE("Long GC Pause"),
	CONS_FULL_GC("Consecutive Full GC"),
	THROUGHPUT_SUFFERING("Throughput Suffering"),
	APP_WAITING_RESOURCES("Application Waiting for Resources"),
	SYS_MORE_USER_TIME("Sys Time Greater than User Time"),
	METADATA_THRESHOLD("Metadata GC Threshold"),
	EVACUATION_FAILURE("Evacuation Failure"),
	SAFE_POINT_FAILURE("Safe Point Failure"),
	ALLOCATION_STALL("Allocation Stall");

	private String displayText;

	GCProblemType(String displayText) {
		this.displayText = displayText;
	}

	public String getDisplayText() {
		return displayText;
	}
}
