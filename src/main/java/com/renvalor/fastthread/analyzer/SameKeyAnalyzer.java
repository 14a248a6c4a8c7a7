/*
 * doAnalyze passes the dump's whole thread list to group. A caller may also run group on any list,
 * as RealRunnableAnalyzer does through TopMethodsAnalyzer, and subclasses supply only the key.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Groups a dump's threads by a key (threads without one are left out), largest group first. */
public abstract class SameKeyAnalyzer extends BaseFastThreadAnalyzer {

	/**
	 * Null leaves the thread out of every group.
	 */
	protected abstract String key(FThread thread);

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads());
	}

	protected List<SameTypeThreads> group(List<FThread> threads) {
		Map<String, List<FThread>> groups = new LinkedHashMap<>();
		for (FThread thread : threads) {
			String key = key(thread);
			if (key != null) {
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(thread);
			}
		}
		List<SameTypeThreads> sorted = new ArrayList<>();
		int counter = 0;
		for (Map.Entry<String, List<FThread>> entry : groups.entrySet()) {
			// Groups of a single thread are kept. counter numbers the groups 1, 2, 3 in first-seen
			// key order.
			sorted.add(new SameTypeThreads(entry.getKey(), entry.getValue(), ++counter));
		}
		// The order comes from the natural ordering of SameTypeThreads.
		Collections.sort(sorted);
		return sorted;
	}
}
