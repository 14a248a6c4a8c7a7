package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/** The thread holding a lock and the threads waiting to get it. */
public class BlockerBlocked {
	private Lock lock;
	private FThread blocker;
	private List<FThread> blockeds = new ArrayList<>();

	public BlockerBlocked(Lock lock) {
		this.lock = lock;
	}

	public Lock getLock() {
		return lock;
	}

	public FThread getBlocker() {
		return blocker;
	}

	public void setBlocker(FThread blocker) {
		this.blocker = blocker;
	}

	public List<FThread> getBlockeds() {
		return blockeds;
	}
}
