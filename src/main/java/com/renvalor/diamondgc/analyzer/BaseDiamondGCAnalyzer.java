/*
 * Wraps each subclass's doAnalyze in analyze, which times the call and turns any exception into a
 * logged null result.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseDiamondGCAnalyzer {
	protected static final Logger s_logger = LogManager.getLogger(BaseDiamondGCAnalyzer.class);

	/**
	 * Any exception from doAnalyze is logged and turns into a null result.
	 */
	public Object analyze(GCLog gcLog) {
		long start = System.currentTimeMillis();
		try {
			return doAnalyze(gcLog);
		} catch (Exception e) {
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
		} finally {
			// Runs in finally, so the elapsed time is logged whether doAnalyze returns or throws.
			s_logger.info(this.getClass() + " took: " + (System.currentTimeMillis() - start) + " (ms)");
		}
		// Reached only after an exception, so a null from analyze means the analysis failed.
		return null;
	}

	public abstract Object doAnalyze(GCLog gcLog);
}
