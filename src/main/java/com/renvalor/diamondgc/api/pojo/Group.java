/*
 * One bucket of the GC duration summary: a start bound and an end bound kept as text, and the
 * number of GCs counted for that bucket.
 */
package com.renvalor.diamondgc.api.pojo;

public class Group {
	private String start;
	private String end;
	private long numberOfGCs;

	public Group(String start, String end, long numberOfGCs) {
		this.start = start;
		this.end = end;
		this.numberOfGCs = numberOfGCs;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public long getNumberOfGCs() {
		return numberOfGCs;
	}
}
