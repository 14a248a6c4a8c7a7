/*
 * Begins an OAuth sign-in with Twitter. The request token and the Twitter client are stored in the
 * HTTP session, so the callback request at /gc-signup-twitter can finish the exchange, and the
 * browser is redirected to Twitter. Any failure is logged, and the user is forwarded to the error
 * page with a message.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.common.servlet.SignupServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Starts the Twitter sign-up: gets a request token with /gc-signup-twitter as callback, keeps the
 * Twitter instance and the token in the session for GCSignupServletTwitter and goes to Twitter's
 * authentication page.
 */
public class GCSignupServletTwitterStart extends SignupServlet {

	private static final Logger s_logger = LogManager.getLogger(GCSignupServletTwitterStart.class);

	@Override
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Twitter twitter = new TwitterFactory().getInstance();
			// The callback URL is built from the prefix ShareURLUtil gives for this request, so
			// Twitter returns the user to that prefix.
			RequestToken requestToken = twitter.getOAuthRequestToken(ShareURLUtil.urlPrefix(request, Boolean.FALSE) + "/gc-signup-twitter");
			// Both attributes are stored before the redirect, because the callback request reads
			// them from the same session.
			request.getSession().setAttribute("twitter", twitter);
			request.getSession().setAttribute("requestToken", requestToken);
			response.sendRedirect(requestToken.getAuthenticationURL());
		} catch (Exception e)
		{
			s_logger.error("Failed to start Twitter sign-up: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Sorry! Authentication failed. Please try again later.", request);
			request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
		}
	}
}
