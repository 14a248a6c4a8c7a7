/*
 * The priority text is the key as read, and a thread without one is left out.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;

/** Groups threads by priority. */
public class ThreadPriorityAnalyzer extends SameKeyAnalyzer {
	@Override
	protected String key(FThread thread) {
		return thread.getPriority();
	}
}
