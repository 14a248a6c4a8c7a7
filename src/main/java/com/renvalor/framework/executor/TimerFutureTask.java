package com.renvalor.framework.executor;

import java.util.concurrent.FutureTask;

/**
 * The task handed to the pool for one job.
 */
public class TimerFutureTask extends FutureTask<Object> {

	private final Job job;

	public TimerFutureTask(Job job) {
		super(job);
		this.job = job;
	}

	public Job getJob() {
		return job;
	}
}
