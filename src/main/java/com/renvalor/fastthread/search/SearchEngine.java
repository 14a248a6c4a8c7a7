/*
 * Searches one AnalysisResult, or every result of a MultiDumpAnalysisResult, and adds all hits to
 * one SearchResult. Dumps are numbered from 1 in list order. For each dump, NLPEngine splits the
 * search string into words, and each thread is tested against the filter's states and against the
 * words through ThreadAttributesMatcher. A kept thread is added to its dump's list and to every
 * counter in the same step, so the counts agree.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.Collections;
import java.util.List;

/**
 * Finds the threads whose state, priority, name, ids or stack hold one of the search's words
 * (NLPEngine splits it; no words means every thread), within the filter's states and dumps.
 */
public class SearchEngine {

	public static SearchResult search(MultiDumpAnalysisResult multiResult, SearchFilter filter, String searchString) {
		SearchResult searchResult = new SearchResult();
		List<AnalysisResult> results = multiResult.getAnalysisResults();
		for (int i = 0; i < results.size(); i++) {
			// i + 1 numbers dumps from 1, the same number a single-dump search gives its only
			// dump.
			search(results.get(i), i + 1, filter, searchString, searchResult);
		}
		return searchResult;
	}

	public static SearchResult search(AnalysisResult result, SearchFilter filter, String searchString) {
		SearchResult searchResult = new SearchResult();
		search(result, 1, filter, searchString, searchResult);
		return searchResult;
	}

	private static void search(AnalysisResult result, int dumpId, SearchFilter filter, String searchString, SearchResult searchResult) {
		if (result == null || result.getThreadDump() == null || !filter.isSelected(dumpId)) {
			return;
		}
		List<String> words = NLPEngine.process(searchString, MatchCriteria.NONE);
		for (FThread thread : result.getThreadDump().getThreads()) {
			// Clears what an earlier search recorded on this thread, since the same thread objects
			// are searched again on every search of this result.
			thread.clearMatches();
			// A thread without a state is filtered and counted as UNABLE_DETERMINE.
			ThreadState state = thread.getState() == null ? ThreadState.UNABLE_DETERMINE : thread.getState();
			if (!filter.isSelected(state) || !matches(thread, words == null ? Collections.emptyList() : words, words == null)) {
				continue;
			}
			searchResult.addThreads(dumpId, thread);
			searchResult.setResultCount(searchResult.getResultCount() + 1);
			searchResult.incrementStateStats(state);
			searchResult.incrementDumpStats(dumpId);
			// A thread without a stack trace is counted in the size bucket for zero lines.
			searchResult.incrementStackSizeStats(StackSize.of(thread.getStackTrace() == null ? 0 : thread.getStackTrace().getStackLines().size()));
		}
	}

	private static boolean matches(FThread thread, List<String> words, boolean all) {
		boolean match = all;
		for (String word : words) {
			// every attribute is tried, so each match is recorded for highlighting
			boolean state = ThreadAttributesMatcher.isStateMatch(thread, word, MatchCriteria.NONE);
			boolean priority = ThreadAttributesMatcher.isPriorityMatch(thread, word);
			boolean name = ThreadAttributesMatcher.isNameMatch(thread, word, MatchCriteria.NONE);
			boolean id = ThreadAttributesMatcher.isIdMatch(thread, word, MatchCriteria.NONE);
			boolean stack = ThreadAttributesMatcher.isStacktraceMatch(thread, word, MatchCriteria.NONE);
			// A thread is kept when at least one word matches at least one attribute. With a null
			// word list the loop never runs and match stays true.
			match |= state || priority || name || id || stack;
		}
		return match;
	}
}
