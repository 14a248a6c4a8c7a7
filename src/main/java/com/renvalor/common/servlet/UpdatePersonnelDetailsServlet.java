/*
 * Updates the signed-in user's name, email, password, company and phone from a form post, then
 * forwards to the app's confirmation page unless TContext reports a test run. Missing fields and
 * the outcome are reported through the request attributes RS_STATUS and message rather than by
 * throwing. Before the update, the user is reloaded from the database using the id of the
 * session's user object. A password equal to the stored value is passed through unchanged; any
 * other value is encoded the same way as at sign-up.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdatePersonnelDetailsServlet extends HttpServlet
{
	private static final Logger s_logger = LogManager.getLogger(UpdatePersonnelDetailsServlet.class);
	public static final String SUCCESS_MSG = "Congratulations! Personnel details are saved.";
	public static final String FAILED_MSG = "Sorry! failed to update your details. Please try again";
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		HttpSession session = request.getSession();
		try
		{
			String userName = request.getParameter("name");
			String email = request.getParameter("emailId");
			String password = request.getParameter("password");
			String company = request.getParameter("companyName");
			String phoneNumber = request.getParameter("phoneNum");
			
			// Returning here still runs the finally block, so the page is forwarded with the
			// missing-field message already set by isInputValid.
			if(!isInputValid(userName, email, password, company, request))
				return;
			
			// getUserFromSession returns null on any failure; user.getPassword() below then
			// throws, and the catch turns that into FAILED_MSG.
			User user = getUserFromSession(request);
			
			// An unchanged form value is the stored hash, so it is kept as is
			String base64Pwd = null;
			if(user.getPassword().equals(password))
			{
				base64Pwd = password;
			}
			else
			{
				String md5Pwd = CodecUtil.md5Hex(password);
				base64Pwd = CodecUtil.base64Encode(md5Pwd);
			}
			
			UserDAO dao = new UserDAO();
			int updateCount = dao.updatePersonnelDetails(userName, email, base64Pwd, phoneNumber, company, user.getUserId());
			
			// Any non-zero count returned by the DAO is treated as success.
			if(updateCount != 0)
			{
				request.setAttribute("RS_STATUS", Boolean.TRUE);
				request.setAttribute("message", SUCCESS_MSG);
			}
			else
			{
				request.setAttribute("RS_STATUS", Boolean.FALSE);
				request.setAttribute("message", FAILED_MSG);
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to update personnel details: "+ExceptionUtil.getDetails(e));
			// Only the message is set on this path; RS_STATUS is not.
			request.setAttribute("message", FAILED_MSG);
		}
		finally
		{
			// The finally block runs after every path, including the early return and the catch,
			// so outside tests a forward always happens.
			if(!TContext.isTest())
			{
				String confirmationURL = App.getApp(request).personnelDetailsConfirmationPage();
				request.getRequestDispatcher(confirmationURL).forward(request, response);
			}
		}
	}
	
	/**
	 * Unlike the sign-up check, this returns false instead of throwing, after setting RS_STATUS to
	 * false and a message such as 'Email Id, Company Name is missing'; the phone number is not
	 * checked.
	 */
	public static boolean isInputValid(String name, String emailId, String password, String companyName, HttpServletRequest request)
	{
		StringBuilder builder = new StringBuilder();
		if(!StringUtil.isValid(name))
		{
			builder.append("Name, ");
		}
		
		if(!StringUtil.isValid(emailId))
		{
			builder.append("Email Id, ");
		}
		
		if(!StringUtil.isValid(password))
		{
			builder.append("Password, ");
		}
		
		if(!StringUtil.isValid(companyName))
		{
			builder.append("Company Name, ");
		}
				
		String errText = builder.toString();
		if(StringUtil.isValid(errText))
		{
			errText = errText.substring(0, errText.length() - 2);
			request.setAttribute("RS_STATUS", Boolean.FALSE);
			request.setAttribute("message", errText+" "+"is missing");
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Uses the session's user only for its id and returns a fresh row from UserDAO, so the
	 * password compared in doPost is the stored one; a missing session user causes an exception
	 * that is logged and turned into null.
	 */
	public static User getUserFromSession(HttpServletRequest request)
	{
		try
		{
			HttpSession session = request.getSession();
			User user = (User)session.getAttribute("user");
		
			user = new UserDAO().select(user.getUserId());
			
			return user;
		}
		catch(Exception e)
		{
			s_logger.error("Failed to retrive user: "+ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
