package com.renvalor.framework.executor;

/**
 * What one job gave back: its result, or null when it failed, timed out or returned nothing.
 */
public class JobResult {

	private final Object result;

	public JobResult(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}
}
