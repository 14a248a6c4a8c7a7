package com.renvalor.fastthread.reporter.dashboard;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;

import java.util.List;

/** How many problems of each kind a dump's analysis holds, as the report flags them; saved with the report. */
public class FTReportHTMLBuilder {

	public static int getCircularDeadLockProblemCount(AnalysisResult result) {
		return size(result.getCircularDeadLocks());
	}

	public static int getDeadLockProblemCount(AnalysisResult result) {
		return size(result.getDeadLocks());
	}

	public static int getLeprechaunTrapProblemCount(AnalysisResult result) {
		return size(result.getBlockedFinalizerRootNodes());
	}

	/** More GC threads than the limit is one problem. */
	public static int getGCThreadProblemCount(AnalysisResult result) {
		return size(result.getGCThreads()) > ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT ? 1 : 0;
	}

	/** Threads with stacks over 200 lines are one problem. */
	public static int getLengthyThreadsProblemCount(AnalysisResult result) {
		if (result.getLengthyThreads() != null) {
			for (SameTypeThreads lengthy : result.getLengthyThreads()) {
				if (StackSize.MORE_THAN_TWO_HUNDRED.toString().equals(lengthy.getType()) && size(lengthy.getThreads()) > 0) {
					return 1;
				}
			}
		}
		return 0;
	}

	public static int getTransitiveNodeProblemCount(AnalysisResult result) {
		return size(result.getTransitiveLocks());
	}

	/** Groups of identical stacks the report rates as a warning or worse. */
	public static int getRepeatingStackTraceProblemCount(AnalysisResult result) {
		int count = 0;
		List<RepeatingStackTraceThreads> repeating = result.getSameStackTraceObjects();
		if (repeating == null || result.getThreadDump() == null) {
			return 0;
		}
		FastThreadHTMLReporter reporter = new FastThreadHTMLReporter();
		for (RepeatingStackTraceThreads threads : repeating) {
			Severity severity = reporter.computeSeverity(threads.getThreads(), result.getThreadDump().getThreads().size(), new StringBuilder(),
					new ProblemPrinter(Boolean.FALSE), result.getThreadDump(), "");
			if (severity != Severity.NONE) {
				count++;
			}
		}
		return count;
	}

	private static int size(List<?> list) {
		return list == null ? 0 : list.size();
	}
}
