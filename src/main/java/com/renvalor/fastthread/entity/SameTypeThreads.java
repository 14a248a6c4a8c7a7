/*
 * Keeps a key text, its threads and an id, along with an optional nested list of groups.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

/** Threads sharing one key (a state, method, priority, group ...). Sorted by size, largest first. */
public class SameTypeThreads implements Comparable<SameTypeThreads> {
	private String type;
	private List<FThread> threads;
	private Integer id;
	/**
	 * Stays null unless setThreadStates is called.
	 */
	private List<SameTypeThreads> threadStates;

	public SameTypeThreads(String type, List<FThread> threads, int id) {
		this.type = type;
		this.threads = threads;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public Integer getId() {
		return id;
	}

	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	@Override
	public int compareTo(SameTypeThreads o) {
		// The arguments are reversed: with groups of 5 and 2 threads, the 5-thread group compares
		// as smaller and so sorts ahead.
		return Integer.compare(o.threads.size(), threads.size());
	}
}
