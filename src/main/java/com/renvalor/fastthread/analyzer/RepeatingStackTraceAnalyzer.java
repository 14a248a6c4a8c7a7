/*
 * Buckets threads by their StackTrace object, which serves as the map key through its equals and
 * hashCode. It then keeps only the buckets with more than one thread, numbers them and sorts them.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Threads with identical stack traces, two or more per group, largest group first. */
public class RepeatingStackTraceAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		Map<StackTrace, List<FThread>> groups = new LinkedHashMap<>();
		for (FThread thread : threadDump.getThreads()) {
			// Threads with no stack, or an empty one, are left out, so they never form a group.
			if (thread.getStackTrace() != null && !thread.getStackTrace().getStackLines().isEmpty()) {
				groups.computeIfAbsent(thread.getStackTrace(), k -> new ArrayList<>()).add(thread);
			}
		}
		List<RepeatingStackTraceThreads> repeating = new ArrayList<>();
		int counter = 0;
		for (Map.Entry<StackTrace, List<FThread>> entry : groups.entrySet()) {
			if (entry.getValue().size() > 1) {
				// Only kept groups take a number, so numbers run 1, 2, 3 in first-seen order
				// before sorting.
				repeating.add(new RepeatingStackTraceThreads(entry.getKey(), entry.getValue(), ++counter));
			}
		}
		// The order comes from the natural ordering of RepeatingStackTraceThreads.
		Collections.sort(repeating);
		return repeating;
	}
}
