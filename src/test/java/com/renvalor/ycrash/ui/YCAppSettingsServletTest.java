/*
 * Drives the app settings servlet with a session that holds an org and a user, then checks the
 * settings row and the history table in the database. The first save creates the settings and
 * records the saving user. A second save by another user changes them in place, keeps the same
 * settings ID, updates the history user and refreshes the copy cached in the session. A session
 * without org and user gets status false.
 */
package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.entity.User;
import com.renvalor.entity.Org;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.entity.YCAppsettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** A team admin saves the app settings, changes them, and reads them back with their history. */
class YCAppSettingsServletTest {

	/**
	 * Arguments are taken as name and value pairs, and the loop bound drops a trailing name that
	 * has no value.
	 */
	static JSONObject save(MockHttpSession session, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-app-settings");
		request.setSession(session);
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCAppSettingsServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	/**
	 * Reads the user ID recorded in the history table for the settings, or -1 when there is no
	 * history row.
	 */
	static int lastUpdatedUser(int appSettingsId) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("SELECT last_updated_user FROM ycc_app_settings_history WHERE app_settings_id = ?")) {
			statement.setInt(1, appSettingsId);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getInt(1) : -1;
			}
		}
	}

	@Test
	void settingsAreSavedChangedAndShown() throws Exception {
		// An org ID taken from the clock and kept below a billion so it fits in an int, which
		// makes clashes with earlier runs unlikely.
		int orgId = (int) (System.nanoTime() % 1_000_000_000L);
		Org org = new Org();
		org.setOrgId(orgId);
		User admin = new User();
		admin.setUserId(7);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("org", org);
		session.setAttribute("user", admin);

		assertFalse(save(new MockHttpSession(), "maskStatus", "true").getBoolean("status"));

		JSONObject first = save(session, "maskStatus", "true", "maskText", "40%", "headlineStatus", "true", "headlineText", "Freeze", "deleteStatus", "true", "deleteAdmin", "true");
		assertTrue(first.getBoolean("status"), first.toString());
		YCAppsettings stored = new YCAppSettingsDAO().selectByOrgId(orgId);
		assertEquals("40%", stored.getMaskHeapDataText());
		// With only deleteAdmin set, delete access is stored as Admin. Adding deleteMember in the
		// second save stores All.
		assertEquals("Admin", stored.getAdminMemberAccess());
		int id = new YCAppSettingsDAO().getAppSettingsId(orgId);
		assertEquals(7, lastUpdatedUser(id));

		User member = new User();
		member.setUserId(8);
		session.setAttribute("user", member);
		JSONObject second = save(session, "maskStatus", "false", "headlineStatus", "true", "headlineText", "Release day", "deleteStatus", "true", "deleteAdmin", "true", "deleteMember", "true");
		assertTrue(second.getBoolean("status"), second.toString());
		// The results HTML shows the new headline with its space removed.
		assertTrue(second.getString("results").contains("Releaseday"), second.getString("results"));
		stored = new YCAppSettingsDAO().selectByOrgId(orgId);
		assertFalse(stored.getMaskHeapDataStatus());
		assertEquals("All", stored.getAdminMemberAccess());
		// The second save updates the existing settings row instead of adding a new one.
		assertEquals(id, new YCAppSettingsDAO().getAppSettingsId(orgId));
		assertEquals(8, lastUpdatedUser(id));
		// The servlet also replaces the settings cached in the session under ycappSettings.
		assertEquals(stored.getHeadLineStatusText(), ((YCAppsettings) session.getAttribute("ycappSettings")).getHeadLineStatusText());
	}
}
