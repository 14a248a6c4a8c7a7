/*
 * A mutable holder set field by field. threadCount starts at 0 and is not derived from threads,
 * and the stack trace is kept as one string.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/** Threads sharing one stack trace. */
public class ThreadsStackTrace {
	private int threadCount;
	private List<String> threads;
	private String stackTrace;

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

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
