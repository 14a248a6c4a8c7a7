package com.renvalor.diamondgc.entity;

/**
 * One "- age N: X bytes, Y total" line of a tenuring distribution.
 */
public class TenuringData {
	private int age;
	private long bytes;
	private long totalBytes;

	public TenuringData(int age, long bytes, long totalBytes) {
		this.age = age;
		this.bytes = bytes;
		this.totalBytes = totalBytes;
	}

	public int getAge() {
		return age;
	}

	public long getBytes() {
		return bytes;
	}

	public long getTotalBytes() {
		return totalBytes;
	}
}
