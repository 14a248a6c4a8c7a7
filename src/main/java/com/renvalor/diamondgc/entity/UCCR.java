package com.renvalor.diamondgc.entity;

/**
 * Metaspace figures as the JVM prints them: used, capacity, committed, reserved (KB).
 */
public class UCCR {
	private Long used;
	private Long capacity;
	private Long committed;
	private Long reserved;

	public UCCR(Long used, Long capacity, Long committed, Long reserved) {
		this.used = used;
		this.capacity = capacity;
		this.committed = committed;
		this.reserved = reserved;
	}

	public Long getUsed() {
		return used;
	}

	public Long getCapacity() {
		return capacity;
	}

	public Long getCommitted() {
		return committed;
	}

	public Long getReserved() {
		return reserved;
	}
}
