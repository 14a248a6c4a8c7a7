package com.renvalor.framework.executor;

/**
 * Thrown when an executor refuses a job (queue full, or fail-fast while the pool is unhealthy).
 */
public class JobAbortedException extends RuntimeException {

	public JobAbortedException(String message) {
		super(message);
	}
}
