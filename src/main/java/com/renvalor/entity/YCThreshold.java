/*
 * Immutable row of yc_threshold holding one app's alert limits, each kept as the text read from
 * the table, so an unset limit stays null or blank. Threshold reads the CPU, disk and memory
 * limits through these getters and parses them to float.
 */
package com.renvalor.entity;

/**
 * A team's alert limits (yc_threshold row); a blank app name holds the team-wide limits.
 */
public class YCThreshold {

	/**
	 * Blank or null marks the team-wide row; Threshold compares other names to the app name
	 * ignoring case.
	 */
	private String appName;
	private String cpuPercentageLimit;
	private String diskPercentageLimit;
	private String gcPauseTimeLimit;
	private String gcThroughputLimit;
	private String memoryPercentageLimit;

	public YCThreshold(String appName, String cpuPercentageLimit, String diskPercentageLimit, String gcPauseTimeLimit,
			String gcThroughputLimit, String memoryPercentageLimit) {
		this.appName = appName;
		this.cpuPercentageLimit = cpuPercentageLimit;
		this.diskPercentageLimit = diskPercentageLimit;
		this.gcPauseTimeLimit = gcPauseTimeLimit;
		this.gcThroughputLimit = gcThroughputLimit;
		this.memoryPercentageLimit = memoryPercentageLimit;
	}

	public String getAppName() {
		return appName;
	}

	public String getCpuPercentageLimit() {
		return cpuPercentageLimit;
	}

	public String getDiskPercentageLimit() {
		return diskPercentageLimit;
	}

	public String getGcPauseTimeLimit() {
		return gcPauseTimeLimit;
	}

	public String getGcThroughputLimit() {
		return gcThroughputLimit;
	}

	public String getMemoryPercentageLimit() {
		return memoryPercentageLimit;
	}
}
