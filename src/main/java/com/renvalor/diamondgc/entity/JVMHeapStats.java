/*
 * Holds the allocated and peak size of each memory area in KB, plus GC statistics and totals of
 * created and promoted objects, as one mutable record. Every numeric field starts at 0 rather than
 * null, so an area that was never set reads 0. gcStats starts as an empty GCStats, so getGCStats
 * returns an object unless setGCStats(null) is called. The setters take boxed values and store a
 * null as given.
 */
package com.renvalor.diamondgc.entity;

/**
 * Allocated and peak sizes (KB) of each memory area of a JVM, and its GC statistics.
 */
public class JVMHeapStats {
	/**
	 * 0 both when unset and for a real zero size; the getters cannot tell the two apart.
	 */
	private Long youngGenSize = 0L;
	/**
	 * Peak is kept separately, and nothing here makes it at least the allocated size.
	 */
	private Long peakYoungGenSize = 0L;
	private Long oldGenSize = 0L;
	private Long peakOldGenSize = 0L;
	/**
	 * Perm gen and metaspace both have fields; a JVM has one or the other, so the unused pair
	 * stays 0 unless set.
	 */
	private Long permGenSize = 0L;
	private Long peakPermGenSize = 0L;
	private Long metaSpaceSize = 0L;
	private Long peakMetaSpaceSize = 0L;
	private Long overallSize = 0L;
	private Long peakOverallSize = 0L;
	/**
	 * Created eagerly, so a new JVMHeapStats already carries zeroed GC statistics.
	 */
	private GCStats gcStats = new GCStats();
	/**
	 * A Float starting at 0f; its unit is not fixed by this class.
	 */
	private Float totalCreatedObjectsSize = 0f;
	private Float totalPromotedObjectsSize = 0f;

	public Long getYoungGenSize() {
		return youngGenSize;
	}

	public void setYoungGenSize(Long youngGenSize) {
		this.youngGenSize = youngGenSize;
	}

	public Long getPeakYoungGenSize() {
		return peakYoungGenSize;
	}

	public void setPeakYoungGenSize(Long peakYoungGenSize) {
		this.peakYoungGenSize = peakYoungGenSize;
	}

	public Long getOldGenSize() {
		return oldGenSize;
	}

	public void setOldGenSize(Long oldGenSize) {
		this.oldGenSize = oldGenSize;
	}

	public Long getPeakOldGenSize() {
		return peakOldGenSize;
	}

	public void setPeakOldGenSize(Long peakOldGenSize) {
		this.peakOldGenSize = peakOldGenSize;
	}

	public Long getPermGenSize() {
		return permGenSize;
	}

	public void setPermGenSize(Long permGenSize) {
		this.permGenSize = permGenSize;
	}

	public Long getPeakPermGenSize() {
		return peakPermGenSize;
	}

	public void setPeakPermGenSize(Long peakPermGenSize) {
		this.peakPermGenSize = peakPermGenSize;
	}

	public Long getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(Long metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}

	public Long getPeakMetaSpaceSize() {
		return peakMetaSpaceSize;
	}

	public void setPeakMetaSpaceSize(Long peakMetaSpaceSize) {
		this.peakMetaSpaceSize = peakMetaSpaceSize;
	}

	public Long getOverallSize() {
		return overallSize;
	}

	public void setOverallSize(Long overallSize) {
		this.overallSize = overallSize;
	}

	public Long getPeakOverallSize() {
		return peakOverallSize;
	}

	public void setPeakOverallSize(Long peakOverallSize) {
		this.peakOverallSize = peakOverallSize;
	}

	public GCStats getGCStats() {
		return gcStats;
	}

	public void setGCStats(GCStats gcStats) {
		this.gcStats = gcStats;
	}

	public Float getTotalCreatedObjectsSize() {
		return totalCreatedObjectsSize;
	}

	public void setTotalCreatedObjectsSize(Float totalCreatedObjectsSize) {
		this.totalCreatedObjectsSize = totalCreatedObjectsSize;
	}

	public Float getTotalPromotedObjectsSize() {
		return totalPromotedObjectsSize;
	}

	public void setTotalPromotedObjectsSize(Float totalPromotedObjectsSize) {
		this.totalPromotedObjectsSize = totalPromotedObjectsSize;
	}

}
