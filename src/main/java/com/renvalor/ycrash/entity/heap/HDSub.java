package com.renvalor.ycrash.entity.heap;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.heaphero.entity.ObjectStatistics;

import java.util.List;
import java.util.Map;

/**
 * The heap sub-report an agent sends instead of a heap dump (HDSubParser): class histogram, heap
 * figures, system properties and JVM flags.
 */
public class HDSub {

	private List<ObjectStatistics> heapClassHistogram;
	private JVMHeapStats heapInfo;
	private Map<String, String> systemProperties;
	private List<String> flags;

	public List<ObjectStatistics> getHeapClassHistogram() {
		return heapClassHistogram;
	}

	public void setHeapClassHistogram(List<ObjectStatistics> heapClassHistogram) {
		this.heapClassHistogram = heapClassHistogram;
	}

	public void setHeapInfo(JVMHeapStats heapInfo) {
		this.heapInfo = heapInfo;
	}

	public void setSystemProperties(Map<String, String> systemProperties) {
		this.systemProperties = systemProperties;
	}

	public void setFlags(List<String> flags) {
		this.flags = flags;
	}
}
