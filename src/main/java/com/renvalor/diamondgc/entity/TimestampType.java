package com.renvalor.diamondgc.entity;

/**
 * How the timestamps of a log format are written, so UniversalTimestampParser knows where to find them.
 */
public enum TimestampType {
	IBM, UNIFIED, HOTSPOT, JSTAT
}
