/*
 * Keeps one accept percentage for a pool, which other threads read through the volatile field.
 * Jobs feed it through executed (called by SelfHealingJob), timedOut and queueBlocked, and four
 * AtomicInteger counters gather one period's events. A daemon Timer thread calls correct every
 * correctionPeriod ms, which empties the counters and moves the percentage. Every change goes
 * through setAcceptPercentage, which clamps it between minAcceptPercentage and 100.
 */
package com.renvalor.framework.executor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches a pool. Every correctionPeriod it looks at the jobs of the period: when more than
 * timeOutPercentage of them were slow (over thresholdExecutionTime), timed out or blocked on a full
 * queue, the share of requests accepted drops by rampDownPercentage points (not below
 * minQCapacity / QCapacity); otherwise a lowered share climbs back by rampUpPercentage points.
 * Below 100% the pool is in turbulence.
 */
public class SelfHealingHealthDetector {

	private static final Logger s_logger = LogManager.getLogger(SelfHealingHealthDetector.class);
	private static final float FULL = 100f;

	private final String poolName;
	private final long thresholdExecutionTime;
	private final float rampUpPercentage;
	private final float rampDownPercentage;
	private final float timeOutPercentage;
	private final float minAcceptPercentage;
	private final AtomicInteger executedCount = new AtomicInteger();
	private final AtomicInteger slowCount = new AtomicInteger();
	private final AtomicInteger timedOutCount = new AtomicInteger();
	private final AtomicInteger blockedCount = new AtomicInteger();
	private final Timer timer;
	private volatile float acceptPercentage = FULL;

	public SelfHealingHealthDetector(String poolName, int nThreads, int minQCapacity, int QCapacity, long correctionPeriod,
			long thresholdExecutionTime, float rampUpPercentage, float rampDownPercentage, float timeOutPercentage) {
		this.poolName = poolName;
		this.thresholdExecutionTime = thresholdExecutionTime;
		this.rampUpPercentage = rampUpPercentage;
		this.rampDownPercentage = rampDownPercentage;
		this.timeOutPercentage = timeOutPercentage;
		// Floor of the accept share, in percent: minQCapacity 20 with QCapacity 100 gives 20, a
		// minimum above the capacity is capped at 100, and a QCapacity of 0 or less gives 0.
		this.minAcceptPercentage = QCapacity > 0 ? Math.min(FULL, FULL * minQCapacity / QCapacity) : 0f;
		s_logger.info("Executor-" + poolName + " health detector: threads " + nThreads + ", queue " + QCapacity
				+ ", min accept " + minAcceptPercentage + "%");
		timer = new Timer(poolName + "-health-detector", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				correct();
			}
		}, correctionPeriod, correctionPeriod);
	}

	void correct() {
		// Each counter is read and reset on its own, so an event counted between these calls lands
		// in this period or the next, never in both.
		int executed = executedCount.getAndSet(0);
		int slow = slowCount.getAndSet(0);
		int timedOut = timedOutCount.getAndSet(0);
		int blocked = blockedCount.getAndSet(0);
		// Slow jobs are already among the executed ones, so they add to the bad count but not to
		// total. For example, 8 executed with 2 slow, plus 1 timed out and 1 blocked, gives 4 bad
		// of 10, which is 40%; that lowers the share when timeOutPercentage is below 40.
		int total = executed + timedOut + blocked;
		float previous = acceptPercentage;
		if (total > 0 && (slow + timedOut + blocked) * FULL / total > timeOutPercentage) {
			setAcceptPercentage(previous - rampDownPercentage);
		} else if (isTurbulance()) {
			setAcceptPercentage(previous + rampUpPercentage);
		}
		if (acceptPercentage != previous) {
			s_logger.warn("Executor-" + poolName + " now accepts " + acceptPercentage + "% of jobs. Executed: " + executed
					+ ", slow: " + slow + ", timed out: " + timedOut + ", blocked: " + blocked);
		}
	}

	void executed(long executionTime) {
		executedCount.incrementAndGet();
		if (executionTime > thresholdExecutionTime) {
			slowCount.incrementAndGet();
		}
	}

	public void queueBlocked() {
		blockedCount.incrementAndGet();
	}

	public void timedOut() {
		timedOutCount.incrementAndGet();
	}

	public boolean isTurbulance() {
		return acceptPercentage < FULL;
	}

	public float acceptPercentage() {
		return acceptPercentage;
	}

	public void setAcceptPercentage(float acceptPercentage) {
		this.acceptPercentage = Math.max(minAcceptPercentage, Math.min(FULL, acceptPercentage));
	}

	public void destroy() {
		// Stops the timer thread, after which correct no longer runs.
		timer.cancel();
	}
}
