/*
 * Walks a team member through the team servlets against MariaDB, reading invitation mail from
 * maildev. An admin signs up, creates a team and adds a member, whose invitation link is opened,
 * first to set a password and then to accept. The member is invited to a second team, updated to
 * admin, listed and removed. All steps share the admin's session and database rows, so they must
 * run in this order.
 */
package com.renvalor.yccloud.servlet;

import static com.renvalor.yccloud.servlet.YCCloudTestSupport.call;
import static com.renvalor.yccloud.servlet.YCCloudTestSupport.orgName;
import static com.renvalor.yccloud.servlet.YCCloudTestSupport.post;
import static com.renvalor.yccloud.servlet.YCCloudTestSupport.signUp;
import static com.renvalor.yccloud.servlet.YCCloudTestSupport.uniqueEmail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.servlet.ResetPasswordServlet;
import com.renvalor.common.entity.User;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.util.CodecUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Team member jobs through the servlets, against MariaDB, with the invitation mail at maildev. */
class YCCloudAddTeamMemberServletTest {

	/** The HTML of the latest mail to the address at maildev, waiting up to 10 seconds. */
	static String mailTo(String email) throws Exception {
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		// Up to 50 polls with 200 ms pauses, about 10 seconds in all.
		for (int i = 0; i < 50; i++) {
			JSONArray mails = new JSONArray(client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:1080/api/email")).build(),
					HttpResponse.BodyHandlers.ofString()).body());
			// The list is read from its end, so the last matching entry in maildev's list is the
			// one returned.
			for (int m = mails.length() - 1; m >= 0; m--) {
				// The recipient array's JSON text is searched as a substring, so any mail whose
				// recipients contain the address matches.
				if (mails.getJSONObject(m).getJSONArray("to").toString().contains(email)) {
					return mails.getJSONObject(m).getString("html");
				}
			}
			Thread.sleep(200);
		}
		// Null when no mail to the address arrives within the polls.
		return null;
	}

	/** Opens the invitation link of the mail in the session. */
	static MockHttpServletRequest openInvitation(String html, MockHttpSession session) throws Exception {
		// Accepts both '&' and '&amp;' between parameters, since the link sits in HTML; the groups
		// capture id, orgId and the one-character isUs.
		Matcher link = Pattern.compile("yc-invitation-accepted\\?id=([^&]+)&(?:amp;)?orgId=([^&]+)&(?:amp;)?isUs=(\\w)").matcher(html);
		assertTrue(link.find(), html);
		MockHttpServletRequest request = post(session, "id", link.group(1), "orgId", link.group(2), "isUs", link.group(3));
		// The link is followed as a GET, so the request built with the post helper is switched to
		// GET.
		request.setMethod("GET");
		new YCCloudInvitationAcceptedServlet().service(request, new MockHttpServletResponse());
		return request;
	}

	@Test
	void addInviteAcceptUpdateMakeAdminAndRemoveAMember() throws Exception {
		// A unique address per run keeps both the database rows and maildev's mails apart between
		// runs.
		String admin = uniqueEmail("ann");
		MockHttpSession session = signUp(admin);
		call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "alpha");
		// The stored team name is derived from the admin's address and the given name by orgName.
		Org team = new OrgDAO().selectByOrgName(orgName(admin, "alpha"));
		String orgId = String.valueOf(team.getOrgId());
		// The member's address shares the unique part of the admin's, so it too is new on each
		// run.
		String member = admin.replace("ann@", "bob@");

		// jsonData is an array of member objects; here there is one member for the alpha team.
		String json = new JSONArray().put(new JSONObject().put("name", "Bob").put("emailId", member).put("isAdmin", false)
				.put("teamName", "alpha").put("orgId", orgId)).toString();
		assertTrue(call(new YCCloudAddTeamMemberServlet(), session, "type", "add", "jsonData", json).getBoolean("status"));
		User bob = new UserDAO().selectByEmail(member);
		// Right after the add, the member's invitation in the team is SENT.
		assertEquals("SENT", new UserOrgDAO().selectJoinedDataByUserEmail(team.getOrgId(), member).get(0).getInvitationStatus());
		// Adding the same address to the same team again is refused with SAME_EMAIL_MSG.
		assertEquals(YCCloudAddTeamMemberServlet.SAME_EMAIL_MSG,
				call(new YCCloudAddTeamMemberServlet(), session, "type", "add", "jsonData", json).getString("message"));

		// Bob has no password yet: the link asks for one, then accepts.
		String html = mailTo(member);
		assertNotNull(html);
		MockHttpServletRequest accepted = openInvitation(html, new MockHttpSession());
		// With no password yet, the link sets no message; instead it gives the invited user and a
		// reset key used below.
		assertNull(accepted.getAttribute("message"));
		assertEquals(bob.getUserId(), ((User) accepted.getAttribute("invitedUser")).getUserId());
		MockHttpServletResponse passwordSet = new MockHttpServletResponse();
		// The user id is sent Base64-encoded, together with the reset key from the invitation
		// request.
		new ResetPasswordServlet().service(post(new MockHttpSession(), "userId", CodecUtil.base64Encode(String.valueOf(bob.getUserId())),
				"key", (String) accepted.getAttribute("resetKey"), "password", "Secret@12", "confirm_password", "Secret@12"), passwordSet);
		// The reset servlet answers "true" in the body when the password is set.
		assertEquals("true", passwordSet.getContentAsString());
		MockHttpSession bobSession = new MockHttpSession();
		// With a password set, opening the same link in a fresh session accepts the invitation and
		// puts the user and team into that session.
		assertTrue(((String) openInvitation(html, bobSession).getAttribute("message")).contains("Invitation Accepted!"));
		assertEquals(member, ((User) bobSession.getAttribute("user")).getEmail());
		assertEquals(team.getOrgId(), ((Org) bobSession.getAttribute("org")).getOrgId());
		// The membership row is now ACCEPTED.
		assertEquals("ACCEPTED", new UserOrgDAO().selectJoinedDataByUserIdOrgId(bob.getUserId(), team.getOrgId()).getUserOrg().getInvitationStatus());

		// Bob invited again, to another team: his id in the new link is another cipher text, and the link opens.
		call(new YCCloudTeamServlet(), session, "type", "create-team", "name", "beta");
		Org beta = new OrgDAO().selectByOrgName(orgName(admin, "beta"));
		assertTrue(call(new YCCloudAddTeamMemberServlet(), session, "type", "add", "jsonData", new JSONArray().put(new JSONObject().put("name", "Bob")
				.put("emailId", member).put("isAdmin", false).put("teamName", "beta").put("orgId", String.valueOf(beta.getOrgId()))).toString()).getBoolean("status"));
		String betaHtml = mailTo(member);
		// mailTo may still return the alpha mail until the beta one arrives, so it polls up to 50
		// more times for text naming team beta.
		for (int i = 0; i < 50 && !betaHtml.contains("team beta"); i++) {
			Thread.sleep(200);
			betaHtml = mailTo(member);
		}
		// Captures the id parameter up to the first '&' to compare the two links.
		Pattern id = Pattern.compile("\\?id=([^&]+)&");
		Matcher alphaId = id.matcher(html);
		Matcher betaId = id.matcher(betaHtml);
		assertTrue(alphaId.find() && betaId.find());
		// The same member gets a different id cipher text in each invitation.
		assertNotEquals(alphaId.group(1), betaId.group(1));
		assertTrue(((String) openInvitation(betaHtml, new MockHttpSession()).getAttribute("message")).contains("Invitation Accepted!"));

		// The update is keyed by the member's address and the team id; isAdmin "true" makes the
		// member a team admin.
		assertTrue(call(new YCCloudAddTeamMemberServlet(), session, "type", "update", "name", "Bobby", "emailId", member, "isAdmin", "true",
				"orgId", orgId).getBoolean("status"));
		UserOrg bobInTeam = new UserOrgDAO().selectJoinedDataByUserEmail(team.getOrgId(), member).get(0);
		assertEquals("Bobby", bobInTeam.getName());
		assertTrue(bobInTeam.isYCAdmin());
		// The user table built from the admin's session lists the team and the updated member.
		String table = YCCloudAddTeamMemberServlet.buildUserTable(post(session));
		assertTrue(table.contains("alpha") && table.contains("Bobby") && table.contains(member), table);

		assertTrue(call(new YCCloudAddTeamMemberServlet(), session, "type", "delete", "emailId", member, "orgId", orgId).getBoolean("status"));
		// After delete the member has no row in the team.
		assertTrue(new UserOrgDAO().selectJoinedDataByUserEmail(team.getOrgId(), member).isEmpty());
		// A delete without emailId answers status false.
		assertFalse(call(new YCCloudAddTeamMemberServlet(), session, "type", "delete", "orgId", orgId).getBoolean("status"));
	}
}
