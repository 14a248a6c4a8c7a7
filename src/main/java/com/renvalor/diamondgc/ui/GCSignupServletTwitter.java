/*
 * Completes a Twitter OAuth sign-in. It takes the twitter4j Twitter object and request token from
 * the session attributes "twitter" and "requestToken", exchanges them with the oauth_verifier for
 * an access token, and reads the user's id, email, name and profile image. In test mode these
 * values come from TContext instead. The user is then found by Twitter id, else by email (gaining
 * the Twitter id), else inserted as BASIC, and passed to loginInit. Afterwards it clears both
 * session attributes and redirects to the subscription page or the dashboard; any failure forwards
 * to the error page with a session message.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.common.servlet.SignupServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSignupServletTwitter extends SignupServlet {

	private static final Logger s_logger = LogManager.getLogger(GCSignupServletTwitter.class);

	@Override
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			request.getSession(true);
			UserDAO dao = new UserDAO();

			// A missing type parameter becomes an empty string, so the later equals check cannot
			// throw and the dashboard redirect is chosen.
			String param = request.getParameter("type") != null ? request.getParameter("type") : "";

			String twitterUserId = null;
			String twitterEmail = null;
			String twitterProfileImage = null;
			String twitterUserName = null;

			// Outside test mode both attributes must be present; a null twitter makes
			// getOAuthAccessToken throw, and the catch forwards to the error page.
			twitter4j.Twitter twitter = (twitter4j.Twitter) request.getSession().getAttribute("twitter");
			twitter4j.auth.RequestToken requestToken = (twitter4j.auth.RequestToken) request.getSession().getAttribute("requestToken");

			if (!TContext.isTest())
			{
				String verifier = request.getParameter("oauth_verifier");
				twitter4j.auth.AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
				twitter4j.User twitterUserObject = twitter.verifyCredentials();

				// The numeric id from the access token is kept as a string, the same form used for
				// selectByTwitterUserId and setTwitterUserId.
				twitterUserId = String.valueOf(accessToken.getUserId());
				twitterEmail = twitterUserObject.getEmail();
				twitterProfileImage = twitterUserObject.getOriginalProfileImageURL();
				twitterUserName = twitterUserObject.getName();

				s_logger.info("---------------------------------------------------");
				// log only the user id, never the token or its secret
				s_logger.info("accessToken userId: " + accessToken.getUserId());
				s_logger.info("twitterUserObject: " + twitterUserObject);
				s_logger.info("---------------------------------------------------");
			} else
			{
				// String.valueOf turns a missing test id into the text "null" instead of a null
				// value.
				twitterUserId = String.valueOf(TContext.getTContext().get("twitterId"));
				twitterEmail = (String) TContext.getTContext().get("twitterEmail");
				twitterProfileImage = (String) TContext.getTContext().get("twitterProfileImage");
				twitterUserName = (String) TContext.getTContext().get("twitterUserName");
			}

			// User signing up user. Check if he is already in DB
			// Check user id
			User userLookedByTwitterId = dao.selectByTwitterUserId(twitterUserId);
			if (userLookedByTwitterId == null)
			{
				// whether a user exists in app with email
				User userLookedByEmailId = dao.selectByEmail(twitterEmail);
				// The email lookup lets a user who first signed in another way keep one account;
				// only the Twitter id column gets the new value.
				if (userLookedByEmailId != null)
				{
					// Update it
					dao.updateByUserId(userLookedByEmailId.getLinkedinId(),
							userLookedByEmailId.getEnterprise(),
							userLookedByEmailId.getUserType(),
							userLookedByEmailId.getFtUserType(),
							userLookedByEmailId.getHhUserType(),
							twitterUserId,
							userLookedByEmailId.getGoogleUserId(),
							userLookedByEmailId.getUserId());
					
					userLookedByTwitterId = userLookedByEmailId;
				} else
				{
					userLookedByTwitterId = new User();
					userLookedByTwitterId.setEmail(twitterEmail);
					userLookedByTwitterId.setTwitterUserId(twitterUserId);
					userLookedByTwitterId.setUserType(UserType.BASIC);
					userLookedByTwitterId.setFtUserType(UserType.BASIC);
					dao.insert(userLookedByTwitterId);

					// select again to get the user id
					userLookedByTwitterId = dao.selectByTwitterUserId(twitterUserId);			
				}	
			}

			// Uses the LinkedIn servlet's capitalisation, so a null name becomes an empty string.
			twitterUserName = GCSignupServletLinkedIn.formatName(twitterUserName);
			loginInit(userLookedByTwitterId, twitterUserName, twitterProfileImage, request);

			// These attributes are removed only after a successful login, so a failure leaves them
			// in the session.
			request.getSession().removeAttribute("requestToken");
			request.getSession().removeAttribute("twitter");

			if (param.equals("subscription"))
			{
				response.sendRedirect("./gc-subscription.jsp");
			} else
			{
				response.sendRedirect("./gc-dashboard-web.jsp");
			}
		} catch (Exception e)
		{
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Sorry! Authentication failed. Please try again later.", request);
			request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
		}
	}
}
