package com.renvalor.fastthread.entity;

/** Kinds of garbage collector threads, told apart by thread name. */
public enum GCThreadType {
	PARALLEL("Parallel GC threads", "GC task thread", "GC Thread", "Gang worker", "ParGC Thread"),
	CONCURRENT("Concurrent GC threads", "G1 Conc", "G1 Main", "G1 Parallel Marking", "Concurrent Mark-Sweep", "CMS ", "ZGC", "Shenandoah", "ZThread"),
	REFINEMENT("G1 refinement threads", "G1 Refine", "G1 Concurrent Refinement"),
	OTHER_GC("Other GC threads", "G1 Young RemSet", "G1 Service", "G1 Uncommit", "GC Daemon");

	private final String displayText;
	private final String[] namePrefixes;

	GCThreadType(String displayText, String... namePrefixes) {
		this.displayText = displayText;
		this.namePrefixes = namePrefixes;
	}

	public String getDisplayText() {
		return displayText;
	}

	/** The type of a thread by its name, or null when it is no GC thread. */
	public static GCThreadType fromThreadName(String name) {
		if (name == null) {
			return null;
		}
		GCThreadType best = null;
		int bestLength = -1;
		for (GCThreadType type : values()) {
			for (String prefix : type.namePrefixes) {
				if (name.startsWith(prefix) && prefix.length() > bestLength) {
					best = type;
					bestLength = prefix.length();
				}
			}
		}
		return best;
	}
}
