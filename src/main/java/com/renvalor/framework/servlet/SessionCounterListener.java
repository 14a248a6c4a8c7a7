/*
 * Counts live HTTP sessions through the container's create and destroy callbacks, guarding the
 * shared static count with the class lock. On destruction it first notifies ConcurrentLicense, so
 * if that call throws, the count is not decremented and only the error is logged.
 */
package com.renvalor.framework.servlet;

import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.Logger;

public class SessionCounterListener implements HttpSessionListener
{
	private static final Logger s_logger = LCFilter.initLogger();
	private static int activeSessions = 0;

	public void sessionCreated(HttpSessionEvent sessionEvent)
	{
		synchronized (SessionCounterListener.class)
		{
			activeSessions++;
		}
	}

	public void sessionDestroyed(HttpSessionEvent sessionEvent)
	{
		try
		{
			ConcurrentLicense.sessionDestroyed(sessionEvent.getSession());
			int count;
			synchronized (SessionCounterListener.class)
			{
				count = --activeSessions;
			}
			s_logger.info("Session destroyed. Active session count: " + count);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to handle activeSessions: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public int activeSessions()
	{
		synchronized (SessionCounterListener.class)
		{
			return activeSessions;
		}
	}
}
