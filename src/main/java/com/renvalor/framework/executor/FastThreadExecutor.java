package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A bounded thread pool that runs a batch of jobs and waits for all of them within one time limit.
 * Jobs still running at the limit are cancelled and give a null result.
 */
public class FastThreadExecutor {

	private static final Logger s_logger = LogManager.getLogger(FastThreadExecutor.class);

	private static final long KEEP_ALIVE_MS = 60000L;

	private final String poolName;
	private final ThreadPoolExecutor executor;

	public FastThreadExecutor(String poolName, int corePoolSize, int maxPoolSize, int queueCapacity) {
		this(poolName, corePoolSize, maxPoolSize, queueCapacity, new ReUsableNamedThreadFactory(poolName, maxPoolSize));
	}

	public FastThreadExecutor(String poolName, int nThreads, int queueCapacity, ReUsableNamedThreadFactory threadFactory) {
		this(poolName, nThreads, nThreads, queueCapacity, threadFactory);
	}

	private FastThreadExecutor(String poolName, int corePoolSize, int maxPoolSize, int queueCapacity, ThreadFactory threadFactory) {
		this.poolName = poolName;
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, KEEP_ALIVE_MS, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(queueCapacity), threadFactory, getRejectionHandler(poolName, queueCapacity));
	}

	/**
	 * Runs the jobs and waits for them without a time limit.
	 */
	public List<JobResult> executeJobs(List<? extends Job> jobs) {
		return executeJobs(jobs, Long.MAX_VALUE);
	}

	/**
	 * Runs the jobs and waits at most timeout ms for all of them together. Results come back in the
	 * order of the jobs. A refused job (JobAbortedException) cancels the ones already handed over and
	 * is thrown to the caller.
	 */
	public List<JobResult> executeJobs(List<? extends Job> jobs, long timeout) {
		List<TimerFutureTask> tasks = new ArrayList<>(jobs.size());
		try {
			for (Job job : jobs) {
				TimerFutureTask task = new TimerFutureTask(createWrapper(job));
				dropJobToExecutor(task);
				tasks.add(task);
			}
		} catch (RuntimeException e) {
			for (TimerFutureTask task : tasks) {
				task.cancel(true);
			}
			throw e;
		}

		long startTime = System.currentTimeMillis();
		List<JobResult> results = new ArrayList<>(tasks.size());
		for (TimerFutureTask task : tasks) {
			Object result = null;
			try {
				long remaining = timeout - (System.currentTimeMillis() - startTime);
				result = task.get(Math.max(remaining, 0L), TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				task.cancel(true);
				handleTimeOutException(new TimeoutException("Job " + task.getJob().getClass().getSimpleName()
						+ " in Executor-" + poolName + " did not complete within " + timeout + " ms"));
			} catch (ExecutionException e) {
				s_logger.error("Job failed in Executor-" + poolName + ": " + ExceptionUtil.getDetails(e.getCause()));
			} catch (InterruptedException e) {
				task.cancel(true);
				Thread.currentThread().interrupt();
				s_logger.error("Interrupted while waiting for Executor-" + poolName + ": " + ExceptionUtil.getDetails(e));
			}
			results.add(new JobResult(result));
		}
		return results;
	}

	public void shutdown() {
		executor.shutdown();
	}

	public Job createWrapper(Job job) {
		return job;
	}

	protected RejectedExecutionHandler getRejectionHandler(String poolName, int queueCapacity) {
		return (r, tpe) -> {
			throw new JobAbortedException("Executor-" + poolName + " blocked. QueueCapacity-" + queueCapacity);
		};
	}

	protected void handleTimeOutException(TimeoutException exception) {
		s_logger.error("Job Timed Out. Message: " + exception.getMessage());
	}

	protected void dropJobToExecutor(TimerFutureTask futureTask) {
		executor.execute(futureTask);
	}

	@Override
	protected void finalize() throws Throwable {
		executor.shutdown();
		super.finalize();
	}
}
