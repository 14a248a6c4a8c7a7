package com.renvalor.diamondgc.entity;

/**
 * The collector family a report is filed under.
 */
public enum GCLogType {
	G1, CMS, OTHER;

	public static GCLogType getGCLogType(GCLog gcLog) {
		if (gcLog == null) {
			return OTHER;
		}
		if (gcLog.isG1GCLog()) {
			return G1;
		}
		if (gcLog.isCMSGCLog()) {
			return CMS;
		}
		return OTHER;
	}
}
