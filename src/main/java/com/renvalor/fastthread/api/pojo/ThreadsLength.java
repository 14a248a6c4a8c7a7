/*
 * Values are fixed at construction and there are no setters. Nothing checks that threadCount
 * equals the size of threads, which holds the threads as strings, not as thread objects.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/** Threads whose stacks are of one length band. */
public class ThreadsLength {
	private int threadCount;
	private List<String> threads;
	private String stackLength;

	public ThreadsLength(int threadCount, List<String> threads, String stackLength) {
		this.threadCount = threadCount;
		this.threads = threads;
		this.stackLength = stackLength;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public String getStackLength() {
		return stackLength;
	}
}
