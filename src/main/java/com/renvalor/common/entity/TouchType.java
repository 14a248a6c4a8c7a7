package com.renvalor.common.entity;

/**
 * Kind of contact a user made with the team (user_touch.touch_type).
 */
public enum TouchType {DEMO;

	/**
	 * Case-insensitive lookup; returns null for null or unknown values.
	 */
	public static TouchType lineantValueOf(String touchTypeString) {
		for (TouchType touchType : values()) {
			if (touchType.toString().equalsIgnoreCase(touchTypeString)) {
				return touchType;
			}
		}
		return null;
	}
}
