/*
 * Values are fixed at construction and there are no setters. threadCount is passed in separately
 * and is not checked against the size of threads.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/** Threads running one method. */
public class ThreadsMethod {
	private int threadCount;
	private List<String> threads;
	private String method;

	public ThreadsMethod(int threadCount, List<String> threads, String method) {
		this.threadCount = threadCount;
		this.threads = threads;
		this.method = method;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public String getMethod() {
		return method;
	}
}
