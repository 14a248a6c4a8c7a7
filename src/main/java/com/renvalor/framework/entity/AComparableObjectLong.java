package com.renvalor.framework.entity;

/**
 * An object with a count; sorting puts the largest count first.
 */
public class AComparableObjectLong<T> implements Comparable<AComparableObjectLong<T>> {
	private final T object;
	private final long count;

	public AComparableObjectLong(T object, long count) {
		this.object = object;
		this.count = count;
	}

	public T getObject() {
		return object;
	}

	public long getCount() {
		return count;
	}

	@Override
	public int compareTo(AComparableObjectLong<T> other) {
		return Long.compare(other.count, count);
	}
}
