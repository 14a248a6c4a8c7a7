/*
 * Lists the G1 phases, each with a display text and a stop-the-world flag served through GCPhase.
 * Constants without a second argument keep the flag false, so only the young, full, initial-mark,
 * remark and cleanup phases report true.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.GCPhase;

/**
 * G1 phases, in cycle order after the young and full collections.
 */
public enum G1Phase implements GCPhase {
	YOUNG_GC("Young GC", Boolean.TRUE),
	FULL_GC("Full GC", Boolean.TRUE),
	PAUSE_INIT_MARK("Initial Mark", Boolean.TRUE),
	ROOT_REGION_MARKING("Root Region Scanning"),
	CONCURRENT_MARKING("Concurrent Marking"),
	REMARK("Remark", Boolean.TRUE),
	CLEANUP("Cleanup", Boolean.TRUE),
	CATCH_ALL_CONCURRENT("Other Concurrent");

	G1Phase(String displayText) {
		this.displayText = displayText;
	}

	/**
	 * Boolean.TRUE from the constants is unboxed into the primitive flag.
	 */
	G1Phase(String displayText, boolean isSTWPhase) {
		this.displayText = displayText;
		this.isSTWPhase = isSTWPhase;
	}

	private String displayText;
	private boolean isSTWPhase;

	@Override
	public String getDisplayText() {
		return displayText;
	}

	@Override
	public boolean isSTWPhase() {
		return isSTWPhase;
	}
}
