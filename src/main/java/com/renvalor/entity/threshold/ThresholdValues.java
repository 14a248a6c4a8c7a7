/*
 * Holds a team's global limits as floats: the CPU, disk and memory percentages, the longest GC
 * pause and the GC throughput percentage.
 */
package com.renvalor.entity.threshold;

/**
 * A team's global alert limits.
 */
public class ThresholdValues {

	private float cpuPercentage;
	private float diskPercentage;
	private float gcMaxPauseTime;
	private float gcThroughputPercentage;
	private float memoryPercentage;

	public void setCpuPercentage(float cpuPercentage) {
		this.cpuPercentage = cpuPercentage;
	}

	public void setDiskPercentage(float diskPercentage) {
		this.diskPercentage = diskPercentage;
	}

	public void setGcMaxPauseTime(float gcMaxPauseTime) {
		this.gcMaxPauseTime = gcMaxPauseTime;
	}

	public void setGcThroughputPercentage(float gcThroughputPercentage) {
		this.gcThroughputPercentage = gcThroughputPercentage;
	}

	public void setMemoryPercentage(float memoryPercentage) {
		this.memoryPercentage = memoryPercentage;
	}
}
