/*
 * Reclassifies looping threads as blocked when ThreadUtil identifies their key as a socket read,
 * except RMI threads. Each such entry is moved from the result's looping map into its blocked map,
 * and the blocked map is created if absent. It returns null in every case, so its only effect is
 * on the shared result.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocketReadThreadsComparator extends BaseFastThreadComparator {

	@Override
	public Object doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		Map<String, List<FThread>> runnableThreads = multiDumpAnalysisResult.getLoopingThreads();
		if (runnableThreads == null || runnableThreads.size() == 0) {
			return null;
		}
		Iterator<String> iterator = runnableThreads.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (ThreadUtil.isSocketReadThread(key)) {
				List<FThread> socketReadThreads = runnableThreads.get(key);
				if (ThreadUtil.isRMIThread(socketReadThreads)) {
					continue;
				}
				Map<String, List<FThread>> blockedThreads = multiDumpAnalysisResult.getBlockedThreads();
				if (blockedThreads == null) {
					blockedThreads = new HashMap<String, List<FThread>>();
					multiDumpAnalysisResult.setBlockedThreads(blockedThreads);
				}
				blockedThreads.put(key, socketReadThreads);
				// Removing through the iterator deletes the key from the looping map without
				// disturbing the ongoing iteration.
				iterator.remove();
			}
		}
		
		return null;
	}

}
