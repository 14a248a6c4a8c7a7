/*
 * Identifies a lock by the id between its angle brackets and keeps the full text for display.
 */
package com.renvalor.fastthread.entity;

/** A monitor or ownable synchronizer, e.g. "&lt;0x00000000fc0dd7f0&gt; (a java.lang.Object)". Equal by id. */
public class Lock {
	private String lockId;
	private String lockDetails;

	public Lock(String lockId, String lockDetails) {
		this.lockId = lockId;
		this.lockDetails = lockDetails;
	}

	public String getLockId() {
		return lockId;
	}

	public String getLockDetails() {
		return lockDetails;
	}

	@Override
	public boolean equals(Object obj) {
		// A lock whose id is null equals no lock, itself included, although its hashCode is 0.
		return obj instanceof Lock && lockId != null && lockId.equals(((Lock) obj).lockId);
	}

	@Override
	public int hashCode() {
		return lockId == null ? 0 : lockId.hashCode();
	}

	@Override
	public String toString() {
		return lockDetails;
	}
}
