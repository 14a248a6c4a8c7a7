/*
 * Carries one JVM's raw m3 metric series and the chart JSON derived from them. The three metric
 * maps come in through the three-argument constructor, and the top and thread dump maps can be
 * replaced later by setters. The six JSON strings start null and change only when their setters
 * run, so a reader must not expect chart JSON before it has been stored.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.List;
import java.util.Map;

/**
 * One JVM's m3 metric series (GC, top and thread dump, keyed by date) and the chart JSON built
 * from them.
 */
public class M3ReportResponse {

	/**
	 * Only the constructor sets the GC map; unlike the other two maps it has no setter.
	 */
	private Map<String, List<String>> gcMetrics;
	private Map<String, List<String>> topMetrics;
	private Map<String, List<String>> tdMetrics;
	/**
	 * The getters return whatever was last set here; nothing in this class builds these strings
	 * from the metric maps.
	 */
	private String gcThroughputJSON;
	private String gcPauseTimeJSON;
	private String gcCreationRateJSON;
	private String tdJSON;
	private String cpuJSON;
	private String memoryJSON;

	public M3ReportResponse() {
	}

	/**
	 * The maps are stored as given, not copied, so later changes to them show through the getters.
	 */
	public M3ReportResponse(Map<String, List<String>> gcMetrics, Map<String, List<String>> topMetrics, Map<String, List<String>> tdMetrics) {
		this.gcMetrics = gcMetrics;
		this.topMetrics = topMetrics;
		this.tdMetrics = tdMetrics;
	}

	public Map<String, List<String>> getGcMetrics() {
		return gcMetrics;
	}

	public Map<String, List<String>> getTopMetrics() {
		return topMetrics;
	}

	public void setTopMetrics(Map<String, List<String>> topMetrics) {
		this.topMetrics = topMetrics;
	}

	public Map<String, List<String>> getTdMetrics() {
		return tdMetrics;
	}

	public void setTdMetrics(Map<String, List<String>> tdMetrics) {
		this.tdMetrics = tdMetrics;
	}

	public String getGCThroughputJSON() {
		return gcThroughputJSON;
	}

	public void setGCThroughputJSON(String gcThroughputJSON) {
		this.gcThroughputJSON = gcThroughputJSON;
	}

	public String getGCPauseTimeJSON() {
		return gcPauseTimeJSON;
	}

	public void setGCPauseTimeJSON(String gcPauseTimeJSON) {
		this.gcPauseTimeJSON = gcPauseTimeJSON;
	}

	public String getGCCreationRateJSON() {
		return gcCreationRateJSON;
	}

	public void setGCCreationRateJSON(String gcCreationRateJSON) {
		this.gcCreationRateJSON = gcCreationRateJSON;
	}

	public String getTDJSON() {
		return tdJSON;
	}

	public void setTDJSON(String tdJSON) {
		this.tdJSON = tdJSON;
	}

	public String getCPUJSON() {
		return cpuJSON;
	}

	public void setCPUJSON(String cpuJSON) {
		this.cpuJSON = cpuJSON;
	}

	public String getMemoryJSON() {
		return memoryJSON;
	}

	public void setMemoryJSON(String memoryJSON) {
		this.memoryJSON = memoryJSON;
	}
}
