package com.renvalor.framework.executor;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A unit of work run by FastThreadExecutor; call() runs it on the calling thread.
 */
public abstract class Job implements Callable<Object> {

	protected static final Logger s_logger = LogManager.getLogger(Job.class);

	public abstract Object doWork() throws Exception;

	@Override
	public Object call() throws Exception {
		return doWork();
	}
}
