package com.renvalor.fastthread.entity;

/** Stack depth bands; toString is the label used as group type. */
public enum StackSize {
	MORE_THAN_TWO_HUNDRED("> 200 lines"), BETWEEN_HUNDRED_TWO_HUNDRED("100 - 200 lines"), BETWEEN_TEN_HUNDRED("10 - 100 lines"), LESS_THAN_TEN("< 10 lines");

	private final String text;

	StackSize(String text) {
		this.text = text;
	}

	public static StackSize of(int stackLines) {
		if (stackLines > 200) {
			return MORE_THAN_TWO_HUNDRED;
		} else if (stackLines >= 100) {
			return BETWEEN_HUNDRED_TWO_HUNDRED;
		} else if (stackLines >= 10) {
			return BETWEEN_TEN_HUNDRED;
		}
		return LESS_THAN_TEN;
	}

	/** Accepts the label or the constant's name; anything else gives null. */
	public static StackSize fromString(String text) {
		for (StackSize size : values()) {
			if (size.text.equals(text) || size.name().equals(text)) {
				return size;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return text;
	}
}
