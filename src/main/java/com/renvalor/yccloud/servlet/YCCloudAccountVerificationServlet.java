package com.renvalor.yccloud.servlet;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.SignupUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Cloud account set-up: a user's teams and the sign-in that follows a verified account or an
 * accepted invitation.
 */
public class YCCloudAccountVerificationServlet extends HttpServlet {

	/** Invitation status of a team's creator, who was never invited. */
	public static final String NOT_INVITED = "n/a";

	/**
	 * Creates the team "<mail domain>[-<mail user> for free mail providers]--<team name>" with the
	 * user as its admin. Returns the new team's id.
	 */
	public static int createTeam(User user, String teamName) {
		String email = user.getEmail();
		StringBuilder orgName = new StringBuilder(email.substring(email.indexOf("@") + 1).replace(".", "-").toLowerCase());
		if (!SignupUtil.isCorporateEmailId(email)) {
			orgName.append("-").append(email.substring(0, email.indexOf("@")).replace(".", "-").toLowerCase());
		}
		int orgId = new OrgDAO().insert(orgName.append("--").append(teamName).toString());
		new UserOrgDAO().insert(user.getUserId(), orgId, Boolean.TRUE, NOT_INVITED);
		return orgId;
	}

	/**
	 * Signs the user in to the team: it becomes the last visited one and the session's user and org.
	 */
	public static void postVerification(User user, int orgId, HttpServletRequest request) {
		new UserDAO().updateLastVisitedOrgByUserId(orgId, user.getUserId());
		request.getSession().setAttribute("user", user);
		CloudUtil.setOrgInSession(new UserOrgDAO().selectJoinedDataByUserIdOrgId(user.getUserId(), orgId), request);
	}
}
