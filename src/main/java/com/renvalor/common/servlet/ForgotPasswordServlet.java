/*
 * Handles a forgot-password request. It looks up the account for the emailid parameter, creates a
 * reset key, and emails the user a link to the application's reset page that carries the encoded
 * user id and that key. doGet and doPost both delegate to doProcess, which writes a plain-text
 * answer to the response: true on success, otherwise a message.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.ResetPasswordKeyDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailSender;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgotPasswordServlet extends HttpServlet
{
    private static final Logger s_logger = LogManager.getLogger(ForgotPasswordServlet.class);


	/**
	 * doProcess catches its own exceptions, so this catch only sees failures that escape it, such
	 * as getWriter throwing inside its error path.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		}catch(Exception e) {
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		try {
			doProcess(request, response);
		}catch(Exception e) {
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException{
		try {
			String email = request.getParameter("emailid");
			// A missing or invalid email is reported through the outer catch, which prints this
			// message to the client.
			if(StringUtil.isValid(email) == false) {
				throw new IllegalArgumentException("Please enter email id.");
			}
			
			try {
				//
				// Determine if user exists
				//
				UserDAO userDAO = new UserDAO();
				User user = userDAO.selectByEmail(email);
				
				if(user == null) {
					response.getWriter().print("Sorry! Your account doesn't exist.");
				}else {
					
					App app = App.getApp(request);
					
					//
					// Send email the reset password
					//
					String id = CodecUtil.base64Encode(Integer.toString(user.getUserId()));
					String host = ShareURLUtil.urlPrefix(request);
					String appName = app.toString();
					// insertResetKey runs while the URL is built, so a key is stored for every
					// known user, including test runs where no mail is sent; the id parameter is
					// the Base64 form of the decimal user id.
					String resetURL = host + app.resetPasswordPage() + "?id=" + id + "&key=" + new ResetPasswordKeyDAO().insertResetKey(user.getUserId(), appName);
					// In a test context the email is skipped, but the response still reports true.
					if(TContext.isTest() == false) {
						String subject = "Reset your " + appName + " password";
						String userName = user.getName() != null ? user.getName() : "Friend";
						String body = "Hello " + userName + ",<br/><br/>Someone recently requested a password change for your " + appName + " account. If this was you, you can set a <a href="+ resetURL +">new password here</a>.<br/><br/>" + EmailSender.buildEmailSignature("Support Team") ;
				    	EmailSender.send("Support Team<team@vendor.example>", email, subject, body, null, null);
					}

					response.getWriter().print(Boolean.TRUE);
				}
			}catch(Exception e) {
				s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
				// Replacing the exception keeps internal details out of the response: the outer
				// catch prints only this generic text to the client.
				throw new IllegalArgumentException("Failed to process the request. Please reach to team@vendor.example");
			}
		}catch(Exception e) {
			response.getWriter().print(e.getMessage());
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}
}
