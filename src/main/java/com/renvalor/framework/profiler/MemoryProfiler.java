/*
 * Reads the Runtime heap figures once and logs them in MB under the given label.
 */
package com.renvalor.framework.profiler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs this JVM's heap use at a named point of a job.
 */
public class MemoryProfiler {

	private static final Logger s_logger = LogManager.getLogger(MemoryProfiler.class);
	private static final long MB = 1024L * 1024L;

	public static void printMemoryUsage(String label) {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Integer division rounds down, so 1.9 MB logs as 1 MB. Used is total minus free, and max
		// is the ceiling the heap may grow to.
		s_logger.info(label + " - Used: " + (total - free) / MB + " MB, Free: " + free / MB + " MB, Total: " + total / MB
				+ " MB, Max: " + runtime.maxMemory() / MB + " MB");
	}
}
