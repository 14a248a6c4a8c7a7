/*
 * Lists the CMS collector's phases, each with a display text and a stop-the-world flag served
 * through GCPhase. Constants built with the one-argument constructor keep the flag at its default
 * false, so only YOUNG_GC, FULL_GC, PAUSE_INIT_MARK and PAUSE_FINAL_REMARK report true.
 */
package com.renvalor.diamondgc.entity.cms;

import com.renvalor.diamondgc.entity.GCPhase;

/**
 * CMS phases, in cycle order after the young and full collections.
 */
public enum CMSPhase implements GCPhase {
	YOUNG_GC("Young GC", Boolean.TRUE),
	FULL_GC("Full GC", Boolean.TRUE),
	PAUSE_INIT_MARK("Initial Mark", Boolean.TRUE),
	CONCURRENT_MARK("Concurrent Mark"),
	CONCURRENT_PRECLEAN("Concurrent Preclean"),
	CONCURRENT_ABORTABLE_PRECLEAN("Concurrent Abortable Preclean"),
	PAUSE_FINAL_REMARK("Final Remark", Boolean.TRUE),
	CONCURRENT_SWEEP("Concurrent Sweep"),
	CONCURRENT_RESET("Concurrent Reset");

	CMSPhase(String displayText) {
		this.displayText = displayText;
	}

	/**
	 * The constants pass Boolean.TRUE, which is unboxed into the primitive flag.
	 */
	CMSPhase(String displayText, boolean isSTWPhase) {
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
