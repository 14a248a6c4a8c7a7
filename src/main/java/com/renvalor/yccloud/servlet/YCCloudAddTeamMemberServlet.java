/*
 * Serves a JSON endpoint that adds, updates or removes members of a team (org) for the session
 * user, and supplies static helpers that render team tables and invitation pages as HTML strings.
 * doGet and doPost both call doProcess, which reads the session "user", dispatches on the "type"
 * parameter and writes the shared Response as JSON in its finally block, so each early return
 * still produces a body. The add, update and delete paths each check their input and check that
 * the caller is an admin of the target org through isLoggedInUserAdminInOrg, then change rows
 * through UserDAO and UserOrgDAO. buildUserTable groups the caller's memberships by org name and
 * calls buildUserHTMLContent for each org, which in turn uses getDisabledColor and getStatus for
 * each row. getMessage and getUserDetails read Base64-encoded, AES-encrypted ids from an
 * invitation link.
 */
package com.renvalor.yccloud.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.common.entity.User;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.entity.UserOrg;
import com.renvalor.common.entity.UserType;
import com.renvalor.util.AESUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YCCloudAddTeamMemberServlet extends HttpServlet {

	private static final Logger s_logger = LogManager
			.getLogger(YCCloudAddTeamMemberServlet.class);
	/**
	 * Key in each jsonData entry, and request parameter name, for the admin flag; for updates any
	 * value other than "true" (in any case) is read as false by Boolean.parseBoolean.
	 */
	public static final String IS_ADMIN = "isAdmin";
	public static final String ADD_MEMBER_FAILED_MSG = "Sorry! Failed to add team member.";
	public static final String FAILED_MSG = "Sorry! Failed to send request.";
	public static final String ADMIN_EMAIL_MSG = "Sorry! you are already part of team.";
	public static final String RQ_PARAM_NAME = "name";
	/**
	 * Parameter holding a JSON array of member objects; each needs name, emailId, isAdmin,
	 * teamName and orgId, or getString/getBoolean throws and the add fails with FAILED_MSG.
	 */
	public static final String JSON_DATA = "jsonData";
	public static final String TYPE = "type";
	public static final String SAME_EMAIL_MSG = "Sorry! Email Id is already present.";
	/**
	 * Values of the type parameter that doProcess switches on; any other value matches no case and
	 * leaves the Response as constructed.
	 */
	public static final String ADD = "add";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String REVOKE_ADMIN = "revoke-admin";
	public static final String CREATE = "create";
	public static final String TEAM_NAME = "teamName";
	public static final String ORG_ID = "orgId";
	/**
	 * Tooltips shown when the caller is the org's only admin and the row is their own, so they
	 * cannot edit or delete themselves.
	 */
	public static final String EDIT_DISABLED_BTN_TOOLTIP = "As you are the only admin you can not edit";
	public static final String DELETE_DISABLED_BTN_TOOLTIP = "As you are the only admin you can not delete";
	/**
	 * Tooltips for rows seen by a non-admin, whose edit and delete buttons are rendered disabled.
	 */
	public static final String MEM_EDIT_DISABLED_BTN_TOOLTIP = "Only Admin can access";
	public static final String MEM_DELETE_DISABLED_BTN_TOOLTIP = "Only Admin can access";
	/**
	 * Query parameter read by isUserSet; USER_PWD_SET_T is the value meaning the invited account
	 * already has a password, and addTeamMember passes it or "f" into the invitation link.
	 */
	public static final String IS_USER_PWD_SET = "isUs";
	/**
	 * Messages that isInputValid joins with ", " when fields are missing.
	 */
	public static final String INVALID_NAME = "Please enter name";
	public static final String INVALID_EMAILID = "Please enter email address";
	public static final String INVALID_TEAM_NAME = "Please select team name";
	public static final String USER_PWD_SET_T = "t";

	/**
	 * Delegates to doProcess; anything escaping it, such as a failure to obtain the writer, is
	 * only logged, so the client may get an empty body.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to add team member: "
					+ ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same as doGet, so both HTTP methods accept the same parameters.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			 doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to add team member: "
					+ ExceptionUtil.getDetails(e));
		}

	}
	
	/**
	 * Runs the requested action and reports it as a JSON Response; the finally block prints the
	 * Response after any return, so guard clauses only need to set status and message.
	 */
	public void doProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// Any dates inside the Response are serialized with millisecond precision in this pattern.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
				.create();
		try {
			HttpSession session = request.getSession();
			User loggedInUser = (User) session
					.getAttribute("user");
			// No session user: report failure; the finally block still writes this JSON.
			if (loggedInUser == null) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(ADD_MEMBER_FAILED_MSG);
				return;
			}
			// A missing type makes the switch on a null String throw NullPointerException, which
			// the catch below reports as FAILED_MSG.
			String type = request.getParameter(TYPE);
			switch (type) {
			case ADD:
				// Only add receives the session user; update and delete read it again from the
				// session inside isCallerAdminOfMember.
				addTeamMember(loggedInUser, res, request);
				break;
			case UPDATE:
				updateTeamMember(res, request);
				break;
			case DELETE:
				deleteTeamMember(res, request);
				break;
			case REVOKE_ADMIN:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to add/update/delete team member: "
					+ ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
			return;
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	/**
	 * Processes the jsonData entries in order; each failed check sets the message and returns, so
	 * entries before the failing one stay added and invited while later ones are never tried.
	 * Status is true only when the last processed entry got through.
	 */
	public static void addTeamMember(User loggedInUser, Response res,
			HttpServletRequest request) {
		try {
			String jsonRequestParam = request.getParameter(JSON_DATA);
			JSONArray array = new JSONArray(jsonRequestParam);

			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String name = object.getString(RQ_PARAM_NAME);
				String emailId = object.getString("emailId");
				Boolean isAdmin = object.getBoolean(IS_ADMIN);
				String teamName = object.getString(TEAM_NAME);
				String orgId = object.getString(ORG_ID);

				// On missing fields isInputValid has already filled res with the combined message.
				boolean isInputValid = isInputValid(name, emailId, orgId, res);

				if (!isInputValid) {
					return;
				}

				// The caller must hold an admin row for this org; parseInt throws on a non-numeric
				// orgId and the catch reports FAILED_MSG.
				if (!isLoggedInUserAdminInOrg(loggedInUser, Integer.parseInt(orgId))) {
					res.setStatus(Boolean.FALSE);
					res.setMessage(ADD_MEMBER_FAILED_MSG);
					return;
				}

				if (!SignupUtil.validateEmail(emailId)) {
					res.setStatus(Boolean.FALSE);
					res.setMessage("Email address is not valid");
					return;
				}

				if (!SignupUtil.isCorporateEmailId(emailId)) {
					res.setStatus(Boolean.FALSE);
					res.setMessage("Please enter your corporate email address");
					return;
				}

				// Case is ignored, so the caller's own address typed in another case is also
				// refused.
				if (emailId.equalsIgnoreCase(loggedInUser.getEmail())) {
					res.setStatus(Boolean.FALSE);
					res.setMessage(ADMIN_EMAIL_MSG);
					return;
				}

				// Any existing membership of this email in the org counts as a duplicate, whatever
				// its invitation status.
				List<UserOrg> userCloudOrgData = new UserOrgDAO()
						.selectJoinedDataByUserEmail(
								Integer.parseInt(orgId), emailId);
				if (!userCloudOrgData.isEmpty()) {
					res.setStatus(Boolean.FALSE);
					res.setMessage(SAME_EMAIL_MSG);
					return;
				}

				UserDAO userDAO = new UserDAO();
				User addUser = new User();

				// Unknown emails get a new BASIC account with both cloud limits set to 5 and no
				// password.
				User user = userDAO.selectByEmail(emailId);
				if (user == null) {
					addUser.setName(name);
					addUser.setEmail(emailId);
					addUser.setUserType(UserType.BASIC);
					addUser.setFtUserType(UserType.BASIC);
					addUser.setGcCloudLimit(5);
					addUser.setFtCloudLimit(5);
					userDAO.insert(addUser);
				}
				// Read again so a newly inserted user carries its stored id; for an existing user
				// this returns the same record.
				user = userDAO.selectByEmail(emailId);

				// Goes into the invitation link: "t" when the account already has a password, else
				// "f"; getMessage later tells the two apart through isUserSet.
				String isUsrSet = "f";
				if (StringUtil.isValid(user.getPassword())) {
					isUsrSet = USER_PWD_SET_T;
				}

				// The membership starts in SENT state with the requested admin flag, and the
				// invitation is sent only after the row exists.
				new UserOrgDAO().insert(user.getUserId(),
						Integer.parseInt(orgId), isAdmin,
						UserInvitationType.SENT.toString());

				YCCloudInvitationAcceptedServlet.sendInvitationLink(
						user.getEmail(), user.getName(), user.getUserId(),
						request, loggedInUser.getEmail(),
						Integer.parseInt(orgId), isUsrSet, teamName);
				res.setStatus(Boolean.TRUE);
			}
		} catch (Exception e) {
			s_logger.error("Failed to add team member: "
					+ ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
			return;
		}
	}

	/**
	 * Renames the member's account by email and sets their admin flag in one org, reading plain
	 * request parameters rather than jsonData.
	 */
	public static void updateTeamMember(Response res,
			HttpServletRequest request) {
		try {
			String name = request.getParameter(RQ_PARAM_NAME);
			String emailId = request.getParameter("emailId");
			String isAdmin = request.getParameter(IS_ADMIN);
			String orgId = request.getParameter(ORG_ID);

			if (!StringUtil.isValid(name)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage("Name is not valid");
				return;
			}

			// Checks that emailId and orgId are present; the name was checked above.
			boolean updateInputValid = updateDeleteInputValid(emailId, orgId,
					UPDATE, res);

			if (!updateInputValid) {
				return;
			}

			// Refuses unless the caller is an admin of orgId and the email already has a
			// membership there, so only existing members of the caller's own org can be changed.
			if (!isCallerAdminOfMember(request, emailId, orgId)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MSG);
				return;
			}

			UserDAO userDAO = new UserDAO();

			User user = userDAO.selectByEmail(emailId);

			// The name is updated by user id, not per org.
			userDAO.updateNameByUserId(name, user.getUserId());

			// Boolean.parseBoolean gives true only for "true" in any case; a missing or other
			// value makes the member a non-admin.
			new UserOrgDAO().updateAdminByUserId(Boolean.parseBoolean(isAdmin),
					user.getUserId(), Integer.parseInt(orgId));
			res.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to update team: "
					+ ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
		}
	}

	/**
	 * Removes one membership, found by email and org, after the same admin and membership checks
	 * as update.
	 */
	public static void deleteTeamMember(Response res,
			HttpServletRequest request) {
		try {
			String emailId = request.getParameter("emailId");
			String orgId = request.getParameter(ORG_ID);

			boolean deleteInputValid = updateDeleteInputValid(emailId, orgId,
					DELETE, res);

			if (!deleteInputValid) {
				return;
			}

			if (!isCallerAdminOfMember(request, emailId, orgId)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MSG);
				return;
			}

			User user = new UserDAO().selectByEmail(emailId);

			new UserOrgDAO().deleteByUserIdOrgId(user.getUserId(),
					Integer.parseInt(orgId));
			// Also resets the member's last visited org to 0, whichever org it pointed at.
			new UserDAO().updateLastVisitedOrgByUserId(0, user.getUserId());

			res.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to delete team memeber: "
					+ ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
		}
	}

	/**
	 * True only when a session user exists, is an admin of orgId, and the given email has a
	 * membership row in that org. A non-numeric orgId throws NumberFormatException into the
	 * caller's catch.
	 */
	private static boolean isCallerAdminOfMember(HttpServletRequest request,
			String emailId, String orgId) throws Exception {
		User loggedInUser = (User) request.getSession().getAttribute("user");
		int org = Integer.parseInt(orgId);
		return loggedInUser != null && isLoggedInUserAdminInOrg(loggedInUser, org)
				&& !new UserOrgDAO().selectJoinedDataByUserEmail(org, emailId).isEmpty();
	}

	/**
	 * Replaces the five HTML-special characters with entities; & goes first so the ampersands of
	 * the later entities are not escaped again. Null passes through unchanged.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Collects a message for each blank field, separated by ", "; for example, a missing name and
	 * orgId give "Please enter name, Please select team name". Sets res only when something is
	 * missing.
	 */
	public static boolean isInputValid(String name, String emailId,
			String orgId, Response res) {
		StringBuilder builder = new StringBuilder();

		if (!StringUtil.isValid(name)) {
			String noName = INVALID_NAME;
			builder.append(noName);
		}
		if (!StringUtil.isValid(emailId)) {
			String noEmail = INVALID_EMAILID;
			builder.append((builder.length() > 0) ? ", " + noEmail : noEmail);
		}
		if (!StringUtil.isValid(orgId)) {
			String noTeamName = INVALID_TEAM_NAME;
			builder.append((builder.length() > 0) ? ", " + noTeamName
					: noTeamName);
		}

		String errText = builder.toString();

		if (StringUtil.isValid(errText)) {
			res.setMessage(errText);
			res.setStatus(Boolean.FALSE);
			return false;
		}

		return true;
	}

	/**
	 * Both checks use the same text, so with type "delete" and both fields missing the message is
	 * "Sorry failed to delete member., Sorry failed to delete member.".
	 */
	public static boolean updateDeleteInputValid(String emailId, String orgId,
			String type, Response res) {
		StringBuilder builder = new StringBuilder();
		if (!StringUtil.isValid(emailId)) {
			String noEmail = "Sorry failed to " + type + " member.";
			builder.append((builder.length() > 0) ? ", " + noEmail : noEmail);
		}
		if (!StringUtil.isValid(orgId)) {
			String noTeamName = "Sorry failed to " + type + " member.";
			builder.append((builder.length() > 0) ? ", " + noTeamName
					: noTeamName);
		}

		String errText = builder.toString();
		if (StringUtil.isValid(errText)) {
			res.setMessage(errText);
			res.setStatus(Boolean.FALSE);
			return false;
		}
		return true;
	}

	/**
	 * Renders one table per org the session user belongs to and concatenates them; returns an
	 * empty string without a session user, and whatever was built so far if rendering an org
	 * throws.
	 */
	public static String buildUserTable(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		try {
			HttpSession session = request.getSession();
			User loggedInUser = (User) session
					.getAttribute("user");

			if (loggedInUser == null) {
				return "";
			}

			List<UserOrg> userCloudOrgData = new UserOrgDAO()
					.selectJoinedDataByUserOrg(loggedInUser.getUserId());

			// Groups by full org name; groupingBy collects into a HashMap, so the order of the
			// tables is not defined.
			Map<String, List<UserOrg>> inputMap = userCloudOrgData.stream()
					.collect(Collectors.groupingBy(UserOrg::getOrgName));
			for (Map.Entry<String, List<UserOrg>> entry : inputMap.entrySet()) {
				String orgName = entry.getKey();
				List<UserOrg> userOrgList = entry.getValue();
				// Skip main orgs that have fewer than two members
				if (orgName.contains("--main-")) {
					if (userOrgList.size() < 2) {
						continue;
					}
				}

				builder.append(buildUserHTMLContent(userOrgList, orgName, request, loggedInUser));

			}
		} catch (Exception e) {
			s_logger.error("Failed to build user table"
					+ ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	/**
	 * Builds the heading, the Delete Team button and the member rows for one org. All entries must
	 * share the org, whose id is read from the first entry, and the name must contain "--": for
	 * "x--Sales" the heading is "Sales", while a name without "--" throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String buildUserHTMLContent(List<UserOrg> userOrgList,
			String orgName, HttpServletRequest request, User loggedInUser)
			throws NumberFormatException, Exception {
		StringBuilder builder = new StringBuilder();
		String splittedOrgName = escapeHtml(orgName.split("--")[1]);
		boolean isloggedInUserAdmin = isLoggedInUserAdminInOrg(loggedInUser,
				userOrgList.get(0).getOrgId());

		// Counts admins so that an only admin can be kept from editing or deleting their own row.
		long adminCount = userOrgList.stream().filter(UserOrg::isYCAdmin).count();
		boolean isFirstUser = true;
		// Non-admins get the Delete Team button rendered disabled.
		String deleteTeamDisabled = !isloggedInUserAdmin ? " disabled" : "";

		builder.append("<div class=\"row\">")
				.append("   <div class=\"outer-heading-container\">")
				.append("   <div class=\"left\">")
				.append("       <h3 class=\"outer-heading has-overflow-tooltip\">"
						+ splittedOrgName + "</h3>")
				.append("       <span class=\"tooltip\" data-p=\"bottom-start\" data-theme=\"tooltip-heading\">"
						+ splittedOrgName + "</span>")
				.append("   </div>")
				.append("   <div class=\"right\">")
				.append("   <div class=\"actions\">")
				.append("   <span class=\"tooltip\" role=\"tooltip\">Resend Invitation</span>")
				.append("   <div class=\"action-container\">")
				.append("   <button class=\"link-action link-small link-delete-team\" data-orgname=\""
						+ escapeHtml(orgName)
						+ "\""
						+ deleteTeamDisabled
						+ ">")
				.append("   <span class=\"icon-container\"><svg class=\"fill\" width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span>")
				.append("   <span class=\"text\">Delete Team</span></button>")
				.append("   </div>")
				.append("   <span class=\"tooltip\" role=\"tooltip\">Only admin can access</span>")
				.append("   </div>")
				.append("   </div></div>")
				.append("   <div class=\"box\">")
				.append("<div class=\"my-team-table\">")
				.append(" <table class=\"table black-header admin-table\">")
				.append("<thead>")
				.append("<tr>")
				.append("<th class=\"heading\">Name</th>")
				.append("<th class=\"heading\">Email</th>")
				.append("<th class=\"heading\">Role</th>")
				.append("<th class=\"heading\">Actions</th>")
				.append("<th class=\"heading\">Invitation Status</th>")
				.append("</tr>")
				.append("</thead>").append("<tbody id=\"user_data\">");

		for (UserOrg userOrg : userOrgList) {
			String role = (userOrg.isYCAdmin()) ? "Admin"
					: "Member";
			String name = userOrg.getName();
			// Members without a stored name are shown by their email.
			if (!StringUtil.isValid(name)) {
				name = userOrg.getEmail();
			}

			String fullName = escapeHtml(name);
			// Truncates before escaping: "Christopher" (11 characters) shows as "Christophe...".
			// fullName and name then differ only when truncation happened, which the check below
			// uses to add the full-name tooltip.
			name = escapeHtml((name.length() > 10) ? name.substring(0, 10) + "..." : name);
			// Rows still in SENT state get the grey class.
			String disabledColor = getDisabledColor(userOrg.getInvitationStatus());
			String teamName = escapeHtml((userOrg.getOrgName()).split("--")[1]);
			builder.append("<tr class=\"pagination_data\">")
					.append("<td class=\"" + disabledColor + "\">")
					.append("<p class=\"cell-heading\">Name</p>")
					.append("<div class=\"cell-content\">");

			if (!fullName.equals(name)) {
				builder.append(
						"<span class=\"tooltip-trigger\" aria-describedby=\"tooltip\">"
								+ name + "</span>").append(
						"<span class=\"tooltip\" role=\"tooltip\">" + fullName
								+ "</span>");

			} else {
				builder.append("<span>" + name + "</span>");
			}
			builder.append("</div></td>")
					.append("<td class=\"" + disabledColor + "\">")
					.append("<p class=\"cell-heading\">Email</p>")
					.append("<div class=\"cell-content\">"
							+ userOrg.getEmail() + "</div>").append("</td>")
					.append("<td class=\"" + disabledColor + "\">")
					.append("<p class=\"cell-heading\">Role</p>")
					.append("<div class=\"cell-content\" data-user-role="+role+">" + role + "</div>")
					.append("</td>");

		    // Accepted rows and rows marked "n/a" get edit and delete buttons; every other status
		    // gets resend and cancel controls from getStatus instead.
		    if (userOrg.getInvitationStatus().equals(UserInvitationType.ACCEPTED.toString())||userOrg.getInvitationStatus().equals("n/a") ) {
				boolean isDisabled = false;
				boolean tooltipTrigger = false;
				String editTooltip = null;
				String deleteTooltip = null;

				// The rules run in order and later ones overwrite the tooltip text: non-admin
				// viewer, then the only admin viewing their own row, then the first actionable
				// row.
				if (!isloggedInUserAdmin) {
					isDisabled = true;
					tooltipTrigger = true;
					editTooltip = MEM_EDIT_DISABLED_BTN_TOOLTIP;
					deleteTooltip = MEM_DELETE_DISABLED_BTN_TOOLTIP;
				}

				if (isloggedInUserAdmin) {
					if (adminCount == 1
							&& (userOrg.getUserId() == loggedInUser.getUserId())) {
						isDisabled = true;
						tooltipTrigger = true;
						editTooltip = EDIT_DISABLED_BTN_TOOLTIP;
						deleteTooltip = DELETE_DISABLED_BTN_TOOLTIP;
					}
				}

				
				// The first accepted or "n/a" row in list order is always locked, whoever views
				// it; isFirstUser is cleared only after such a row, so pending rows before it do
				// not count.
				if (isFirstUser) {
					isDisabled = true;
					tooltipTrigger = true;
					editTooltip = "Edit option is not available for the first admin";
					deleteTooltip = "Delete option is not available for the first admin";
				}

				String editTooltipSpan = StringUtil.isValid(editTooltip) ? "<span class=\"tooltip\" role=\"tooltip\">"
						+ editTooltip + "</span>"
						: "";
				String DelTooltipSpan = StringUtil
						.isValid(deleteTooltip) ? "<span class=\"tooltip\" role=\"tooltip\">"
						+ deleteTooltip + "</span>"
						: "";

				// Enabled buttons carry the member's details in data- attributes for the client
				// script; disabled buttons carry none.
				builder.append("<td>")
						.append("<p class=\"cell-heading\">Actions</p>")
						.append("<div class=\"cell-content\">")
						.append("<div class=\"buttons-container\">")
						.append("<div class=\"button-container")
						.append((tooltipTrigger ? " tooltip-trigger" : "")
								+ "\"")
						.append((tooltipTrigger ? " aria-describedby=\"tooltip\""
								: "") + ">")
						.append("<button class=\"btn-user-action btn-edit\"")
						.append((isDisabled ? " disabled>" : (" data-edit-username=\""
								+ fullName
								+ "\" data-edit-usermail=\""
								+ userOrg.getEmail()
								+ "\" data-edit-userrole=\""
								+ role
								+ "\" data-edit-userteam=\"" + userOrg.getOrgId() + "\">")))
						.append("</button></div>")
						.append(editTooltipSpan)
						.append("<div class=\"button-container")
						.append((tooltipTrigger ? " tooltip-trigger" : "")
								+ "\"")
						.append((tooltipTrigger ? " aria-describedby=\"tooltip\""
								: "") + ">")
						.append("<button class=\"btn-user-action btn-delete\"")
						.append((isDisabled ? " disabled>" : (" data-delete-usermail=\""
								+ userOrg.getEmail() + "\" data-delete-userteam=\""
								+ userOrg.getOrgId() + "\">")))
						.append("</button></div>").append(DelTooltipSpan)
						.append("</div></div></td>")
						.append("<td>")
						.append("<p class=\"cell-heading\">Invitation Status</p>")
						.append("<div class=\"cell-content\">"
								+ userOrg.getInvitationStatus() + "</div>")
						.append("</td></tr>");
				isFirstUser = false;
			} else {
				// Pending rows: getStatus decides whether the resend and cancel buttons are live.
				String status = getStatus(userOrg.getInvitationStatus(),
						request, userOrg.getEmail(), userOrg.getOrgId(),
						isloggedInUserAdmin, teamName);

				builder.append("<td>")
						.append("<p class=\"cell-heading\">Actions</p>")
						.append("<div class=\"cell-content\">")
						.append("<div class=\"buttons-container\">")
						.append(status).append("</div></div></td>");

				builder.append("<td>")
						.append("<p class=\"cell-heading\">Invitation Status\n</p>")
						.append("<div class=\"cell-content\">")
						.append(userOrg.getInvitationStatus())
						.append("</div></td></tr>");

			}
		}
		// The pagination element id uses the org's short name with spaces turned into underscores,
		// e.g. "My Team" gives pagination_team_My_Team.
		builder.append(" </tbody>").append("</table>").append("</div></div>")
				.append("<div class=\"content-pagination\">")
				.append("<div id=\"pagination_team_" + splittedOrgName.replaceAll(" ", "_") + "\" class=\"pagination\"></div>").append("</div></div>");

		return builder.toString();
	}

	/**
	 * Returns "grey" only for an exact match with SENT; null or any other status gives an empty
	 * class.
	 */
	public static String getDisabledColor(String invitationStatus) {
		if (invitationStatus != null
				&& invitationStatus
						.equals(UserInvitationType.SENT.toString())) {
			return "grey";
		}
		return "";
	}

	/**
	 * Live resend and cancel buttons only when the status equals SENT ignoring case and the viewer
	 * is an admin; otherwise both are disabled with an "Only Admin can access" tooltip.
	 */
	public static String getStatus(String invitationStatus,
			HttpServletRequest request, String email, int orgId,
			boolean isloggedInUserAdmin, String teamName) {

		if (invitationStatus
				.equalsIgnoreCase(UserInvitationType.SENT.toString())
				&& isloggedInUserAdmin) {
			return "<div class=\"button-container tooltip-trigger\" aria-describedby=\"tooltip\"><button class=\"btn-user-action btn-resend-invite\" data-resend-usermail=\""
					+ email
					+ "\" data-resend-userteam=\""
					+ orgId
					+ "\" data-resend-userteamname=\""
					+ teamName
					+ "\"></button></div><span class=\"tooltip\" role=\"tooltip\">Resend Invitation</span>"
					+ "<div class=\"button-container tooltip-trigger\" aria-describedby=\"tooltip\"><button class=\"btn-user-action btn-cancel-invite\" data-cancel-usermail=\""
					+ email
					+ "\" data-cancel-userteam=\""
					+ orgId
					+ "\"></button></div><span class=\"tooltip\" role=\"tooltip\">Cancel Invitation</span>";
		}

		return "<div class=\"button-container tooltip-trigger\" aria-describedby=\"tooltip\"><button class=\"btn-user-action btn-resend-invite\" disabled></button></div>"
				+ "<span class=\"tooltip\" role=\"tooltip\">Only Admin can access</span>"
				+ "<div class=\"button-container tooltip-trigger\" aria-describedby=\"tooltip\"><button class=\"btn-user-action btn-cancel-invite\" disabled></button></div>"
				+ "<span class=\"tooltip\" role=\"tooltip\">Only Admin can access</span>";
	}

	/**
	 * False for the enterprise, hosted enterprise and trial offerings, without a session user, on
	 * error, or when the user belongs to fewer than two orgs; true otherwise.
	 */
	public static boolean isDefaultOrg(HttpServletRequest request) {
		try {
			if (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()|| AppOffering.isTrial()) {
				return false;
			}

			HttpSession session = request.getSession();
			User loggedInUser = (User) session
					.getAttribute("user");

			if (loggedInUser == null) {
				return false;
			}

			List<Org> orgData = new UserOrgDAO().selectAllJoinedDataByUserId(loggedInUser.getUserId());

			if (orgData.size() == 1 || orgData.size() == 0) {
				return false;
			}
			return true;

		} catch (Exception e) {
			s_logger.error("Failed to build admin user"
					+ ExceptionUtil.getDetails(e));
			return false;
		}
	}

	/**
	 * True when the session user is an admin in at least one org, as found by selectByAdmin; DAO
	 * errors are logged and give false.
	 */
	public static boolean isAdmin(HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			User adminUser = (User) session
					.getAttribute("user");

			if (adminUser == null) {
				return false;
			}

			UserOrg userCloudOrgData = new UserOrgDAO().selectByAdmin(
					adminUser.getUserId(), true);
			if (userCloudOrgData != null) {
				return true;
			}
		} catch (Exception e) {
			s_logger.error("Failed to build admin user"
					+ ExceptionUtil.getDetails(e));
		}
		return false;
	}

	/**
	 * Any DAO failure is logged and read as not admin, so callers deny the action instead of
	 * failing.
	 */
	public static boolean isLoggedInUserAdminInOrg(User adminUser, int orgId) {
		try {
			UserOrg userCloudOrgData = new UserOrgDAO()
					.selectByAdminForSpecificOrg(adminUser.getUserId(),
							orgId, true);
			if (userCloudOrgData != null) {
				return true;
			}
		} catch (Exception e) {
			s_logger.error("Failed to check whether loggedin user is admin in "
					+ orgId + " - " + ExceptionUtil.getDetails(e));
		}
		return false;
	}

	/**
	 * Returns the part after the first "--" of the session org's name, e.g. "x--Sales" gives
	 * "Sales"; "" with no org or with a name containing "--main". A name without "--" throws and
	 * also yields "".
	 */
	public static String buildDashboardName(HttpServletRequest request) {
		String orgName = "";
		try {
			HttpSession session = request.getSession();
			Org orgUser = (Org) session
					.getAttribute("org");

			if (orgUser == null) {
				return "";
			}

			if (orgUser.getOrgName().contains("--main")) {
				return "";
			}

			orgName = orgUser.getOrgName().split("--")[1];
		} catch (Exception e) {
			s_logger.error("Failed to build dashboard name: "
					+ ExceptionUtil.getDetails(e));
		}
		return orgName;
	}
	
	/**
	 * Returns the session org name up to its first "-", or the whole name if it has none; "" with
	 * no org or on error.
	 */
	public static String getCompanyName(HttpServletRequest request) {
		String orgName = "";
		try {
			HttpSession session = request.getSession();
			Org orgUser = (Org) session
					.getAttribute("org");

			if (orgUser == null) {
				return "";
			}

			orgName = orgUser.getOrgName().split("-")[0];
		} catch (Exception e) {
			s_logger.error("Failed to build company name: "
					+ ExceptionUtil.getDetails(e));
		}
		return orgName;
	}
	
	/**
	 * True only when the isUs parameter equals "t" in any case.
	 */
	public static boolean isUserSet(HttpServletRequest request) {
		String param = request.getParameter(IS_USER_PWD_SET);
		if (StringUtil.isValid(param) && param.equalsIgnoreCase(USER_PWD_SET_T)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Handles an invitation link: id and orgId are Base64-decoded, decrypted with AESUtil and
	 * parsed as ints, then the membership row decides which HTML status box to show. Any failure,
	 * including bad parameters, returns the Unexpected Error box.
	 */
	public static String getMessage(HttpServletRequest request)
			throws NumberFormatException, Exception {
		try {
			String idParam = request.getParameter("id");
			int userId = Integer.valueOf(AESUtil.decrypt(CodecUtil.base64Decode(idParam), "AES_KEY_PLACEHOLDER"));

			String orgIdParam = request.getParameter("orgId");
			int orgId = Integer.valueOf(AESUtil.decrypt(CodecUtil.base64Decode(orgIdParam), "AES_KEY_PLACEHOLDER"));

			Org dbOrgData = new UserOrgDAO().selectJoinedDataByUserIdOrgId(userId, orgId);
			// No row for this user and org means the invitation was cancelled.
			if (dbOrgData == null) {
				return "<div class=\"status-box\">"
						+ "<div class=\"img-container\">"
						+ "	<img src=\"assets/yc-images/img-status1.svg\" alt=\"Invite Cancelled\">"
						+ "</div>"
						+ "	<h1 class=\"heading\">Invite Cancelled</h1>"
						+ "	<p class=\"sub-heading\">Your team invitation has cancelled by an admin</p>"
						+ "</div>";

			}
			
			// A link flagged for a user with a password, whose membership is already ACCEPTED,
			// shows the already-accepted box and changes nothing.
			if(isUserSet(request) && dbOrgData.getUserOrg().getInvitationStatus().equalsIgnoreCase(UserInvitationType.ACCEPTED.toString())) {
				StringBuilder builder = new StringBuilder();
			    String message= "<div class=\"status-box\">"
							+"<div class=\"img-container\">"
							+"	<img src=\"assets/yc-images/img-status2.svg\" alt=\"Invitation Accepted\">"
							+"</div>"
							+"	<h1 class=\"heading\">Invitation Accepted!</h1>"
							+"	<p class=\"sub-heading\">You have already accepted Invitation</p>"
							+"</div>"; 
					
					builder.append(message);
				    return builder.toString();
			}

			UserDAO userDao = new UserDAO();

			User user = userDao.select(userId);
			// A user without a password gets null, and the membership stays as it is.
			if (!StringUtil.isValid(user.getPassword())) {
				return null;
			}

			// Marks the membership ACCEPTED before postVerification runs for this user and org.
			new UserOrgDAO().updateInvitationStatusByUserIdOrgId(
					UserInvitationType.ACCEPTED.toString(),
					user.getUserId(), orgId);

			YCCloudAccountVerificationServlet.postVerification(user, orgId,
					request);
			return "<div class=\"status-box\">"
					+ "<div class=\"img-container\">"
					+ "	<img src=\"assets/yc-images/img-status1.svg\" alt=\"Invitation Accepted\">"
					+ "</div>"
					+ "	<h1 class=\"heading\">Invitation Accepted!</h1>"
					+ "	<div class=\"button-container\">"
					+ "	<a class=\"btn-app btn-fill-primary btn-full-width\" href=\"yc-dashboard-calendar.jsp"
					+ "\"\">Go to Dashboard</a>"
					+ "	</div>" + "</div>";

		} catch (Exception e) {
			s_logger.error("Failed to get message "
					+ ExceptionUtil.getDetails(e));
			return "<div class=\"status-box\">"
					+ "<div class=\"img-container\">"
					+ "	<img src=\"assets/yc-images/img-status2.svg\" alt=\"Unexpected Error\">"
					+ "</div>"
					+ "	<h1 class=\"heading\">Unexpected Error</h1>"
					+ "	<p class=\"sub-heading\">Your team invitation link is not working please reach out your admin</p>"
					+ "</div>";
		}

	}

	/**
	 * Decodes and decrypts the id parameter the same way getMessage does and loads that user,
	 * returning null when none is found. Bad input throws to the caller, since this method has no
	 * catch.
	 */
	public static User getUserDetails(HttpServletRequest request)
			throws NumberFormatException, Exception {
		String idParam = request.getParameter("id");
		int userId = Integer.valueOf(AESUtil.decrypt(
				CodecUtil.base64Decode(idParam), "AES_KEY_PLACEHOLDER"));

		UserDAO userDao = new UserDAO();

		User user = userDao.select(userId);
		if (user == null) {
			return null;
		}

		return user;
	}

}
