package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.List;

/**
 * Deadlocks between two threads, each holding a lock the other waits for. Each pair is reported
 * once: the lock the first thread waits for, its holder as blocker, the first thread as blocked.
 */
public class DeadLockAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		List<BlockerBlocked> deadLocks = new ArrayList<>();
		List<FThread> reported = new ArrayList<>();
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getWaitingLocks() == null || reported.contains(thread)) {
				continue;
			}
			for (Lock lock : thread.getWaitingLocks()) {
				FThread holder = LockUtil.holderOf(threadDump, lock, thread);
				if (holder == null || holder.getWaitingLocks() == null || reported.contains(holder)) {
					continue;
				}
				for (Lock holderWaits : holder.getWaitingLocks()) {
					if (LockUtil.holderOf(threadDump, holderWaits, holder) == thread) {
						BlockerBlocked deadLock = new BlockerBlocked(lock);
						deadLock.setBlocker(holder);
						deadLock.getBlockeds().add(thread);
						deadLocks.add(deadLock);
						reported.add(thread);
						reported.add(holder);
						break;
					}
				}
			}
		}
		return deadLocks;
	}
}
