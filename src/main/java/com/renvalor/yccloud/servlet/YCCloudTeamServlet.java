/*
 * Handles JSON requests from the logged-in session user to create, switch to or delete a team,
 * choosing the action from the "type" parameter. doProcess builds one Response and passes it to a
 * static handler, which fills in its status and message. The finally block then writes the
 * Response as JSON, so handlers report failure through it rather than by throwing. Team names join
 * a prefix taken from the user's email with the team name by "--". Deleting a team removes its
 * dependent rows before the org row, then clears the last-visited org of every user who pointed to
 * it.
 */
package com.renvalor.yccloud.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.OrgDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.common.entity.User;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.dao.YCReportDAO;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCCloudTeamServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCCloudTeamServlet.class);

	public static final String CREATE_TEAM = "create-team"; 
	public static final String CREATE_TEAM_FAILED_MSG = "Failed to create Team";
	public static final String DUPLICATE_TEAM_NAME_FAILED_MSG = "Team name is already taken!";

	public static final String SWITCH_CALENDER_DASHBOARD = "switchCalenderDashboard";
	public static final String FAILED_DASHBOARD_MSG = "Failed to switch dashboard.";
	public static final String FAILED_TEAM_NAME = "Please enter team name.";
	public static final String DASH_DASH_MAIN = "--main";
	public static final String DELETE_TEAM = "delete-team";
	
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
 		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		
		try {
			HttpSession session = request.getSession();
			User loggedInUser = (User) session.getAttribute("user");
			
			// With no user in the session this returns early, and the finally block still writes
			// the failure Response.
			if(loggedInUser == null) {
				res.setStatus(false);
				res.setMessage("Sorry! Failed to send request.");
				return;
			}
			
			String type = request.getParameter("type");
			// A missing "type" makes the switch throw NullPointerException, which the catch turns
			// into status false with an empty message. An unrecognized type matches no case, so
			// the Response is written as constructed.
			switch (type) {
			case CREATE_TEAM:
				createTeam(loggedInUser, res, request);
				break;	
				
			case SWITCH_CALENDER_DASHBOARD:
				switchCalenderDashboard(loggedInUser, res, request);
				break;	
				
			case DELETE_TEAM:
				deleteTeam(loggedInUser, res, request);
				break;
			}
			
		} catch(Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("");
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	public static void createTeam(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			
			String teamName = request.getParameter("name");
			if(!StringUtil.isValid(teamName)) {
				res.setStatus(false);
				res.setMessage(FAILED_TEAM_NAME);
				return;
			}
		
			StringBuilder emailBuilder = new StringBuilder();
			String emailDomain = loggedInUser.getEmail().substring(loggedInUser.getEmail().indexOf("@")+1).replace(".", "-");
			emailBuilder.append(emailDomain.toLowerCase());
			if(!SignupUtil.isCorporateEmailId(loggedInUser.getEmail())) {
				String userName = loggedInUser.getEmail().substring(0, loggedInUser.getEmail().indexOf("@")).replace(".", "-");
				emailBuilder.append("-").append(userName.toLowerCase());
			}
			// Prefix and team name are joined by "--", e.g. "acme-co-uk--sales". Only the prefix
			// is lowercased; teamName keeps the case it was sent in.
			String orgnizationName = emailBuilder.toString().toLowerCase()+"-"+ "-"+teamName;
			List<Org> orgNameList = new UserOrgDAO().selectAllJoinedDataByOrgName(orgnizationName);
			
			// Any existing org joined under this exact name blocks creation.
			if(!orgNameList.isEmpty()) {
				res.setStatus(false);
				res.setMessage(DUPLICATE_TEAM_NAME_FAILED_MSG);
				return;
			}
			
			List<Org> orgData = new UserOrgDAO().selectAllJoinedDataByUserId(loggedInUser.getUserId());
			// orgName stays empty unless the user belongs to exactly one org, so the rename branch
			// below only applies in that case.
			String orgName = orgData.size() == 1 ? orgData.get(0).getOrgName() : "" ;
				
			// A user's only org still carrying the "--main" name is renamed in place rather than a
			// second team being made. For example, "acme-co-uk--main" with team "sales" becomes
			// "acme-co-uk--sales", keeping everything before the first "--".
			if(orgData.size() == 1 && orgName.contains(DASH_DASH_MAIN)) {
				String domainName = orgName.substring(0, orgName.indexOf("--"));
				String updatedTeamName = domainName.toLowerCase()+"-"+ "-"+teamName;
				new OrgDAO().updateOrgNameByOrgId(updatedTeamName, orgData.get(0).getOrgId());
			} else {
				YCCloudAccountVerificationServlet.createTeam(loggedInUser, teamName);		}
			
			res.setStatus(true);
		} catch (Exception e) {
			s_logger.error("Failed to create team: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(CREATE_TEAM_FAILED_MSG);
		}
		
	}

	public static void switchCalenderDashboard(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			String orgId = request.getParameter("orgId");
			if(!StringUtil.isValid(orgId)) {
				res.setStatus(false);
				res.setMessage(FAILED_DASHBOARD_MSG);
				return ;
			}
			
			// A non-numeric orgId makes parseInt throw, which is reported as FAILED_DASHBOARD_MSG.
			// The user's last-visited org is stored before the session is refreshed.
			new UserDAO().updateLastVisitedOrgByUserId(Integer.parseInt(orgId), loggedInUser.getUserId());
			Org dbOrgData = new UserOrgDAO().selectJoinedDataByUserIdOrgId(loggedInUser.getUserId(), Integer.parseInt(orgId));
			// The old "apiKey" and "org" attributes are cleared so that nothing from the previous
			// team stays in the session once the new org is set.
			request.getSession().removeAttribute("apiKey");
			request.getSession().removeAttribute("org");
			CloudUtil.setOrgInSession(dbOrgData, request);
			
			res.setStatus(true);
		} catch (Exception e) {
			s_logger.error("Failed to update team name in calendar dashboard: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_DASHBOARD_MSG);
		}
	}

	public static void deleteTeam(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			String orgName = request.getParameter("orgName");
			Org orgInfo = new OrgDAO().selectByOrgName(orgName);
			// Only an admin of the named org may delete it; anyone else gets a failure message and
			// nothing is removed.
			if(!YCCloudAddTeamMemberServlet.isLoggedInUserAdminInOrg(loggedInUser, orgInfo.getOrgId())) {
				res.setStatus(false);
				res.setMessage("Failed to delete team");
				return;
			}
			
			// Threshold, app settings, report and membership rows for the org are deleted before
			// the org row itself.
			new YCThresholdDAO().deleteByOrgId(orgInfo.getOrgId());
			new YCAppSettingsDAO().deleteByOrgId(orgInfo.getOrgId());
			new YCReportDAO().deleteByOrgId(orgInfo.getOrgId());
			new UserOrgDAO().deleteByOrgId(orgInfo.getOrgId());
			new OrgDAO().deleteByOrgId(orgInfo.getOrgId());
			// Users whose last-visited org was the deleted one are reset to org id 0.
			List<User> users = new UserDAO().selectUserByLastVisitedOrgId(orgInfo.getOrgId());
			for(User user: users) {
				new UserDAO().updateLastVisitedOrgByUserId(0, user.getUserId());
			}
			res.setStatus(true);
		}catch(Exception e) {
			s_logger.error("Failed to delete team: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("Failed to delete team");
		}
	}
	

}
