package com.renvalor.diamondgc.entity;

/**
 * The graphs of a GC report whose data is fetched separately.
 */
public enum GCGraphType {
	HEAP_AFTER_GC, HEAP_BEFORE_GC, GC_DURATION, GC_PAUSE_DURATION;

	/**
	 * Matches the constant name, ignoring case, that the text is or ends with (e.g. a path ending in "/heap_after_gc");
	 * null when none does.
	 */
	public static GCGraphType fromString(String text) {
		if (text == null) {
			return null;
		}
		String upper = text.trim().toUpperCase();
		for (GCGraphType type : values()) {
			if (upper.equals(type.name()) || upper.endsWith("/" + type.name())) {
				return type;
			}
		}
		return null;
	}
}
