/*
 * Plain bean of minor and full GC statistics for the API answer. It is filled through its setters
 * and read back through its getters. Nothing is computed here, and every field stays null until it
 * is set.
 */
package com.renvalor.diamondgc.api.pojo;

/**
 * GC statistics of the API response; every value is display text (sizes, rates, times).
 */
public class GCStatistics {
	private String totalCreatedBytes;
	private String measurementDuration;
	private String avgAllocationRate;
	private String avgPromotionRate;
	/**
	 * The fields from minorGCCount to minorGCIntervalAvgTime describe minor collections.
	 */
	private String minorGCCount;
	private String minorGCTotalTime;
	private String minorGCAvgTime;
	/**
	 * Spread of the minor GC times around minorGCAvgTime, held as display text like the other
	 * values.
	 */
	private String minorGCAvgTimeStdDeviation;
	private String minorGCMinTIme;
	private String minorGCMaxTime;
	private String minorGCIntervalAvgTime;
	/**
	 * The fields from here on repeat the same seven minor-GC measures for full collections.
	 */
	private String fullGCCount;
	private String fullGCTotalTime;
	private String fullGCAvgTime;
	/**
	 * Spread of the full GC times around fullGCAvgTime.
	 */
	private String fullGCAvgTimeStdDeviation;
	private String fullGCMinTIme;
	private String fullGCMaxTime;
	private String fullGCIntervalAvgTime;

	public String getTotalCreatedBytes() {
		return totalCreatedBytes;
	}

	public void setTotalCreatedBytes(String totalCreatedBytes) {
		this.totalCreatedBytes = totalCreatedBytes;
	}

	public String getMeasurementDuration() {
		return measurementDuration;
	}

	public void setMeasurementDuration(String measurementDuration) {
		this.measurementDuration = measurementDuration;
	}

	public String getAvgAllocationRate() {
		return avgAllocationRate;
	}

	public void setAvgAllocationRate(String avgAllocationRate) {
		this.avgAllocationRate = avgAllocationRate;
	}

	public String getAvgPromotionRate() {
		return avgPromotionRate;
	}

	public void setAvgPromotionRate(String avgPromotionRate) {
		this.avgPromotionRate = avgPromotionRate;
	}

	public String getMinorGCCount() {
		return minorGCCount;
	}

	public void setMinorGCCount(String minorGCCount) {
		this.minorGCCount = minorGCCount;
	}

	public String getMinorGCTotalTime() {
		return minorGCTotalTime;
	}

	public void setMinorGCTotalTime(String minorGCTotalTime) {
		this.minorGCTotalTime = minorGCTotalTime;
	}

	public String getMinorGCAvgTime() {
		return minorGCAvgTime;
	}

	public void setMinorGCAvgTime(String minorGCAvgTime) {
		this.minorGCAvgTime = minorGCAvgTime;
	}

	public String getMinorGCAvgTimeStdDeviation() {
		return minorGCAvgTimeStdDeviation;
	}

	public void setMinorGCAvgTimeStdDeviation(String minorGCAvgTimeStdDeviation) {
		this.minorGCAvgTimeStdDeviation = minorGCAvgTimeStdDeviation;
	}

	public String getMinorGCMinTIme() {
		return minorGCMinTIme;
	}

	public void setMinorGCMinTIme(String minorGCMinTIme) {
		this.minorGCMinTIme = minorGCMinTIme;
	}

	public String getMinorGCMaxTime() {
		return minorGCMaxTime;
	}

	public void setMinorGCMaxTime(String minorGCMaxTime) {
		this.minorGCMaxTime = minorGCMaxTime;
	}

	public String getMinorGCIntervalAvgTime() {
		return minorGCIntervalAvgTime;
	}

	public void setMinorGCIntervalAvgTime(String minorGCIntervalAvgTime) {
		this.minorGCIntervalAvgTime = minorGCIntervalAvgTime;
	}

	public String getFullGCCount() {
		return fullGCCount;
	}

	public void setFullGCCount(String fullGCCount) {
		this.fullGCCount = fullGCCount;
	}

	public String getFullGCTotalTime() {
		return fullGCTotalTime;
	}

	public void setFullGCTotalTime(String fullGCTotalTime) {
		this.fullGCTotalTime = fullGCTotalTime;
	}

	public String getFullGCAvgTime() {
		return fullGCAvgTime;
	}

	public void setFullGCAvgTime(String fullGCAvgTime) {
		this.fullGCAvgTime = fullGCAvgTime;
	}

	public String getFullGCAvgTimeStdDeviation() {
		return fullGCAvgTimeStdDeviation;
	}

	public void setFullGCAvgTimeStdDeviation(String fullGCAvgTimeStdDeviation) {
		this.fullGCAvgTimeStdDeviation = fullGCAvgTimeStdDeviation;
	}

	public String getFullGCMinTIme() {
		return fullGCMinTIme;
	}

	public void setFullGCMinTIme(String fullGCMinTIme) {
		this.fullGCMinTIme = fullGCMinTIme;
	}

	public String getFullGCMaxTime() {
		return fullGCMaxTime;
	}

	public void setFullGCMaxTime(String fullGCMaxTime) {
		this.fullGCMaxTime = fullGCMaxTime;
	}

	public String getFullGCIntervalAvgTime() {
		return fullGCIntervalAvgTime;
	}

	public void setFullGCIntervalAvgTime(String fullGCIntervalAvgTime) {
		this.fullGCIntervalAvgTime = fullGCIntervalAvgTime;
	}
}
