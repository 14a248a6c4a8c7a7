/*
 * A mutable holder filled through setters. threadCount starts at 0, and nothing ties it to any
 * list of threads.
 */
package com.renvalor.fastthread.api.pojo;

/** How many threads one thread group has. */
public class ThreadGroup {
	private String group;
	private int threadCount;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
}
