package com.renvalor.framework.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads poolName-1 .. poolName-nThreads; a thread that replaces a dead one takes the
 * names over again instead of counting up for ever.
 */
public class ReUsableNamedThreadFactory implements ThreadFactory {

	private final String poolName;
	private final int nThreads;
	private final AtomicInteger counter = new AtomicInteger();

	public ReUsableNamedThreadFactory(String poolName, int nThreads) {
		this.poolName = poolName;
		this.nThreads = Math.max(1, nThreads);
	}

	@Override
	public Thread newThread(Runnable r) {
		int number = Math.floorMod(counter.getAndIncrement(), nThreads) + 1;
		return new Thread(r, poolName + "-" + number);
	}
}
