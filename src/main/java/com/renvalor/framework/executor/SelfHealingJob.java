package com.renvalor.framework.executor;

/**
 * Runs a job and reports how long it took to the pool's health detector.
 */
public class SelfHealingJob extends Job {

	private final Job job;
	private final SelfHealingHealthDetector healthDetector;

	public SelfHealingJob(Job job, SelfHealingHealthDetector healthDetector) {
		this.job = job;
		this.healthDetector = healthDetector;
	}

	@Override
	public Object doWork() throws Exception {
		long startTime = System.currentTimeMillis();
		try {
			return job.call();
		} finally {
			healthDetector.executed(System.currentTimeMillis() - startTime);
		}
	}
}
