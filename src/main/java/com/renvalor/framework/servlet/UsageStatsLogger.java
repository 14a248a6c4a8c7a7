/*
 * Writes fixed usage messages at info level to a logger named for this class; the file events put
 * the given path in front, and logAuthenticatedUser logs a fixed text.
 */
package com.renvalor.framework.servlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UsageStatsLogger
{
	public static final Logger s_logger = LogManager.getLogger(UsageStatsLogger.class);

	public static void loginFailed()
	{
		s_logger.info("User's login attempt failed");
	}

	public static void logAuthenticatedUser(String emailID)
	{
		s_logger.info("signed in");
	}

	public static void logFileUpload(String filePath)
	{
		s_logger.info(filePath + " file upload completed");
	}

	public static void logFileProcessingFailed(String filePath)
	{
		s_logger.info(filePath + " failed to process the file");
	}
}
