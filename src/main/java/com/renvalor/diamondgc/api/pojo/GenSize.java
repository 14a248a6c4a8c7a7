/*
 * One memory area's allocated and peak size as strings; APIResponseBuilder fills both with
 * BytesFormatter's normalized byte counts.
 */
package com.renvalor.diamondgc.api.pojo;

public class GenSize {
	private String allocatedSize;
	private String peakSize;

	public GenSize(String allocatedSize, String peakSize) {
		this.allocatedSize = allocatedSize;
		this.peakSize = peakSize;
	}

	public String getAllocatedSize() {
		return allocatedSize;
	}

	public String getPeakSize() {
		return peakSize;
	}
}
