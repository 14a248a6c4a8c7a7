package com.renvalor.ycrash.entity.gc;

import java.util.List;

/**
 * The GC analysis of an incident, as shown in its report: key figures, problems and the heap
 * after GC graph.
 */
public class YCrashGCResult {

	private String webReport;
	private String throughput;
	private String avgPauseTime;
	private String maxPauseTime;
	private List<String> problem;
	private String heapAfterGCGraph;

	public YCrashGCResult(String webReport, String throughput, String avgPauseTime, String maxPauseTime, List<String> problem, String heapAfterGCGraph) {
		this.webReport = webReport;
		this.throughput = throughput;
		this.avgPauseTime = avgPauseTime;
		this.maxPauseTime = maxPauseTime;
		this.problem = problem;
		this.heapAfterGCGraph = heapAfterGCGraph;
	}

	public String getThroughput() {
		return throughput;
	}

	public String getAvgPauseTime() {
		return avgPauseTime;
	}

	public String getMaxPauseTime() {
		return maxPauseTime;
	}

	public List<String> getProblem() {
		return problem;
	}

	public String getHeapAfterGCGraph() {
		return heapAfterGCGraph;
	}
}
