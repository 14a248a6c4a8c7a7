/*
 * Tracks one thread's name, the highest CPU percentage seen for it, and the IDs and URLs of the
 * thread dumps it appears in. The two lists are filled in parallel. The first constructor starts
 * each list with one element. The second constructor keeps the caller's lists as they are. merge
 * folds another record into this one, changing these lists in place. Any list passed in or
 * returned by a getter is therefore shared with this object.
 */
package com.renvalor.ycrash.entity.thread;

import java.util.ArrayList;
import java.util.List;

public class UniqueCPUThread {
	private String threadName;
	private float maxCPUPercentage;
	private List<Integer> threadDumpIds;
	private List<String> threadDumpURLs;
	
	public UniqueCPUThread(String threadName, float maxCPUPercentage, Integer threadDumpId, String threadDumpURL) {
		this.threadName = threadName;
		this.maxCPUPercentage = maxCPUPercentage;
		this.threadDumpIds = new ArrayList<Integer>(1);
		this.threadDumpIds.add(threadDumpId);
		this.threadDumpURLs = new ArrayList<String>(1);
		this.threadDumpURLs.add(threadDumpURL);
	}
	
	public UniqueCPUThread(String threadName, float maxCPUPercentage, List<Integer> threadDumpIds, List<String> threadDumpURLs) {
		this.threadName = threadName;
		this.maxCPUPercentage = maxCPUPercentage;
		this.threadDumpIds = threadDumpIds;
		this.threadDumpURLs = threadDumpURLs;
	}
	
	public void merge(UniqueCPUThread newCPUThread) {
		// Keeps the larger value: merging 72.0 into 40.5 gives 72.0, while merging 10.0 into 40.5
		// leaves 40.5.
		if (this.maxCPUPercentage < newCPUThread.getMaxCPUPercentage()) {
			this.maxCPUPercentage = newCPUThread.getMaxCPUPercentage();
		}
		// Appends without removing duplicates, in the same order for IDs and URLs, so position i
		// in each list still describes the same dump.
		this.threadDumpIds.addAll(newCPUThread.getThreadDumpIds());
		this.threadDumpURLs.addAll(newCPUThread.getThreadDumpURLs());
	}
	
	public String getThreadName() {
		return threadName;
	}
	
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	
	public float getMaxCPUPercentage() {
		return maxCPUPercentage;
	}

	public void setMaxCPUPercentage(float maxCPUPercentage) {
		this.maxCPUPercentage = maxCPUPercentage;
	}

	public List<Integer> getThreadDumpIds() {
		return threadDumpIds;
	}
	
	public void setThreadDumpIds(List<Integer> threadDumpIds) {
		this.threadDumpIds = threadDumpIds;
	}
	
	public List<String> getThreadDumpURLs() {
		return threadDumpURLs;
	}
	
	public void setThreadDumpURLs(List<String> threadDumpURLs) {
		this.threadDumpURLs = threadDumpURLs;
	}
}
