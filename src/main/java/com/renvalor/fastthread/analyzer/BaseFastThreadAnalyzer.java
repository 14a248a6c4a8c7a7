/*
 * Runs a subclass's doAnalyze inside a wrapper that logs any exception and returns null instead of
 * throwing. The elapsed milliseconds are logged in finally, so timing is recorded on success and
 * failure alike.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseFastThreadAnalyzer implements FastThreadAnalyzer
{
	protected static final Logger s_logger = LogManager.getLogger(BaseFastThreadAnalyzer.class);
	public Object analyze(ThreadDump threadDump)
	{
		long start = System.currentTimeMillis();
		try
		{
			return doAnalyze(threadDump);
		}
		catch(Exception e)
		{
			s_logger.error("Failed to analyze: "  + ExceptionUtil.getDetails(e));
		}
		finally
		{
			s_logger.info(this.getClass() + " took: " + (System.currentTimeMillis() - start) + " (ms)");	
		}
		return null;
	}
	public abstract Object doAnalyze(ThreadDump threadDump);
}
