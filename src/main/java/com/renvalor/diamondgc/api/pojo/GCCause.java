/*
 * Pairs a GC cause name with the count of GC events attributed to it in the API answer.
 */
package com.renvalor.diamondgc.api.pojo;

public class GCCause {
	private String cause;
	private long count;

	public GCCause(String cause, long count) {
		this.cause = cause;
		this.count = count;
	}

	public String getCause() {
		return cause;
	}

	public long getCount() {
		return count;
	}
}
