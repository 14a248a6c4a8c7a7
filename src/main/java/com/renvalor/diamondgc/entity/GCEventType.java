/*
 * Classifies a GC event as young, full or anything else (OTHER).
 */
package com.renvalor.diamondgc.entity;

public enum GCEventType {
	YOUNG, FULL, OTHER
}
