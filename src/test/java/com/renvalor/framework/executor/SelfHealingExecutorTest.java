/*
 * Drives SelfHealingExecutor through batches of sleeping jobs and checks four behaviours. Results
 * keep the submitted order whatever order the jobs finish in. A job past the batch timeout yields
 * a null result and later lowers the accepted share. A share of zero, or a batch more than the
 * executor takes, makes executeJobs throw JobAbortedException. Each test builds its own executor
 * and shuts it down in finally, so no worker threads outlive the test.
 */
package com.renvalor.framework.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelfHealingExecutorTest {

	/**
	 * Builds a Job that sleeps sleepMs and then returns result, so the sleep times alone decide
	 * the order in which jobs finish.
	 */
	static Job job(Object result, long sleepMs) {
		return new Job() {
			@Override
			public Object doWork() throws Exception {
				Thread.sleep(sleepMs);
				return result;
			}
		};
	}

	@Test
	void resultsComeBackInJobOrder() {
		SelfHealingExecutor executor = new SelfHealingExecutor("test-order", 3, 10, 0);
		try {
			// Job a sleeps longest and b not at all, so they finish as b, c, a; the assertion
			// checks that the list still follows submission order a, b, c.
			List<JobResult> results = executor.executeJobs(Arrays.asList(job("a", 50), job("b", 0), job("c", 10)), 5000);
			List<Object> values = new ArrayList<>();
			results.forEach(r -> values.add(r.getResult()));
			assertEquals(Arrays.asList("a", "b", "c"), values);
		} finally {
			executor.shutdown();
		}
	}

	@Test
	void jobOverTimeoutGivesNullAndThrottlesThePool() throws Exception {
		// correction every 100 ms, a job is slow after 1 s
		SelfHealingExecutor executor = new SelfHealingExecutor("test-timeout", 2, 10, 0, 100L, 1000L);
		try {
			long start = System.currentTimeMillis();
			// The batch timeout is 300 ms and the slow job sleeps 10 s, so the batch must return
			// with the slow slot empty well before 3 s.
			List<JobResult> results = executor.executeJobs(Arrays.asList(job("fast", 0), job("slow", 10000)), 300);
			assertTrue(System.currentTimeMillis() - start < 3000, "executeJobs must not wait for the slow job");
			assertEquals("fast", results.get(0).getResult());
			assertNull(results.get(1).getResult());

			// 1 of 2 jobs timed out (> 5%): the next correction lowers the accepted share
			long deadline = System.currentTimeMillis() + 2000;
			// Polls for up to 2 s, since per the comment above the lowering comes with a later
			// correction tick rather than when executeJobs returns.
			while (executor.getAcceptPercentage() == 100f && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertTrue(executor.getAcceptPercentage() < 100f);
		} finally {
			executor.shutdown();
		}
	}

	@Test
	void failsFastWhenNothingIsAccepted() {
		SelfHealingExecutor executor = new SelfHealingExecutor("test-failfast", 1, 10, 0);
		try {
			// With the accepted share forced to 0, even one instant job is refused, so the test
			// expects a throw rather than a result.
			executor.setAcceptPercentage(0f);
			assertThrows(JobAbortedException.class, () -> executor.executeJobs(Arrays.asList(job("x", 0)), 1000));
		} finally {
			executor.shutdown();
		}
	}

	@Test
	void fullQueueAbortsTheBatch() {
		// Three 500 ms jobs submitted together are expected to abort the batch, given this
		// executor's arguments of 1 and 1.
		SelfHealingExecutor executor = new SelfHealingExecutor("test-full", 1, 1, 0);
		try {
			assertThrows(JobAbortedException.class,
					() -> executor.executeJobs(Arrays.asList(job(1, 500), job(2, 500), job(3, 500)), 5000));
		} finally {
			executor.shutdown();
		}
	}
}
