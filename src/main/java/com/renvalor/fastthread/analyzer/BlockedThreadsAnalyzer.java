/*
 * Maps each lock that BLOCKED threads wait on to the thread holding it and the threads waiting on
 * it. The thread-state groups must be set before doAnalyze; without them the result is an empty
 * map. The map keeps locks in first-seen order, and its type matches the blocker map that
 * BlockedTransitiveDependencyAnalyzer takes.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** For each lock that BLOCKED threads wait to enter, the thread holding it and the threads it blocks. */
public class BlockedThreadsAnalyzer extends BaseFastThreadAnalyzer {
	private List<SameTypeThreads> threadStates;

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		Map<Lock, BlockerBlocked> blockerMap = new LinkedHashMap<>();
		if (threadStates == null) {
			return blockerMap;
		}
		for (SameTypeThreads sameState : threadStates) {
			// Only groups whose type equals the text of BLOCKED are read.
			if (!ThreadState.BLOCKED.toString().equals(sameState.getType())) {
				continue;
			}
			for (FThread blocked : sameState.getThreads()) {
				if (blocked.getWaitingLocks() == null) {
					continue;
				}
				for (Lock lock : blocked.getWaitingLocks()) {
					FThread blocker = LockUtil.holderOf(threadDump, lock, blocked);
					// Locks with no holder found are left out. setBlocker runs for each waiter, so
					// the holder found last is kept.
					if (blocker != null) {
						BlockerBlocked blockerBlocked = blockerMap.computeIfAbsent(lock, BlockerBlocked::new);
						blockerBlocked.setBlocker(blocker);
						blockerBlocked.getBlockeds().add(blocked);
					}
				}
			}
		}
		return blockerMap;
	}
}
