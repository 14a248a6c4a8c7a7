/*
 * Manages notification rules (a host and/or app name plus a list of email addresses) from request
 * parameters. doProcess picks create, update, delete or status change from the operation
 * parameter, checks the input, and hands a NotificationRule or a decoded id to NotificationLSDAO.
 * validateEmails writes its own HTML error text to the response, so callers go on only when it
 * returns true, and then split the same string with addEmails. Replies are short strings:
 * "success" or an icon-prefixed message.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.common.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.OperationType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(NotificationServlet.class);

	/**
	 * Request parameter names read by doProcess.
	 */
	public static final String OPERATION = "operation";
	public static final String ID = "id";
	public static final String HOST = "host";
	public static final String APP = "app";
	public static final String EMAILS = "emails";
	public static final String ACTIVE_STATUS = "isActive";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public static void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			String operationParam = request.getParameter(OPERATION);
			String id = request.getParameter(ID);
			String hostName = request.getParameter(HOST);
			String appName = request.getParameter(APP);
			String emails = request.getParameter(EMAILS);
			String isActive = request.getParameter(ACTIVE_STATUS);
			

			// Without an operation nothing is written, so the body stays empty.
			if(!StringUtil.isValid(operationParam)) {
				return;
			}
		
			List<String> emailList = new ArrayList<>();
			NotificationLSDAO dao = new NotificationLSDAO();
			OperationType operation = OperationType.getOperationType(operationParam);

			// Set before any write so that every branch's text goes out with this type.
			response.setContentType("application/text");
	
			switch (operation) {
			case CREATE:
				// A rule needs at least one of host or app; either one alone is accepted.
				if(!StringUtil.isValid(hostName) && !StringUtil.isValid(appName)) {
					response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> Host and App name both should not be empty!");
					break;
				}
				else if(validateEmails(emails, response)){
					emailList = addEmails(emails);
					// New rules always start active, whatever the isActive parameter says.
					dao.insert(new NotificationRule(hostName, appName, emailList, "true")); 					
					response.getWriter().write("success");	
				}

				break;
			case UPDATE:
				// With no id the update ends without writing any text.
				if(!StringUtil.isValid(id)){
					break;
				}
				else if(!StringUtil.isValid(hostName) && !StringUtil.isValid(appName)) {
					response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> Host and App name both should not be empty!");
					break;
				}
				
				else if(validateEmails(emails, response)){
					emailList = addEmails(emails);
					// The id arrives Base64-encoded, and its decoded text must parse as an
					// integer, otherwise the exception is caught below. isActive is passed on as
					// given.
					dao.update(new NotificationRule(Integer.valueOf(CodecUtil.base64Decode(id)), hostName, appName, emailList, isActive));
					response.getWriter().write("success");
				}
				break;
				
			case DELETE:
				dao.delete(Integer.valueOf(CodecUtil.base64Decode(id)));
				response.getWriter().write("success");
				break;

			case STATUS:
				// A status change writes no response text.
				dao.updateStatus(Integer.valueOf(CodecUtil.base64Decode(id)), isActive);
				break;
			}
		}

		catch (Exception e) {
			// Failures are only logged; the client gets whatever was written before the exception,
			// often nothing.
			s_logger.error("Failed to update the notification details: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static List<String> addEmails(String emails)
			throws IOException {

		List<String> emailList = new ArrayList<>();
		String[] allEmails = emails.contains(";") ? emails.split(";") : emails.split(",");
		for (String email : allEmails) {
			emailList.add(email.trim());
		}
		return emailList;
	}
	
	public static boolean validateEmails(String emails, HttpServletResponse response) throws IOException{
		StringBuilder wrongFormatEmails = new StringBuilder();

		if(StringUtil.isValid(emails)){
			String[] allEmails = null;
			
			if(emails.contains(";")){
				allEmails = emails.split(";");
		
			}
			
			else {
				allEmails = emails.split(",");
			}

			for(String email: allEmails) {
				if(!SignupServletInternal.validateEmail(email.trim())){
					// The untrimmed entry is kept, each followed by a comma; the substring below
					// strips the last one.
					wrongFormatEmails.append(email+",");
				}
			}

			if(wrongFormatEmails.toString().length() != 0){
				if(!emails.contains(",") && !emails.contains(";")){
					// Entries are escaped because they echo raw user input into HTML.
					response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> "+ escapeHtml(wrongFormatEmails.toString().substring(0, wrongFormatEmails.length() -1)) +" not valid Email Id! <br/> (Email Id should be separated by comma)");
				}
				else {
				response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i>"+ escapeHtml(wrongFormatEmails.toString().substring(0, wrongFormatEmails.length() -1)) +" not valid Email Id!");
				}
				return false;
			}	
			
			else {
				return true;
			}
			
		}
		else {
			// Email text that StringUtil.isValid rejects gets its own message.
			response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> Email is missing!");
			return false;
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "<b>" becomes "&lt;b&gt;"; other
	 * characters pass through unchanged.
	 */
	private static String escapeHtml(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
}
