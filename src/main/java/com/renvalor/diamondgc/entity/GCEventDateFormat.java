package com.renvalor.diamondgc.entity;

/**
 * ABSOLUTE: wall-clock date stamps; RELATIVE: seconds since JVM start (kept as millis from the epoch in the calendar).
 */
public enum GCEventDateFormat {
	ABSOLUTE, RELATIVE
}
