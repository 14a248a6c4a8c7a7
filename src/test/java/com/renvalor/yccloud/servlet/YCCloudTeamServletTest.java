/*
 * Signs up a fresh user per test through the support helpers, posts form parameters to the profile
 * and team servlets, and checks each JSON answer together with what the DAOs read back from
 * MariaDB and what the session holds afterwards. Each test makes its own users with unique e-mail
 * domains, so tests share no rows and can run in any order.
 */
package com.renvalor.yccloud.servlet;

import static com.renvalor.yccloud.servlet.YCCloudTestSupport.call;
import static com.renvalor.yccloud.servlet.YCCloudTestSupport.orgName;
import static com.renvalor.yccloud.servlet.YCCloudTestSupport.post;
import static com.renvalor.yccloud.servlet.YCCloudTestSupport.signUp;
import static com.renvalor.yccloud.servlet.YCCloudTestSupport.uniqueEmail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.Org;
import com.renvalor.ycrash.ui.menu.YCMenuItemType;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Profile and team jobs of the cloud account through the servlets, against MariaDB. */
class YCCloudTeamServletTest {

	@Test
	void editProfileSavesTheDetailsAndRefusesAnotherUsersEmail() throws Exception {
		String email = uniqueEmail("ann");
		MockHttpSession session = signUp(email);
		String newEmail = uniqueEmail("anna");
		// Changes all three profile fields at once; the new address is unique too, so this first
		// call is expected to succeed.
		JSONObject res = call(new YCMyProfileServlet(), session, "name", "Anna", "emailId", newEmail, "phoneNum", "12345");
		assertTrue(res.getBoolean("status"), res.toString());
		User user = new UserDAO().selectByEmail(newEmail);
		assertEquals("Anna", user.getName());
		assertEquals("12345", user.getPhoneNum());
		// The session's user must carry the new address as well, not only the database row.
		assertEquals(newEmail, ((User) session.getAttribute("user")).getEmail());

		String other = uniqueEmail("bob");
		signUp(other);
		// Asking for the address the second sign-up already owns must fail with the named message
		// and leave the stored address as it was; the row is re-read by id because a lookup by
		// e-mail would now find the other user.
		res = call(new YCMyProfileServlet(), session, "name", "Anna", "emailId", other, "phoneNum", "1");
		assertFalse(res.getBoolean("status"));
		assertEquals(YCMyProfileServlet.EXISTING_EMAIL_ERROR_MSG, res.getString("message"));
		assertEquals(newEmail, new UserDAO().select(user.getUserId()).getEmail());
	}

	@Test
	void createSwitchAndDeleteATeam() throws Exception {
		String email = uniqueEmail("ann");
		MockHttpSession session = signUp(email);
		int userId = ((User) session.getAttribute("user")).getUserId();
		assertTrue(call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "alpha").getBoolean("status"));
		JSONObject res = call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "alpha");
		assertEquals(YCCloudTeamServlet.DUPLICATE_TEAM_NAME_FAILED_MSG, res.getString("message"));
		assertTrue(call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "beta").getBoolean("status"));
		Org alpha = new OrgDAO().selectByOrgName(orgName(email, "alpha"));
		Org beta = new OrgDAO().selectByOrgName(orgName(email, "beta"));
		// The creator is expected to be the YC admin of the new org.
		assertTrue(new UserOrgDAO().selectJoinedDataByUserIdOrgId(userId, beta.getOrgId()).getUserOrg().isYCAdmin());

		// Switching puts the chosen org in the session and records it as last visited; exactly one
		// user, this one, has beta as the last visited org.
		assertTrue(call(new YCCloudTeamServlet(), session, "type", "switchCalenderDashboard", "orgId", String.valueOf(beta.getOrgId())).getBoolean("status"));
		assertEquals(orgName(email, "beta"), ((Org) session.getAttribute("org")).getOrgName());
		assertEquals(1, new UserDAO().selectUserByLastVisitedOrgId(beta.getOrgId()).size());

		MockHttpSession other = signUp(uniqueEmail("bob"));
		// A user outside the account is refused, and the owner's admin membership of alpha must
		// survive the attempt.
		assertFalse(call(new YCCloudTeamServlet(), other, "type", "delete-team", "orgName", orgName(email, "alpha")).getBoolean("status"));
		assertTrue(new UserOrgDAO().selectJoinedDataByUserIdOrgId(userId, alpha.getOrgId()).getUserOrg().isYCAdmin());

		// Deleting by org name removes both the org and the user's membership of it, leaving
		// exactly one membership.
		assertTrue(call(new YCCloudTeamServlet(), session, "type", "delete-team", "orgName", orgName(email, "alpha")).getBoolean("status"));
		assertNull(new OrgDAO().selectByOrgName(orgName(email, "alpha")));
		assertNull(new UserOrgDAO().selectJoinedDataByUserIdOrgId(userId, alpha.getOrgId()));
		assertEquals(1, new UserOrgDAO().selectAllJoinedDataByUserId(userId).size());
	}

	/** The licence has no user limit feature: the menu hides Close Session instead of failing the page. */
	@Test
	void menuOfASignedInUserHidesCloseSession() throws Exception {
		// The request carries only the signed-up session and no parameters.
		List<MenuItem> menu = YCMenuItemType.buildMenu(post(signUp(uniqueEmail("ann"))));
		assertTrue(menu.stream().anyMatch(item -> item.getType() == YCMenuItemType.UserAvatar));
		assertFalse(menu.stream().anyMatch(item -> item.getType() == YCMenuItemType.CloseSession));
	}
}
