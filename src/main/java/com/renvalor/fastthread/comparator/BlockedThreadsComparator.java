package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

/** BLOCKED threads that stay blocked at the same place in every dump. */
public class BlockedThreadsComparator extends SameStateThreadsComparator {
	@Override
	public List<FThread> getThreadsByState(AnalysisResult analysisResult) {
		return threadsInState(analysisResult, ThreadState.BLOCKED);
	}
}
