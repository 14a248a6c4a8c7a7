/*
 * Lets a request continue down the filter chain only when it already has a session; it never
 * creates one. Requests without a session are forwarded to /error.jsp with a message set through
 * UserErrorUtil: a sign-in prompt for the billing page and a session-expired notice for every
 * other path. The chain call sits in finally and depends only on isContinue, so an exception after
 * a session is found still lets the request through.
 */
package com.renvalor.framework.servlet;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionValidationFilter implements Filter
{
	private static final Logger logger = initLogger();

	/**
	 * If the logger cannot be created, LCFilter.validateUploadDirSet is called and the logger
	 * field stays null.
	 */
	public static Logger initLogger()
	{
		try
		{
			return LogManager.getLogger(SessionValidationFilter.class);
		}
		catch (Throwable e)
		{
			LCFilter.validateUploadDirSet();
			return null;
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException
	{
		boolean isContinue = FALSE;
		try
		{
			HttpSession session = ((HttpServletRequest) request).getSession(false);
			if (session != null)
			{
				isContinue = TRUE;
			}
			else
			{
				String path = ((HttpServletRequest) request).getServletPath();
				// contains matches anywhere in the servlet path, so any path holding
				// gc-billing.jsp gets the sign-in prompt.
				if (path.contains("gc-billing.jsp"))
				{
					String errMessage = "Please sign in to the application to see billing history. Please <a href='gc-signin-modal.jsp' type='button' class='hover-details' data-toggle='modal' data-target='#gc_signin_modal'><u>click here</u></a> to sign in.";
					UserErrorUtil.setErrorMsgInRequest(errMessage, (HttpServletRequest) request);
					request.getRequestDispatcher("/error.jsp").forward(request, response);
				}
				else
				{
					logger.error(BusinessOppurtunity.SESSION_DURATION_LIMITED.logMessage());
					UserErrorUtil.setErrorMsgInRequest(
							"Your session has expired. If you would like to view the report, please upload your file once again!", (HttpServletRequest) request);
					request.getRequestDispatcher("/error.jsp").forward(request, response);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Failed in session Validator" + ExceptionUtil.getDetails(e));
		}
		finally
		{
			if (isContinue)
			{
				filterChain.doFilter(request, response);
			}
		}
	}

	/**
	 * Rebuilds the full URL with its query string, e.g. .../report.jsp with a=1 gives
	 * .../report.jsp?a=1; returns an empty string on failure.
	 */
	public String getRequestURL(ServletRequest request)
	{
		try
		{
			StringBuffer url = ((HttpServletRequest) request).getRequestURL();
			String queryString = ((HttpServletRequest) request).getQueryString();
			if (queryString != null)
			{
				url = url.append('?').append(queryString);
			}

			return url.toString();
		}
		catch (Exception e)
		{
			logger.info("Failed to retrieve the URL: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public void destroy()
	{
	}

	public void init(FilterConfig filterConfig) throws ServletException
	{
	}
}
