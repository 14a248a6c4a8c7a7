/*
 * Gathers the threads of every dump into one list and hands it to a new CallTreeBuilder from
 * builder(). A thread that has frames in each of three dumps therefore adds three to the root
 * count.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;

/** One call tree over the threads of all dumps. */
public abstract class GlobalCallTreeBuilder {

	protected abstract CallTreeBuilder builder();

	public Node<CallTreeLine> buildCallTree(List<AnalysisResult> analysisResults) {
		List<FThread> threads = new ArrayList<>();
		for (AnalysisResult result : analysisResults) {
			// Results without a parsed dump are skipped.
			if (result.getThreadDump() != null) {
				threads.addAll(result.getThreadDump().getThreads());
			}
		}
		return builder().buildCallTree(threads);
	}
}
