/*
 * Handles a Google sign-in: it reads the Google user id, name, email and picture URL from request
 * parameters, checks that the id, name and email are present, then finds or creates the matching
 * User through UserDAO and passes it to the inherited loginInit. A user is matched first by Google
 * id, then by email, in which case the Google id is written onto that existing row; otherwise a
 * new BASIC user is inserted. The client receives the plain text true or false, and any error text
 * is stored in the session through UserErrorUtil.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.common.servlet.SignupServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSignupServletGoogle extends SignupServlet {

	private static final Logger s_logger = LogManager.getLogger(GCSignupServletGoogle.class);

	@Override
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		try
		{
			// Creates the session if none exists yet, so the later steps have one to use.
			request.getSession();
			String googleUserId = request.getParameter("googleUserId");
			String name = request.getParameter("name");
			String emailId = request.getParameter("emailAddress");
			String pictureURL = request.getParameter("pictureUrl");

			// A non-empty result lists the missing fields; the client then gets false and the
			// session holds the message.
			String errorText = isInputValid(googleUserId, name, emailId, request);
			if (StringUtil.isValid(errorText))
			{
				UserErrorUtil.setErrorMsgInSession("Sorry, failed to authenticate you. " + errorText, request);
				response.getWriter().print(Boolean.FALSE);
				return;
			}

			UserDAO dao = new UserDAO();
			User user = dao.selectByGoogleUserId(googleUserId);

			if (user == null)
			{
				// whether a user exists in app with email
				User userLookedByEmail = dao.selectByEmail(emailId);
				// The email-matched row keeps every other column at its current value, and only
				// the Google id passed here is new.
				if (userLookedByEmail != null)
				{
					// Update it
					dao.updateByUserId(userLookedByEmail.getLinkedinId(),
							userLookedByEmail.getEnterprise(),
							userLookedByEmail.getUserType(),
							userLookedByEmail.getFtUserType(),
							userLookedByEmail.getHhUserType(),
							userLookedByEmail.getTwitterUserId(),
							googleUserId,

							userLookedByEmail.getUserId());

					user = userLookedByEmail;
				} else
				{
					// New users start as BASIC for both the user type and the FT user type.
					user = new User();
					user.setEmail(emailId);
					user.setGoogleUserId(googleUserId);
					user.setUserType(UserType.BASIC);
					user.setFtUserType(UserType.BASIC);
					dao.insert(user);

					// select again to get the user id
					user = dao.selectByGoogleUserId(googleUserId);
				}
			}

			loginInit(user, name, pictureURL, request);

			response.getWriter().print(Boolean.TRUE);
		}catch(Exception e)
		{
			s_logger.error("Failed to Authencticate a user through Linkedin: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Sorry, failed to authenticate you. ", request);
			response.getWriter().print(Boolean.FALSE);
		}
	}

	//============================================================================
	public static String isInputValid(String googleUserId,
			String name,
			String emailId,
			HttpServletRequest request)
	{
		// Returns an empty string when all three values are valid; otherwise it lists each missing
		// one followed by a comma and then "is missing". For example, a missing name and email
		// give "name, Email Id, is missing". The request argument is not read.
		StringBuilder builder = new StringBuilder();
		try{

			if (!StringUtil.isValid(googleUserId))
			{
				builder.append("Google User Id, ");
			}

			if (!StringUtil.isValid(name))
			{
				builder.append("name, ");
			}

			if (!StringUtil.isValid(emailId))
			{
				builder.append("Email Id, ");
			}

			// The builder is non-empty only if some field was reported, so the suffix is never
			// added on its own.
			if (StringUtil.isValid(builder.toString()))
			{
				builder.append("is missing");
			}

		}catch(Exception e)
		{
			s_logger.error("Failed to validate the inputes " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
}
