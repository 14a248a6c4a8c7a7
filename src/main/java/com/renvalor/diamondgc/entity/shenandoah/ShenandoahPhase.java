/*
 * Lists the nine Shenandoah cycle phases with their display labels and a flag marking the four
 * pause phases as stop-the-world, exposed through the GCPhase interface.
 */
package com.renvalor.diamondgc.entity.shenandoah;

import com.renvalor.diamondgc.entity.GCPhase;

public enum ShenandoahPhase implements GCPhase {
	PAUSE_INIT_MARK("Pause Initial Mark", Boolean.TRUE), 
	CONCURRENT_MARKING("Concurrent Marking"),
	PAUSE_FINAL_MARK("Pause Final Mark", Boolean.TRUE), 
	CONCURRENT_EVACUATION("Concurrent Evacuation"),
	CONCURRENT_RESET("Concurrent Reset"), 
	PAUSE_INIT_UPDATE("Pause Init Update", Boolean.TRUE), 
	CONCURRENT_UPDATE("Concurrent Update"),
	PAUSE_FINAL_UPDATE("Pause Final Update", Boolean.TRUE), 
	CONCURRENT_CLEANUP("Concurrent Cleanup"),
	
	;
	/**
	 * Constructor for concurrent phases; isSTWPhase keeps the boolean default of false.
	 */
	ShenandoahPhase(String displayText) {
		this.displayText = displayText;
	}
	ShenandoahPhase(String displayText, boolean isSTWPhase) {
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
