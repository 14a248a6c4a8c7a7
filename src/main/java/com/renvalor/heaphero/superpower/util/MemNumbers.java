package com.renvalor.heaphero.superpower.util;

/**
 * The heap's total object size and the smallest size a problem must reach to be reported.
 */
public class MemNumbers {
	public final long totalObjSize;
	public final long minReportedSize;

	public MemNumbers(long totalObjSize, long minReportedSize) {
		this.totalObjSize = totalObjSize;
		this.minReportedSize = minReportedSize;
	}
}
