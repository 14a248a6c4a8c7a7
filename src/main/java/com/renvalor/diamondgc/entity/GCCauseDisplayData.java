package com.renvalor.diamondgc.entity;

/**
 * One GC cause as the report shows it; the recommendation text reads totalTime, percentage and gcCauseType.
 */
public class GCCauseDisplayData {
	private GCCauseType oGCCauseType;
	private long count;
	private String totalTime;
	private String percentage;

	public GCCauseDisplayData(GCCauseType oGCCauseType, long count, String totalTime, String percentage) {
		this.oGCCauseType = oGCCauseType;
		this.count = count;
		this.totalTime = totalTime;
		this.percentage = percentage;
	}

	public GCCauseType getoGCCauseType() {
		return oGCCauseType;
	}

	public String getGcCauseType() {
		return oGCCauseType != null ? oGCCauseType.getDisplayText() : null;
	}

	public long getCount() {
		return count;
	}

	public String getTotalTime() {
		return totalTime;
	}

	public String getPercentage() {
		return percentage;
	}
}
