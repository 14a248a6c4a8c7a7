/*
 * Signs in a user coming from LinkedIn: it checks the posted LinkedIn id, first name, last name
 * and email. It then finds the user by LinkedIn id, or else by email, or else inserts a new BASIC
 * user, and logs them in through the inherited loginInit with a capitalised full name. An
 * email-matched user gets the LinkedIn id and the posted company name written onto its row. A
 * notification mail is sent to each fixed team recipient only when a new row was inserted. The
 * client receives true or false as plain text, and failures leave an error message in the session.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.common.servlet.SignupServlet;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSignupServletLinkedIn extends SignupServlet {

	private static final Logger s_logger = LogManager.getLogger(GCSignupServletLinkedIn.class);
	private static final String PROTECTED_RESOURCE_URL = "http://api.linkedin.com/v1/people/~/connections:(id,first-name,last-name,email-address)";
	
	@Override
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		try
		{
			request.getSession();
			
			String linkedinId = request.getParameter("linkedinId");
			String firstName = request.getParameter("firstName");
			String lastName = request.getParameter("lastName");
			String emailId = request.getParameter("emailAddress");
			String pictureURL = request.getParameter("pictureUrl");
			// companyName is not checked by isInputValid; whatever arrives is stored as the
			// enterprise on insert and on the email-matched update.
			String enterprise = request.getParameter("companyName");
			
			String errorText = isInputValid(linkedinId, firstName, lastName, emailId, request);
			if (StringUtil.isValid(errorText))
			{
				UserErrorUtil.setErrorMsgInSession("Sorry, failed to authenticate you. " + errorText, request);
				response.getWriter().print(Boolean.FALSE);
				return;
			}
			
			UserDAO dao = new UserDAO();
			// Set only on the insert branch, this flag decides below whether the team notification
			// is sent.
			boolean newUser = false;
			User user = dao.selectByLinkedinId(linkedinId);

			if (user == null)
			{
				// whether a user exists in app with email
				User userLookedByEmail = dao.selectByEmail(emailId);
				// Unlike the Google and Twitter servlets, this branch also replaces the stored
				// enterprise with the posted company name, while the user types and the Twitter
				// and Google ids keep their current values.
				if (userLookedByEmail != null)
				{
					// Update it
					dao.updateByUserId(linkedinId,
							enterprise,
							userLookedByEmail.getUserType(), 
							userLookedByEmail.getFtUserType(), 
							userLookedByEmail.getHhUserType(), 
							userLookedByEmail.getTwitterUserId(),
							userLookedByEmail.getGoogleUserId(),
							userLookedByEmail.getUserId());
					
					user = userLookedByEmail;
				} else
				{
					user = new User();
					user.setEmail(emailId);
					user.setEnterprise(enterprise);
					user.setLinkedinId(linkedinId);
					user.setUserType(UserType.BASIC);
					user.setFtUserType(UserType.BASIC);
					dao.insert(user);
					newUser = true;
		
					// select again to get the user id
					user = dao.selectByLinkedinId(linkedinId);
				}	
			}

			// Each part is capitalised separately, e.g. "ann" and "lee" give "Ann Lee".
			String name = formatName(firstName) + " " + formatName(lastName);
			loginInit(user, name, pictureURL, request);
			
			// Send email to team
			String[] toArray = {"team@company.example", "member@company.example"};
			String subject = "A New User Signed In";
			// The body uses HTML break tags for line breaks and carries only the user's email.
			String body = "Hi, <br/><br/>A new user signed in to the application. Please find user details below: <br/><br/>Email Id: " + user.getEmail();			
			if (newUser)
			{
				// The mail goes out once per recipient. An exception from any send jumps to the
				// catch, so the client gets false even though the user was already stored and
				// logged in.
				for (String to : toArray)
				{
					EmailSender.send("Support Team<team@company.example>",to , subject, body);
				}
			}
			response.getWriter().print(Boolean.TRUE);
		}catch(Exception e)
		{
			s_logger.error("Failed to Authencticate a user through Linkedin: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Sorry, failed to authenticate you. ", request);
			response.getWriter().print(Boolean.FALSE);
		}	
	}
	
	//============================================================================
	public static String formatName(String name)
	{
		try{
			// Upper-cases only the first character and leaves the rest as given, e.g. "mcDonald"
			// becomes "McDonald". Input that StringUtil rejects, including null, gives an empty
			// string, and the catch returns the input unchanged.
			if (!StringUtil.isValid(name))
			{
				return "";
			}
			
			return name.substring(0, 1).toUpperCase() + name.substring(1);	
		}catch(Exception e)
		{
			s_logger.error("Failed to format the name: " + name + ", because: " + ExceptionUtil.getDetails(e));
		}
		return name;
	}

	//============================================================================
	public static String isInputValid(String userLinkedinId, 
									   String firstName, 
									   String lastName, 
									   String emailId, 
									   HttpServletRequest request)
	{
		// Follows the same contract as the Google variant: it returns an empty string when all
		// four values are present, otherwise a list such as "First Name, Email Id, is missing".
		// The request is not read.
		StringBuilder builder = new StringBuilder();
		try{
			
			if (!StringUtil.isValid(userLinkedinId))
			{
				builder.append("Linkedin Id, ");
			}
			
			if (!StringUtil.isValid(firstName))
			{
				builder.append("First Name, ");
			}

			if (!StringUtil.isValid(lastName))
			{
				builder.append("Last Name, ");
			}
			
			if (!StringUtil.isValid(emailId))
			{
				builder.append("Email Id, ");
			}
			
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
