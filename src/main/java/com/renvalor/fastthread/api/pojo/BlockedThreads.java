package com.renvalor.fastthread.api.pojo;

/** A lock and how many threads it blocks. */
public class BlockedThreads {
	private int blockedThreadCount;
	private String lock;

	public BlockedThreads(int blockedThreadCount, String lock) {
		this.blockedThreadCount = blockedThreadCount;
		this.lock = lock;
	}

	public int getBlockedThreadCount() {
		return blockedThreadCount;
	}

	public String getLock() {
		return lock;
	}
}
