/*
 * Finds threads that stay in one state with an unchanged stack trace across every compared dump.
 * Subclasses supply each dump's threads through getThreadsByState. buildLoopingThreadsMap collects
 * them by basicId and keeps only ids seen in every dump, and doAnalyze keeps those whose stack
 * trace matches in all dumps, grouped by current method name. Matches accumulate in
 * sameMethodThreads, which stays null when nothing matches, so doAnalyze can return null.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class SameStateThreadsComparator extends BaseFastThreadComparator {
	private Map<String, List<FThread>> sameMethodThreads;
	public abstract List<FThread> getThreadsByState(AnalysisResult analysisResult);

	protected Map<String, List<FThread>> buildLoopingThreadsMap(
			MultiDumpAnalysisResult multiDumpAnalysisResult) {
		Map<String, List<FThread>> loopingThreadsMap = new HashMap<String, List<FThread>>();
		// Prefers the timestamp-filtered subset and falls back to all results when no filtered
		// list was set.
		List<AnalysisResult> analysisResults = multiDumpAnalysisResult.getFilteredAnalysisResults();
		if (analysisResults == null) {
			analysisResults = multiDumpAnalysisResult.getAnalysisResults();
		}
		for (AnalysisResult analysisResult : analysisResults) {
			List<FThread> runnableThreads = getThreadsByState(analysisResult);
			if (runnableThreads == null || runnableThreads.size() == 0) {
				continue;
			}
			// Tracks ids already taken from this dump, so a repeated basicId within one dump
			// contributes only its first thread, and each list's length counts dumps, not threads.
			Set<String> duplicateThreadsDetection = new TreeSet<String>();
			for (FThread fThread : runnableThreads) {
				String key = fThread.basicId();
				List<FThread> loopingThreads = loopingThreadsMap.get(key);
				if (loopingThreads == null) {
					loopingThreads = new ArrayList<FThread>();
					loopingThreadsMap.put(key, loopingThreads);
				}
				if (!duplicateThreadsDetection.contains(key)) {
					loopingThreads.add(fThread);
					duplicateThreadsDetection.add(key);
				}
			}
		}
		
		Iterator<String> fThreadsIterator = loopingThreadsMap.keySet().iterator();
		while (fThreadsIterator.hasNext()) {
			String fThreadString = fThreadsIterator.next();
			// Keeps only ids present in every dump: with 3 dumps, an id found in 2 has a list of
			// size 2 and is removed. A dump with an empty state list is skipped above but still
			// counted, so it empties the map.
			if (loopingThreadsMap.get(fThreadString).size() != analysisResults.size()) {
				fThreadsIterator.remove();
			}
		}
		
		return loopingThreadsMap;
	}

	@Override
	public Map<String, List<FThread>> doAnalyze(
			MultiDumpAnalysisResult multiDumpAnalysisResult) {
		Map<String, List<FThread>> loopingThreadsMap = buildLoopingThreadsMap(multiDumpAnalysisResult);
		Iterator<String> fThreadsIterator = loopingThreadsMap.keySet().iterator();
		while (fThreadsIterator.hasNext()) {
			String thread1String = fThreadsIterator.next();
			List<FThread> loopingThreads = loopingThreadsMap.get(thread1String);
			
			FThread thread1 = loopingThreads.get(0);
			StackTrace s1 = thread1.getStackTrace();
			int sameStackTraceCount = 0;
			for (FThread thread2 : loopingThreads) {
				StackTrace s2 = thread2.getStackTrace();
				// A null reference trace never matches, so such a thread is never reported;
				// anyOtherChecks is asked about thread1 on every iteration.
				if (s1 != null && s1.isAlmostEquals(s2) && anyOtherChecks(thread1)) {
					sameStackTraceCount++;
				}
			}
			if (sameStackTraceCount == loopingThreads.size()) {
				//thread kept the same stack trace in every dump
				addToSameStateThreadsByMethods(ThreadUtil.getCurrentMethodName(thread1), thread1);
			}
		}
		return sameMethodThreads;
	}
	
	/**
	 * Hook for subclasses to reject a match; the default accepts every thread.
	 */
	public boolean anyOtherChecks(FThread thread1) {
		return Boolean.TRUE;
	}
	
	private void addToSameStateThreadsByMethods(String method, FThread thread) {
		if (sameMethodThreads == null) {
			sameMethodThreads = new HashMap<String, List<FThread>>();
		}
		List<FThread> threads = sameMethodThreads.get(method);
		if (threads == null) {
			threads = new ArrayList<FThread>();
		}
		threads.add(thread);
		sameMethodThreads.put(method, threads);
	}

	public Map<String, List<FThread>> getSameMethodThreads() {
		return sameMethodThreads;
	}
}
