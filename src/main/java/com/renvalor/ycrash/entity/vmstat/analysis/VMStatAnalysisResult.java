package com.renvalor.ycrash.entity.vmstat.analysis;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * vmstat series per column (memory columns in KB) and their averages; timestamps are null when
 * vmstat ran without -t.
 */
public class VMStatAnalysisResult {

	private List<Calendar> timestamps;
	private Map<String, List<Integer>> series = new LinkedHashMap<>();
	private Map<String, Float> averages = new LinkedHashMap<>();

	public List<Calendar> getTimestamps() {
		return timestamps;
	}

	public void setTimestamps(List<Calendar> timestamps) {
		this.timestamps = timestamps;
	}

	public Map<String, List<Integer>> getSeries() {
		return series;
	}

	public Map<String, Float> getAverages() {
		return averages;
	}
}
