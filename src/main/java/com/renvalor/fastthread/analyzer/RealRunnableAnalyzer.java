package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * RUNNABLE threads that really use CPU: those not waiting in a native I/O method. Application threads
 * are the result; the JVM's own ones and the methods the application threads run are kept beside.
 */
public class RealRunnableAnalyzer extends BaseFastThreadAnalyzer {
	private List<FThread> realRunnableJVMThreads;
	private List<SameTypeThreads> cpuConsumingMethods;

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		List<FThread> appThreads = new ArrayList<>();
		realRunnableJVMThreads = new ArrayList<>();
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getState() != ThreadState.RUNNABLE || ThreadUtil.isMisleadingRunnableThread(thread)) {
				continue;
			}
			if (ThreadUtil.isJVMThread(thread)) {
				if (thread.getStackTrace() != null) {
					realRunnableJVMThreads.add(thread);
				}
			} else {
				appThreads.add(thread);
			}
		}
		cpuConsumingMethods = new TopMethodsAnalyzer().group(appThreads);
		return appThreads;
	}

	public List<FThread> getRealRunnableJVMThreads() {
		return realRunnableJVMThreads;
	}

	public List<SameTypeThreads> getCPUConsumingMethods() {
		return cpuConsumingMethods;
	}
}
