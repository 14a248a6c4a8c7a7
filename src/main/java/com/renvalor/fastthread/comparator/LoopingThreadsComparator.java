package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

/** RUNNABLE threads that keep running the same code in every dump. */
public class LoopingThreadsComparator extends SameStateThreadsComparator {
	@Override
	public List<FThread> getThreadsByState(AnalysisResult analysisResult) {
		return threadsInState(analysisResult, ThreadState.RUNNABLE);
	}
}
