/*
 * Works in two public static steps: categorizeThreadStates buckets threads by state, and sort
 * turns the buckets into numbered SameTypeThreads and orders them. doAnalyze just chains the two.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Groups a dump's threads by state (type = the state's name), largest group first. */
public class ThreadStatesAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		return sort(categorizeThreadStates(threadDump.getThreads()));
	}

	/** A thread whose state could not be read counts as UNABLE_DETERMINE. */
	public static Map<ThreadState, List<FThread>> categorizeThreadStates(List<FThread> threads) {
		// An EnumMap iterates in ThreadState declaration order, which fixes the numbers that sort
		// hands out. Only states that have threads get an entry.
		Map<ThreadState, List<FThread>> states = new EnumMap<>(ThreadState.class);
		for (FThread thread : threads) {
			ThreadState state = thread.getState() == null ? ThreadState.UNABLE_DETERMINE : thread.getState();
			states.computeIfAbsent(state, k -> new ArrayList<>()).add(thread);
		}
		return states;
	}

	public static List<SameTypeThreads> sort(Map<ThreadState, List<FThread>> threadStates) {
		List<SameTypeThreads> sorted = new ArrayList<>();
		int counter = 0;
		for (Map.Entry<ThreadState, List<FThread>> entry : threadStates.entrySet()) {
			// BaseFastThreadComparator.threadsInState finds a state by comparing its toString with
			// this type, so both must use the same text.
			sorted.add(new SameTypeThreads(entry.getKey().toString(), entry.getValue(), ++counter));
		}
		Collections.sort(sorted);
		return sorted;
	}
}
