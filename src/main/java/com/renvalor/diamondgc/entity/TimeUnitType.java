package com.renvalor.diamondgc.entity;

/**
 * The unit GC durations are shown in. Durations are kept in seconds.
 */
public enum TimeUnitType {
	SECOND("sec", 1f), MILLISECOND("ms", 1000f);

	private String text;
	private float perSecond;

	TimeUnitType(String text, float perSecond) {
		this.text = text;
		this.perSecond = perSecond;
	}

	/**
	 * The unit whose text ("sec", "ms") or constant name is given; null for any other token.
	 */
	public static TimeUnitType parse(String token) {
		if (token == null) {
			return null;
		}
		for (TimeUnitType tu : values()) {
			if (tu.text.equalsIgnoreCase(token.trim()) || tu.name().equalsIgnoreCase(token.trim())) {
				return tu;
			}
		}
		return null;
	}

	/**
	 * Seconds into the given unit.
	 */
	public static float normalize(float seconds, TimeUnitType tu) {
		return tu == null ? seconds : seconds * tu.perSecond;
	}

	/**
	 * A value in the given unit into seconds.
	 */
	public static float normalizeToSeconds(float value, TimeUnitType tu) {
		return tu == null ? value : value / tu.perSecond;
	}

	@Override
	public String toString() {
		return text;
	}
}
