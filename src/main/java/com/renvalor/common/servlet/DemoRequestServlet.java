/*
 * Handles a demo-request form post. doPost reads the name, email, company, comments and captcha,
 * then stops at the first failed check (missing fields, email format, comment length, captcha)
 * with a plain message in the response. A request that passes goes to sendDemoRequest, which finds
 * or creates the user by email, records a DEMO touch for the current product and emails sales. The
 * reply depends on the email domain: addresses whose domain does not contain gmail, yahoo or
 * hotmail get a message that the team will schedule a demo, and the rest get a video link.
 * Outgoing email is skipped when TContext reports test mode.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.dao.UserTouchDAO;
import com.renvalor.common.entity.TouchType;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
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

public class DemoRequestServlet extends HttpServlet {
	public static final Logger s_logger = LogManager.getLogger(DemoRequestServlet.class);
	
	public static String CAPTCHA = "captcha";
	public static final String PARAM_COMMENT = "comments";
	/**
	 * Free-mail markers that isSeriousCustomer looks for as substrings of the email domain.
	 */
	public static final String GMAIL = "gmail";
	public static final String YAHOO = "yahoo"; 
	public static final String HOTMAIL = "hotmail";
	
	/**
	 * Defaults to true; the boolean constructor can turn off only the server-side verification in
	 * doPost, not the missing-captcha check in isInputValid.
	 */
	private boolean isCaptchaRequired = true;
	public static final String SALES_EMAIL = "Vendor Team<sales@vendor.example>";
	public static final String SUPPORT_WILL_REACH_MSG = "<p>Thanks! Our team member will contact you shortly to schedule a demo.</p>"+
			"<p>If you have any questions, please write to <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a></p>";
	public static final String ON_SPOT_DEMO_MSG = "<p>Thanks! To see the demo <a href=\"https://www.youtube.com/watch?v=fgN106TM9Y4\" target=\"_blank\">click here</a>.</p>"+
			"<p>If you have any any questions, please write to <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a></p>";
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public DemoRequestServlet() {
		super();
	}
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public DemoRequestServlet(boolean isCaptchaRequired) {
		super();
		this.isCaptchaRequired = isCaptchaRequired;
	}

	/**
	 * Only POST is handled. Each failed check writes its own message and returns, so later checks
	 * and the database work are not reached.
	 */
	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException {
		try {
			String name = request.getParameter("name");
			String email = request.getParameter("emailId");
			String enterprise = request.getParameter("companyName");
			String comments = request.getParameter(PARAM_COMMENT);
			String gRecaptchaResponse = request.getParameter(CAPTCHA);
			
			if (!isInputValid(name, email, enterprise, gRecaptchaResponse, request, response)) {
				return;
			}
			
			// The format check runs after isInputValid, so a blank email is reported as missing
			// rather than invalid.
			if (!SignupServletInternal.validateEmail(email)) {
				response.getWriter().print("Email is not valid");
				return;
			}
			
			// More than 1000 characters is rejected before any captcha call; 1000 passes and 1001
			// fails.
			if(comments.length() > 1000) {
				response.getWriter().print("You have reached the maximum number of characters");
				return;
			}
			
			if (isCaptchaRequired) {
				// Server-side captcha verification comes last, after the local checks have passed.
				boolean captchaCertified = CaptchaVerifier.verify(gRecaptchaResponse, request);
				if (!captchaCertified) {
					response.getWriter().print("Sorry Captcha verification failed");
					return;
				}
			}
			
			sendDemoRequest(name, email, enterprise, comments, request, response);

		} catch (Exception e) {
			s_logger.error("Failed to send demo request: " + ExceptionUtil.getDetails(e));
			response.getWriter().print("Failed to process the request. Please reach to team@vendor.example");
		}
	}
	
	/**
	 * sendDemoRequest: It records the demo request and notifies sales by email:
	 *   A - A serious customer, whose email is <i>not</i> from a free email provider, is told a team member will schedule a demo.
	 *   B - Other respondents are shown a video demo link on screen.
	 * @param name
	 * @param email
	 * @param enterprise
	 * @param comments
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public static void sendDemoRequest(String name, String email, String enterprise, String comments, HttpServletRequest request, HttpServletResponse response)throws IOException {
		try {
			//Get FT or GC
			UserDAO userDAO = new UserDAO();
			UserTouchDAO userTouchDAO = new UserTouchDAO();
			// App.getApp picks the product from the request; its text is stored on the touch
			// record and shown in the sales email.
			App product = App.getApp(request);
			User user = userDAO.selectByEmail(email);
			//Add user in db if not already present
			if (user == null) {
				// New contacts are stored as BASIC on all three user-type fields.
				User addUser = new User();
				addUser.setName(name);
				addUser.setEmail(email);
				addUser.setEnterprise(enterprise);
				addUser.setUserType(UserType.BASIC);
				addUser.setFtUserType(UserType.BASIC);
				addUser.setHhUserType(UserType.BASIC);
				userDAO.insert(addUser);
				// Re-reading by email gives the stored user with its database id, which the touch
				// insert needs.
				user = userDAO.selectByEmail(email);
			}
			// The touch is recorded before any email is sent, so a later email failure still
			// leaves the demo request in the database.
			userTouchDAO.insert(user.getUserId(), product.toString(), TouchType.DEMO.toString(), comments);
			
			//Prepare email content
			String body = "Hi,<br/><br/> Product - "+ product.toString()+"<br/>Customer Name - "+name+"<br/>Email - "+email+"<br/>Company Name - "+enterprise+"<br/>Comments - "+comments+
							"<br/><br/><br/>"+EmailSender.buildEmailSignature("Vendor Team");
			response.setContentType("text/html");
			
			// The domain is everything after the first '@', so an address at example.org gives
			// example.org; without an '@', indexOf returns -1 and the whole address is used.
			String domain = email.substring(email.indexOf('@') + 1);
			if (isSeriousCustomer(domain)) {
				//Send call request email
				if(!TContext.isTest()) {
					String subject = "Demo Request: Schedule call with Customer!";
					EmailSender.send("Vendor Team<team@vendor.example>", SALES_EMAIL, subject, body, null, null);
				}
				//Tell the customer the team will reach out
				response.getWriter().print(SUPPORT_WILL_REACH_MSG);
			} else {
				//Notify sales, no action required
				if(!TContext.isTest()) {
					String subject = "Demo Request: No action required! Demo link sent!";
					EmailSender.send("Vendor Team<team@vendor.example>", SALES_EMAIL, subject, body, null, null);
				}
				//Show video demo link on screen
				response.getWriter().print(ON_SPOT_DEMO_MSG);
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to send a demo request: " + ExceptionUtil.getDetails(e));
			// Failures here are written to the response and not rethrown, so the catch in doPost
			// does not run for them.
			response.getWriter().print("Failed to process the request. Please reach to team@vendor.example");
			return;
		}
	}
	
	//Checks whether all the inputs of name, email, enterprise, captcha is provided by user
	public static boolean isInputValid(String name, String email, String enterprise, String gRecaptchaResponse, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Blank fields are collected into a comma list; with name and captcha missing, the reply
		// is "Name, Captcha is missing".
		StringBuilder builder = new StringBuilder();
		if (!StringUtil.isValid(name)) 
			builder.append("Name" + ", ");
		
		if (!StringUtil.isValid(email))
			builder.append("Email" + ", ");
		
		if (!StringUtil.isValid(enterprise)) 
			builder.append("Enterprise" + ", ");
		
		//Captcha is not required in test mode
		if (!TContext.isTest()) {			
			if (!StringUtil.isValid(gRecaptchaResponse)) 
				builder.append("Captcha" + ", ");
		}
		
		String errText = builder.toString();
		if (StringUtil.isValid(errText)) {
			// Removes the trailing ", " left by the last appended field name.
			errText = errText.substring(0, errText.length() - 2);
			response.getWriter().print(errText + " " + "is missing");
			return false;
		}
		return true;
	}
	
	//To check for a serious/generic customer
	public static boolean isSeriousCustomer(String domain) {
		// A blank domain, as from an address ending in '@', is not treated as serious.
		if (!StringUtil.isValid(domain)) {
			return false;
		}else {
			// The match is a case-sensitive substring test, so any domain containing one of the
			// three words, such as yahoo.co.uk, counts as free mail.
			if (!domain.contains(GMAIL) && !domain.contains(YAHOO) && !domain.contains(HOTMAIL)) {
				return true;
			}else {
				return false;
			}
		}
	}
}
