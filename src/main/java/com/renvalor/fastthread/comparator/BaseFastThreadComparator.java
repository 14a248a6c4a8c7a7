/*
 * analyze wraps the subclass's doAnalyze so that any Exception is logged with its details and
 * turned into null. A caller therefore gets null both for a failure and for a doAnalyze that
 * returns null. threadsInState is a shared lookup over one dump's thread-state groups.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Runs one multi-dump pattern; a failure is logged and gives null. */
public abstract class BaseFastThreadComparator {
	protected static final Logger s_logger = LogManager.getLogger(BaseFastThreadComparator.class);

	public Object analyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		try {
			return doAnalyze(multiDumpAnalysisResult);
		} catch (Exception e) {
			s_logger.error("Failed to compare: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/** The threads of one dump in the given state, or null. */
	protected static List<FThread> threadsInState(AnalysisResult analysisResult, ThreadState state) {
		if (analysisResult.getThreadStates() != null) {
			for (SameTypeThreads sameState : analysisResult.getThreadStates()) {
				// Matches by text against the types that ThreadStatesAnalyzer.sort writes, which
				// are the states' toString values. A state with no threads has no group, so it
				// gives null.
				if (state.toString().equals(sameState.getType())) {
					return sameState.getThreads();
				}
			}
		}
		return null;
	}

	public abstract Object doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult);
}
