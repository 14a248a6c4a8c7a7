package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One thread dump: its threads in file order, the optional header timestamp and JVM type, and the
 * heap summary printed after the threads.
 */
public class ThreadDump {
	private List<FThread> threads = new ArrayList<>();
	private String fileName;
	private String JVMType;
	private Calendar timestamp;
	private JVMHeapStats heapStats;

	public boolean hasAnyContent() {
		return threads.size() > 0 || heapStats != null;
	}

	/** A dump taken with jstack -F prints its threads in the forced format. */
	public boolean isForcedThreadDump() {
		for (FThread thread : threads) {
			if (thread.isForcedFormatted()) {
				return true;
			}
		}
		return false;
	}

	/** True once CPU or memory figures from top were put on any thread. */
	public boolean isTopStatsPresent() {
		for (FThread thread : threads) {
			if (thread.getAvgCPU() != null || thread.getAvgMemory() != null) {
				return true;
			}
		}
		return false;
	}

	public String getTimestampPrettyString() {
		return timestamp == null ? null : new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(timestamp.getTime());
	}

	public String getTimestampShortString() {
		return timestamp == null ? null : new SimpleDateFormat("HH:mm:ss").format(timestamp.getTime());
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getJVMType() {
		return JVMType;
	}

	public void setJVMType(String JVMType) {
		this.JVMType = JVMType;
	}

	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}
}
