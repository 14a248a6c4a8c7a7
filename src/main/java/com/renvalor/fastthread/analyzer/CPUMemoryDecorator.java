package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

/**
 * Puts the CPU and memory that "top -H" showed for each thread on the dump's threads; a thread's
 * row is the one whose id is the thread's native id in decimal.
 */
public class CPUMemoryDecorator extends BaseFastThreadAnalyzer {
	private TopAnalysisResult topAnalysisResult;

	public CPUMemoryDecorator(TopAnalysisResult topAnalysisResult) {
		this.topAnalysisResult = topAnalysisResult;
	}

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		if (topAnalysisResult == null || topAnalysisResult.getTable() == null) {
			return null;
		}
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getNativeIdDecimal() == null) {
				continue;
			}
			long nativeId = Long.parseLong(thread.getNativeIdDecimal());
			for (TaskTableRow row : topAnalysisResult.getTable()) {
				if (row.getProcessId() == nativeId) {
					thread.setAvgCPU(row.getCpu());
					thread.setAvgMemory(row.getMemory());
					thread.setCpuStats(row.getCpuStats());
					thread.setMemoryStats(row.getMemoryStats());
				}
			}
		}
		return null;
	}
}
