/*
 * Handles creating, updating, deleting and status changes of notification rules sent as request
 * parameters, and replies in plain text. doProcess rejects the request silently unless an
 * operation is given and SecurityUtil.isCSRFRequest accepts the yc-csrf-token parameter.
 * isSecureParams then screens host, app and emails, and the code dispatches on OperationType to
 * NotificationLSDAO. Create and update build the address list with validateEmails and splitEmails
 * for Email rules, or with addEmails for HTTPS-protocol types. Exceptions are only logged, so no
 * "success" is written.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;
import com.renvalor.ycrash.entity.OperationType;
import com.renvalor.ycrash.orchestrator.notification.NotificationProtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet is used to deal with the notification 
 * Create,Edit,delete 
 * if user enter the wrong parameter value error will be raised.
 * eg: email should not be null if only Email as notification, check for email format,null value, more than one email use comma seperated
 */
public class NotificationServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(NotificationServlet.class);
	
	public static final String OPERATION = "operation";

	// Request parameter keys
	public static final String ID = "id";
	public static final String HOST = "host";
	public static final String APP = "app";
	public static final String EMAILS = "emails";
	public static final String ACTIVE_STATUS = "isActive";

	public static final String NOTIFICATION_TYPE = "notificationType";
	public static final String THIRD_PARTY_TYPE = "thirdPartyType";

	/**
	 * GET and POST both go to the same static doProcess, so either method can carry the
	 * parameters.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public static void doProcess(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
		try{
			String operationParam = request.getParameter(OPERATION);
			String id = request.getParameter(ID);
			String hostName = request.getParameter(HOST);
			String appName = request.getParameter(APP);

			String emails = request.getParameter(EMAILS);
			String isActive = request.getParameter(ACTIVE_STATUS);

			// Falls back to Email when notificationType is absent; an unrecognised name makes
			// valueOf throw, which the outer catch logs.
			NotificationType notificationType = StringUtil.isValid(request.getParameter(NOTIFICATION_TYPE)) ? NotificationType.valueOf(request.getParameter(NOTIFICATION_TYPE)):NotificationType.Email;

			// Both checks run before any parameter screening, and failing either returns with an
			// empty reply.
			if (!StringUtil.isValid(operationParam) || !SecurityUtil.isCSRFRequest(request, request.getParameter("yc-csrf-token"))) {
				return;
			}
			
			if(!isSecureParams(hostName, appName, emails, response)) {
				return;
			}
			List<String> emailList = new ArrayList<String>();
			NotificationLSDAO dao = new NotificationLSDAO();
			OperationType operation = OperationType.getOperationType(operationParam);
			response.setContentType("application/text");
			switch (operation) {
				case CREATE:
					// validateEmails runs only for Email rules and writes its own error text. When
					// it fails, control enters the else branch, which breaks without saving unless
					// the type's protocol is HTTPS.
					if(notificationType == NotificationType.Email && validateEmails(emails, response)) {
						emailList = splitEmails(emails);
					} else {
						if (notificationType.getProtocolType() != NotificationProtocol.HTTPS) {
							break;
						}
						emailList = addEmails(emails);
					}
					// New rules are stored with the literal "true" as status, while update passes
					// the isActive parameter as given.
					dao.insert(new NotificationRule(hostName, appName, emailList, "true", notificationType), request);
					response.getWriter().write("success");
					break;
					
				case UPDATE:
					// Update needs an id; without one it breaks with nothing written.
					if(!StringUtil.isValid(id)) {
						break;
					}
					if(notificationType == NotificationType.Email && validateEmails(emails, response)) {
						emailList = splitEmails(emails);
					} else {
						if (notificationType.getProtocolType() != NotificationProtocol.HTTPS) {
							break;
						}
						emailList = addEmails(emails);
					}
					// The id arrives base64-encoded and must decode to an integer string, e.g. a
					// value decoding to "42" targets rule 42; a non-numeric result throws
					// NumberFormatException into the outer catch.
					dao.update(new NotificationRule(Integer.valueOf(CodecUtil.base64Decode(id)), hostName,appName,emailList,isActive,notificationType), request);
					response.getWriter().write("success");
					break;
					
				case DELETE:
					// Delete and status do not test the id before decoding it, so a decode or
					// parse failure ends in the outer catch with no reply.
					dao.delete(Integer.valueOf(CodecUtil.base64Decode(id)), request);
					response.getWriter().write("success");
					break;
					
				case STATUS:
					dao.updateStatus(Integer.valueOf(CodecUtil.base64Decode(id)), isActive, request);
					response.getWriter().write("success");
					break;
				default:
			}
		}catch(Exception e) {
			s_logger.error("Failed to update the notification details: "+ExceptionUtil.getDetails(e));
		}
	}
	


	/**
	 * Splits only on commas and keeps each piece untrimmed, so "h1, h2" yields "h1" and " h2".
	 */
	public static List<String> addEmails(String emails) throws IOException {
		List<String> emailList = new ArrayList<String>();
		String[] allEmails = emails.split(",");
		for (String email : allEmails) {
			emailList.add(email);
		}
		return emailList;
	}

	/**
	 * Splits the same way as validateEmails and trims each item.
	 */
	private static List<String> splitEmails(String emails) {
		List<String> emailList = new ArrayList<String>();
		for (String email : emails.split(emails.contains(";") ? ";" : ",")) {
			emailList.add(email.trim());
		}
		return emailList;
	}

	/**
	 * Returns true only when emails passes StringUtil.isValid and every entry passes
	 * SignupServletInternal.validateEmail after trimming; otherwise it writes the reason and
	 * returns false.
	 */
	public static boolean validateEmails(String emails, HttpServletResponse response) throws IOException {
		StringBuilder wrongFormatEmails = new StringBuilder();

		if (StringUtil.isValid(emails)) {
			String[] allEmails = null;
			if (emails.contains(";")) {
				allEmails = emails.split(";");
			} else {
				allEmails = emails.split(",");
			}
			for (String email : allEmails) {
				if (!SignupServletInternal.validateEmail(email.trim())) {
					wrongFormatEmails.append(email + ",");
				}
			}
			if (wrongFormatEmails.toString().length() != 0) {
				response.getWriter()
						.write(SecurityUtil.forHtmlContent(
								wrongFormatEmails.toString().substring(0, wrongFormatEmails.length() - 1))
								+ " not valid Email Id!");
				return false;
			}
		} else {
			response.getWriter().write("Email is missing!");
			return false;
		}
		return true;
	}
	/**
	 * Only non-empty values are checked, so an absent host, app or emails passes. Failures are
	 * joined with ", ", e.g. a bad host and bad emails give "Host is not valid, Email(s) are not
	 * valid", written after an icon element.
	 */
	private static boolean isSecureParams(String host, String app, String emails, HttpServletResponse response) throws IOException {
		StringBuilder builder = new StringBuilder();
		
		if (StringUtil.isValid(host) && !SecurityUtil.isSecureInput(host)) {
			builder.append("Host is not valid");
		}
		if (StringUtil.isValid(app) && !SecurityUtil.isSecureInput(app)) {
			builder.append((builder.length() == 0) ? "App name is not valid" : ", App name is not valid");
		}
		if (StringUtil.isValid(emails) && !SecurityUtil.isSecureInput(emails)) {
			builder.append((builder.length() == 0) ? "Email(s) are not valid" : ", Email(s) are not valid");
		}
		
		if(builder.length() > 0) {
			response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> " + builder.toString());
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
}
