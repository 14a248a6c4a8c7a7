package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

/** TIMED_WAITING threads that keep waiting at the same place in every dump. */
public class TimedWaitingThreadsComparator extends SameStateThreadsComparator {
	@Override
	public List<FThread> getThreadsByState(AnalysisResult analysisResult) {
		return threadsInState(analysisResult, ThreadState.TIMED_WAITING);
	}
}
