/*
 * Classifies each thread by its name through GCThreadType.fromThreadName. Threads that get a type
 * are returned in dump order, and a per-type tally is kept for getGcThreadTypeCount.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The garbage collector's threads, and how many there are of each kind. */
public class GCThreadsAnalyzer extends BaseFastThreadAnalyzer {
	/**
	 * Rebuilt by every doAnalyze and null before the first call. The EnumMap lists types in
	 * declaration order and has no entry for a type with no threads.
	 */
	private Map<GCThreadType, AtomicInteger> gcThreadTypeCount;

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		List<FThread> gcThreads = new ArrayList<>();
		gcThreadTypeCount = new EnumMap<>(GCThreadType.class);
		for (FThread thread : threadDump.getThreads()) {
			GCThreadType type = GCThreadType.fromThreadName(thread.getName());
			if (type != null) {
				gcThreads.add(thread);
				gcThreadTypeCount.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
			}
		}
		return gcThreads;
	}

	public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
		return gcThreadTypeCount;
	}
}
