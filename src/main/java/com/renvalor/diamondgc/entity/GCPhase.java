/*
 * Lets a phase kind give its display label and say whether it stops the application.
 */
package com.renvalor.diamondgc.entity;

public interface GCPhase {
	String getDisplayText();

	boolean isSTWPhase();
}
