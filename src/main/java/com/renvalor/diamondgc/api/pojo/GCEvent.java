/*
 * Holds one garbage collection event in a flat, mutable form: a timestamp string, a GCEventType,
 * two duration values, a reclaimed amount, and before and after sizes for the heap and each memory
 * area. Each field is read and written only through its own getter and setter. Nothing converts or
 * checks the values, so callers fill the object field by field and the values keep whatever format
 * the caller gave.
 */
package com.renvalor.diamondgc.api.pojo;

import com.renvalor.diamondgc.entity.GCEventType;

public class GCEvent {

	private String timeStamp;
	private GCEventType gcType;

	/**
	 * Primitive float, so an event whose duration is never set reports 0.
	 */
	private float durationInSecs;
	/**
	 * Boxed Float, unlike durationInSecs, so it stays null until set and callers can tell an unset
	 * pause from a pause of 0. Unboxing a null result of the getter into a float throws
	 * NullPointerException.
	 */
	private Float pauseDurationInSecs;
	private String reclaimedBytes;

	/**
	 * Sizes are kept as the strings given; nothing here parses them or compares a before value
	 * with its after value.
	 */
	private String heapSizeBeforeGC;
	private String heapSizeAfterGC;

	private String youngGenSizeBeforeGC;
	private String youngGenSizeAfterGC;
	
	private String oldGenSizeBeforeGC;
	private String oldGenSizeAfterGC;
	
	/**
	 * The perm gen and metaspace pairs sit side by side, and this class lets either, both or
	 * neither be filled.
	 */
	private String permGenSizeBeforeGC;
	private String permGenSizeAfterGC;
	
	private String metaSpaceSizeBeforeGC;
	private String metaSpaceSizeAfterGC;
	
	

	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public GCEventType getGcType() {
		return gcType;
	}
	public void setGcType(GCEventType gcType) {
		this.gcType = gcType;
	}

	public String getReclaimedBytes() {
		return reclaimedBytes;
	}
	public void setReclaimedBytes(String reclaimedBytes) {
		this.reclaimedBytes = reclaimedBytes;
	}
	public String getHeapSizeBeforeGC() {
		return heapSizeBeforeGC;
	}
	/**
	 * The parameter is named beforeGCSize, but it sets heapSizeBeforeGC.
	 */
	public void setHeapSizeBeforeGC(String beforeGCSize) {
		this.heapSizeBeforeGC = beforeGCSize;
	}
	public String getHeapSizeAfterGC() {
		return heapSizeAfterGC;
	}
	public void setHeapSizeAfterGC(String heapSizeAfterGC) {
		this.heapSizeAfterGC = heapSizeAfterGC;
	}
	public String getYoungGenSizeBeforeGC() {
		return youngGenSizeBeforeGC;
	}
	public void setYoungGenSizeBeforeGC(String youngGenSizeBeforeGC) {
		this.youngGenSizeBeforeGC = youngGenSizeBeforeGC;
	}
	public String getYoungGenSizeAfterGC() {
		return youngGenSizeAfterGC;
	}
	public void setYoungGenSizeAfterGC(String youngGenSizeAfterGC) {
		this.youngGenSizeAfterGC = youngGenSizeAfterGC;
	}
	public String getOldGenSizeBeforeGC() {
		return oldGenSizeBeforeGC;
	}
	public void setOldGenSizeBeforeGC(String oldGenSizeBeforeGC) {
		this.oldGenSizeBeforeGC = oldGenSizeBeforeGC;
	}
	public String getOldGenSizeAfterGC() {
		return oldGenSizeAfterGC;
	}
	public void setOldGenSizeAfterGC(String oldGenSizeAfterGC) {
		this.oldGenSizeAfterGC = oldGenSizeAfterGC;
	}
	public String getPermGenSizeBeforeGC() {
		return permGenSizeBeforeGC;
	}
	public void setPermGenSizeBeforeGC(String permGenSizeBeforeGC) {
		this.permGenSizeBeforeGC = permGenSizeBeforeGC;
	}
	public String getPermGenSizeAfterGC() {
		return permGenSizeAfterGC;
	}
	public void setPermGenSizeAfterGC(String permGenSizeAfterGC) {
		this.permGenSizeAfterGC = permGenSizeAfterGC;
	}
	public String getMetaSpaceSizeBeforeGC() {
		return metaSpaceSizeBeforeGC;
	}
	public void setMetaSpaceSizeBeforeGC(String metaSpaceSizeBeforeGC) {
		this.metaSpaceSizeBeforeGC = metaSpaceSizeBeforeGC;
	}
	public String getMetaSpaceSizeAfterGC() {
		return metaSpaceSizeAfterGC;
	}
	public void setMetaSpaceSizeAfterGC(String metaSpaceSizeAfterGC) {
		this.metaSpaceSizeAfterGC = metaSpaceSizeAfterGC;
	}
	public float getDurationInSecs() {
		return durationInSecs;
	}
	public void setDurationInSecs(float durationInSecs) {
		this.durationInSecs = durationInSecs;
	}
	public Float getPauseDurationInSecs() {
		return pauseDurationInSecs;
	}
	public void setPauseDurationInSecs(Float pauseDurationInSecs) {
		this.pauseDurationInSecs = pauseDurationInSecs;
	}
}
