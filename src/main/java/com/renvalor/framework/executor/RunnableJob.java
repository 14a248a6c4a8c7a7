package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A job run on a thread of its own; a failure of its work is logged.
 */
public abstract class RunnableJob implements Runnable {
	private static final Logger s_logger = LogManager.getLogger(RunnableJob.class);

	public abstract Object doWork() throws Exception;

	@Override
	public void run() {
		try {
			doWork();
		} catch (Exception e) {
			s_logger.error("Job " + getClass().getSimpleName() + " failed: " + ExceptionUtil.getDetails(e));
		}
	}
}
