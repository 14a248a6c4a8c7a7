/*
 * Fixed float percentage limits that report item messages print directly into their text.
 */
package com.renvalor.ycrash.util;

public class Threshold {
	
	public static final float DISK_PERCENTAGE = 80.0f;
	
	public static final float MEMORY_PERCENTAGE = 80.0f;
	
	public static final float CPU_PERCENTAGE = 80.0f;

	public static final float THREAD_CONSISTENT_CPU_PERCENTAGE = 10.0f;
}
