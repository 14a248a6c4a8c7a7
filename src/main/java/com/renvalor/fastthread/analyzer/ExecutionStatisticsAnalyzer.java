/*
 * Walks every "at " line of each thread's stack, derives four keys from the frame and records the
 * thread under each key in four insertion-ordered maps kept as fields. Once all threads are
 * walked, each map is replaced by a copy ordered by thread count, highest first. Results come only
 * through the getters, since doAnalyze returns null. The maps are added to and never cleared, so
 * an instance called on several dumps holds their combined figures.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * For every line of code, method, class and package in the stacks, the threads that have it there
 * (each thread once per key), most used first.
 */
public class ExecutionStatisticsAnalyzer extends BaseFastThreadAnalyzer {
	private Map<String, List<FThread>> mostUsedLOC = new LinkedHashMap<>();
	private Map<String, List<FThread>> mostUsedMethod = new LinkedHashMap<>();
	private Map<String, List<FThread>> mostUsedClass = new LinkedHashMap<>();
	private Map<String, List<FThread>> mostUsedPackage = new LinkedHashMap<>();

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getStackTrace() == null) {
				continue;
			}
			for (String line : thread.getStackTrace().getStackLines()) {
				if (!line.startsWith("at ")) {
					continue;
				}
				// For "at a.b.C.run(C.java:5)": loc is "a.b.C.run(C.java:5)", method is
				// "a.b.C.run", class is "a.b.C" and package is "a.b". A frame without "(" uses its
				// whole text as its method.
				String loc = line.substring(3);
				String method = loc.indexOf('(') == -1 ? loc : loc.substring(0, loc.indexOf('('));
				String clazz = method.lastIndexOf('.') == -1 ? method : method.substring(0, method.lastIndexOf('.'));
				String pkg = clazz.lastIndexOf('.') == -1 ? "" : clazz.substring(0, clazz.lastIndexOf('.'));
				add(mostUsedLOC, loc, thread);
				add(mostUsedMethod, method, thread);
				add(mostUsedClass, clazz, thread);
				add(mostUsedPackage, pkg, thread);
			}
		}
		mostUsedLOC = sorted(mostUsedLOC);
		mostUsedMethod = sorted(mostUsedMethod);
		mostUsedClass = sorted(mostUsedClass);
		mostUsedPackage = sorted(mostUsedPackage);
		return null;
	}

	private static void add(Map<String, List<FThread>> map, String key, FThread thread) {
		List<FThread> threads = map.computeIfAbsent(key, k -> new ArrayList<>());
		// A thread's lines are handled one after another, so any earlier entry for this thread
		// under this key is the list's last element. A frame repeated in one stack therefore
		// counts the thread once.
		if (!threads.isEmpty() && threads.get(threads.size() - 1) == thread) {
			return;
		}
		threads.add(thread);
	}

	private static Map<String, List<FThread>> sorted(Map<String, List<FThread>> map) {
		Map<String, List<FThread>> sorted = new LinkedHashMap<>();
		// Sorts by list size, largest first. The stream sort is stable, so equal counts keep
		// first-seen order.
		map.entrySet().stream().sorted((a, b) -> b.getValue().size() - a.getValue().size()).forEach(e -> sorted.put(e.getKey(), e.getValue()));
		return sorted;
	}

	public Map<String, List<FThread>> getMostUsedLOC() {
		return mostUsedLOC;
	}

	public Map<String, List<FThread>> getMostUsedMethod() {
		return mostUsedMethod;
	}

	public Map<String, List<FThread>> getMostUsedClass() {
		return mostUsedClass;
	}

	public Map<String, List<FThread>> getMostUsedPackage() {
		return mostUsedPackage;
	}
}
