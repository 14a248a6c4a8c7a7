/*
 * Enumerates collection event kinds, each carrying a display label, a marker colour as a hex
 * string and an STW flag. toString returns the label, so INITIAL_MARK prints as the lowercase text
 * passed to its constructor.
 */
package com.renvalor.diamondgc.entity;

public enum GCEventSubType {

	/**
	 * Only FULL_GC uses a different colour, and only the three concurrent G1 constants pass false
	 * for the STW flag.
	 */
	FULL_GC("Full GC", "#800000", Boolean.TRUE), 
	G1_REMARK("Remark", "#15B0A7", Boolean.TRUE),
	G1_CONCURRENT_MARK("Concurrent Mark", "#15B0A7", Boolean.FALSE),
	G1_STRING_DEDUPLICATION("String Deduplication", "#15B0A7", Boolean.FALSE),
	G1_CONCURRENT_REGION_SCAN("Concurrent Region scan", "#15B0A7", Boolean.FALSE),
	CLEANUP("Cleanup", "#15B0A7", Boolean.TRUE),
	YOUNG_GC("Young GC", "#15B0A7", Boolean.TRUE),
	MIXED_GC("Mixed", "#15B0A7", Boolean.TRUE),
	INITIAL_MARK("initial-mark", "#15B0A7", Boolean.TRUE);
	
	public boolean isSTWPhase() {
		return isSTWPhase;
	}

	public String getMarkerColor() {
		return markerColor;
	}

	private String displayText;
	private String markerColor;
	private boolean isSTWPhase;

	GCEventSubType(String displayText, String markerColor, boolean isSTWPhase) {
		this.displayText = displayText;
		this.markerColor = markerColor;
		this.isSTWPhase = isSTWPhase;
	}

	@Override
	public String toString() {
		return displayText;
	}
}
