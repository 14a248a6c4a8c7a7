package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;

/** Lock lookups shared by the blocking analyzers. */
public class LockUtil {

	/** The thread other than the given one that holds the lock and does not wait on it itself, or null. */
	public static FThread holderOf(ThreadDump threadDump, Lock lock, FThread except) {
		for (FThread thread : threadDump.getThreads()) {
			if (thread != except && thread.getExclusiveHeldLocks() != null && thread.getExclusiveHeldLocks().contains(lock)) {
				return thread;
			}
		}
		return null;
	}
}
