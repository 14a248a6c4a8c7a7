/*
 * A mutable holder set field by field. The state is kept as text, threadCount starts at 0, and
 * neither is checked against the threads list.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/** How many threads, and which, are in one state. */
public class ThreadsState {
	private String threadState;
	private int threadCount;
	private List<String> threads;

	public String getThreadState() {
		return threadState;
	}

	public void setThreadState(String threadState) {
		this.threadState = threadState;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public void setThreads(List<String> threads) {
		this.threads = threads;
	}
}
