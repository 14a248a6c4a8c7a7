package io.cyrizo.entity;

/** A detected separator and the number of times it occurs on a record line. */
public class StaticDelimiter {
	private final StaticDelimiterType staticDelimiterType;
	private final int count;

	public StaticDelimiter(StaticDelimiterType staticDelimiterType, int count) {
		this.staticDelimiterType = staticDelimiterType;
		this.count = count;
	}

	public StaticDelimiterType getStaticDelimiterType() {
		return staticDelimiterType;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return staticDelimiterType + "x" + count;
	}
}
