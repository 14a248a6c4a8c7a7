/*
 * Groups the threads that share one stack trace under a numeric id.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

/** Threads with the same stack trace. */
public class RepeatingStackTraceThreads implements Comparable<RepeatingStackTraceThreads> {
	private StackTrace stackTrace;
	private List<FThread> threads;
	private Integer id;

	public RepeatingStackTraceThreads(StackTrace stackTrace, List<FThread> threads, int id) {
		this.stackTrace = stackTrace;
		this.threads = threads;
		this.id = id;
	}

	public StackTrace getStackTrace() {
		return stackTrace;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public Integer getId() {
		return id;
	}

	@Override
	public int compareTo(RepeatingStackTraceThreads o) {
		// Compares the other group's size with this one's, so an ascending sort puts the largest
		// group first; a group of 7 threads comes before a group of 3.
		return Integer.compare(o.threads.size(), threads.size());
	}
}
