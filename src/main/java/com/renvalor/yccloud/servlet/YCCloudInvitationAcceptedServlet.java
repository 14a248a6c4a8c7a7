/*
 * Accepts a team invitation from its mailed link and builds that link. doGet asks
 * YCCloudAddTeamMemberServlet.getMessage for the outcome. Only when that is null does it load the
 * invited user and store a new reset key for them. Any failure is logged and replaced by a generic
 * message. The view is shown in every case. sendInvitationLink mails a link back to URL carrying
 * the user and team ids, each AES-encrypted with AES_KEY and then base64-encoded, plus the
 * password-set flag.
 */
package com.renvalor.yccloud.servlet;

import com.renvalor.common.dao.ResetPasswordKeyDAO;
import com.renvalor.common.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The link of a team invitation: it accepts the invitation (YCCloudAddTeamMemberServlet.getMessage)
 * and shows the outcome. An invited user without a password gets the form to set one first.
 */
public class YCCloudInvitationAcceptedServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCCloudInvitationAcceptedServlet.class);

	public static final String URL = "yc-invitation-accepted";
	public static final String VIEW = "/yc-invitation-accepted.jsp";
	/** The key YCCloudAddTeamMemberServlet decrypts the link's ids with. */
	public static final String AES_KEY = "AES_KEY_PLACEHOLDER";
	public static final String FROM = "Support Team<team@vendor.example>";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String message = YCCloudAddTeamMemberServlet.getMessage(request);
			request.setAttribute("message", message);
			// A non-null message is shown as it is; only a null one leads to the user lookup
			// below.
			if (message == null) {
				User invitedUser = YCCloudAddTeamMemberServlet.getUserDetails(request);
				request.setAttribute("invitedUser", invitedUser);
				if (invitedUser != null) {
					// Each such visit inserts a fresh reset key for the YCC app, so reopening the
					// link creates another key.
					request.setAttribute("resetKey", new ResetPasswordKeyDAO().insertResetKey(invitedUser.getUserId(), App.YCC.toString()));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to accept the invitation: " + ExceptionUtil.getDetails(e));
			// This replaces whatever message was set before the failure.
			request.setAttribute("message", "Failed to accept the invitation. Please try again later.");
		}
		// The forward sits outside the try, so success and failure both reach the same view.
		request.getRequestDispatcher(VIEW).forward(request, response);
	}

	/**
	 * Mails the invited user the link to this servlet, with the user's and team's ids encrypted.
	 */
	public static void sendInvitationLink(String email, String name, int userId, HttpServletRequest request, String adminEmail,
			int orgId, String isUserSet, String teamName) throws Exception {
		// Built from the current request, so the link points back at the host, port and context
		// path that served the inviting admin; the port is always written out.
		String link = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath()
				+ "/" + URL + "?id=" + CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(userId), AES_KEY))
				+ "&orgId=" + CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(orgId), AES_KEY))
				+ "&" + YCCloudAddTeamMemberServlet.IS_USER_PWD_SET + "=" + isUserSet;
		// A null or blank name falls back to the email address in the greeting.
		String body = "Hello " + (StringUtil.isValid(name) ? name : email) + ",<br/><br/>" + adminEmail + " has invited you to join the team "
				+ teamName + ". To accept the invitation, <a href=\"" + link + "\">click here</a>.<br/><br/>"
				+ EmailSender.buildEmailSignature("Support Team");
		EmailSender.send(FROM, email, "Invitation to join the team " + teamName, body);
	}
}
