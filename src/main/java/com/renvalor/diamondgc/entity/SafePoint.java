/*
 * Holds two nullable Double measurements of a safepoint, its duration and the time taken to reach
 * it. Its equals and hashCode compare by value, so two instances with equal numbers match.
 */
package com.renvalor.diamondgc.entity;

public class SafePoint {
	private Double safePointDuration;
	private Double timeToSafePoint;

	public SafePoint(Double safePointDuration, Double timeToSafePoint) {
		super();
		this.safePointDuration = safePointDuration;
		this.timeToSafePoint = timeToSafePoint;
	}

	public Double getSafePointDuration() {
		return safePointDuration;
	}

	public void setSafePointDuration(Double safePointDuration) {
		this.safePointDuration = safePointDuration;
	}

	public Double getTimeToSafePoint() {
		return timeToSafePoint;
	}

	public void setTimeToSafePoint(Double timeToSafePoint) {
		this.timeToSafePoint = timeToSafePoint;
	}

	/**
	 * Combines both fields with the usual multiplier-31 scheme and counts a null field as 0. The
	 * setters change the hash, so an instance should not be mutated while it sits in a hash-based
	 * collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((safePointDuration == null) ? 0 : safePointDuration
						.hashCode());
		result = prime
				* result
				+ ((timeToSafePoint == null) ? 0 : timeToSafePoint.hashCode());
		return result;
	}

	/**
	 * Compares field by field, treating nulls safely, and requires the exact same runtime class,
	 * so a subclass instance never equals a SafePoint.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SafePoint other = (SafePoint) obj;
		if (safePointDuration == null) {
			if (other.safePointDuration != null) return false;
		} else if (!safePointDuration.equals(other.safePointDuration)) return false;
		if (timeToSafePoint == null) {
			if (other.timeToSafePoint != null) return false;
		} else if (!timeToSafePoint.equals(other.timeToSafePoint)) return false;
		return true;
	}
}
