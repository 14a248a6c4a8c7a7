/*
 * Holds the heap statistics block of the paged report: total size, object, class and thread
 * counts, and total wasted memory with its percentage, all as preformatted strings. It also holds
 * the wasted memory split by segment. Each value is stored as passed to its setter.
 */
package com.renvalor.heaphero.entity.superpower.heapstatistics;

import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.ProblemType;
import java.util.List;

/**
 * Heap statistics of the paged heap dump report.
 */
public class Statistics {
	private String totalSize;
	private String objectCount;
	private String classCount;
	private String threadCount;
	private String totalWastedMemorySize;
	private String totalWastedMemoryPercentage;
	/**
	 * One entry per segment pairs a ProblemType with a long through AComparableObjectLong; the
	 * list is kept in the order the caller built it.
	 */
	private List<AComparableObjectLong<ProblemType>> wastedMemoryBySegments;

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}

	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}

	public void setThreadCount(String threadCount) {
		this.threadCount = threadCount;
	}

	public void setTotalWastedMemorySize(String totalWastedMemorySize) {
		this.totalWastedMemorySize = totalWastedMemorySize;
	}

	public void setTotalWastedMemoryPercentage(String totalWastedMemoryPercentage) {
		this.totalWastedMemoryPercentage = totalWastedMemoryPercentage;
	}

	public void setWastedMemoryBySegments(List<AComparableObjectLong<ProblemType>> wastedMemoryBySegments) {
		this.wastedMemoryBySegments = wastedMemoryBySegments;
	}
}
