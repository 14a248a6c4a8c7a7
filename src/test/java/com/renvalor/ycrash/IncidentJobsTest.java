/*
 * Drives one incident through the agent receiver, the fin endpoint, the calendar, tagging, search
 * and the report loaders, calling the servlets directly with mock requests. The ordered test
 * methods share the incident directory on disk: the first test creates it, later tests read its
 * files, the tags written by the fourth are what the fifth searches for, and the seventh checks
 * that the first test's top.txt survives. A second incident at TS2, posted with the key of a real
 * database user, feeds the thread dump and GC report checks. Running one method alone therefore
 * does not give it the state it expects.
 */
package com.renvalor.ycrash;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.ui.DashboardCalendarServlet;
import com.renvalor.ycrash.ui.RCABuilderServlet;
import com.renvalor.ycrash.ui.RecentIncidentsSearchServlet;
import com.renvalor.ycrash.ui.ReportLoaderFTServlet;
import com.renvalor.ycrash.ui.ReportLoaderGCServlet;
import com.renvalor.ycrash.ui.ReportLoaderServlet;
import com.renvalor.ycrash.ui.TagServlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * An agent posts an incident to /yc-receiver and finishes it with /yc-fin; the incident is then
 * on the dashboards, can be tagged, searched and its report loaded.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IncidentJobsTest {

	static {
		// Set in the static initializer, before any test touches storage, and only when absent, so
		// a value given on the command line or by an earlier test class in the same JVM wins;
		// otherwise nanoTime gives each run a fresh directory.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/ycrash-test-" + System.nanoTime());
		}
	}

	static final String TS = "2026-12-17T02-33-20";
	/** A second incident of the same app and host, the month before, with a thread dump and a GC log. */
	static final String TS2 = "2026-10-30T02-40-00";

	/**
	 * Builds the request every endpoint here shares: de and app are always web01 and shop, and the
	 * session holds k1, the key part of the accepted parameter jobs@k1, while jobs@wrong is
	 * refused.
	 */
	static MockHttpServletRequest incidentRequest(String apiKey) {
		return incidentRequest(apiKey, TS);
	}

	static MockHttpServletRequest incidentRequest(String apiKey, String ts) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		// A null key leaves the parameter out; the tag, search and loader calls use this, and the
		// receiver must refuse it.
		if (apiKey != null) {
			request.setParameter("apiKey", apiKey);
		}
		request.getSession().setAttribute("apiKey", "k1");
		request.setParameter("de", "web01");
		request.setParameter("app", "shop");
		request.setParameter("ts", ts);
		return request;
	}

	/**
	 * Posts one artifact: dt names its type and the body is the raw content; the receiver's text
	 * answer comes back, "true" on success.
	 */
	static String post(String apiKey, String dataType, String content) throws Exception {
		return post(apiKey, TS, dataType, content);
	}

	static String post(String apiKey, String ts, String dataType, String content) throws Exception {
		MockHttpServletRequest request = incidentRequest(apiKey, ts);
		request.setParameter("dt", dataType);
		request.setContent(content.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doPost(request, response);
		return response.getContentAsString();
	}

	static File incidentDir() {
		return incidentDir(TS);
	}

	/**
	 * Mirrors the storage layout: the first ten characters of ts, with dashes turned into slashes,
	 * become the year, month and day folders, then web01 and shop, then the time after the T as
	 * the last folder.
	 */
	static File incidentDir(String ts) {
		return new File(FileUtil.getYcrashDir(), "jobs/" + ts.substring(0, 10).replace('-', '/') + "/web01/shop/" + ts.substring(11));
	}

	@Test
	@Order(1)
	void agentPostsArtifactsAndFinishes() throws Exception {
		// The key's part before the @ is jobs, the same name later calls pass as ou and the top
		// folder incidentDir expects; the meta artifact is expected to land as metadata.txt.
		assertEquals("true", post("jobs@k1", "meta", "hostName=web01\nappName=shop\nprocessId=27813\n"));
		assertEquals("true", post("jobs@k1", "top", String.join("\n", lines("top.txt"))));
		assertEquals("true", post("jobs@k1", "df", String.join("\n", lines("df.txt"))));
		assertTrue(new File(incidentDir(), "metadata.txt").exists());
		assertEquals(lines("top.txt"), Files.readAllLines(new File(incidentDir(), "top.txt").toPath()));

		MockHttpServletResponse response = new MockHttpServletResponse();
		// Fin closes the incident whose artifacts were posted above, matched by the same de, app
		// and ts.
		new YCFinServlet().doPost(incidentRequest("jobs@k1"), response);
		assertEquals("true", response.getContentAsString());
	}

	@Test
	@Order(2)
	void missingOrWrongApiKeyIsRefused() throws Exception {
		assertFalse("true".equals(post(null, "ps", "PID CMD\n1 init\n")));
		assertFalse("true".equals(post("jobs@wrong", "ps", "PID CMD\n1 init\n")));
		// ps was never accepted, so the refused posts must leave no ps.txt in the existing
		// incident directory.
		assertFalse(new File(incidentDir(), "ps.txt").exists());
	}

	@Test
	@Order(3)
	void incidentShowsOnCalendar() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("year", "2026");
		request.setParameter("month", "12");
		request.setParameter("date", "17");
		// The calendar for the incident's day counts one incident; the TS2 incident lies in
		// another month and is only posted by the eighth test.
		request.setParameter("ou", "jobs");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DashboardCalendarServlet().doGet(request, response);
		JSONObject json = new JSONObject(response.getContentAsString());
		assertEquals(1, json.getInt("totalIncidents"));
		assertTrue(json.getString("events").contains("yc-report.jsp?ou=jobs&de=web01&app=shop&ts=" + TS));
		assertTrue(json.getString("events").contains("shop web01"));
	}

	@Test
	@Order(4)
	void tagIncident() throws Exception {
		MockHttpServletRequest request = incidentRequest(null);
		request.setParameter("ou", "jobs");
		// Tags arrive separated by semicolons and are stored comma separated in notes.txt, while
		// the HTML answer escapes angle brackets: prod;<oom> becomes tags=prod,<oom> on disk and
		// &lt;oom&gt; in the response.
		request.setParameter("tags", "prod;<oom>");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new TagServlet().doPost(request, response);
		assertTrue(response.getContentAsString().contains("&lt;oom&gt;"));
		assertTrue(Files.readAllLines(new File(incidentDir(), "notes.txt").toPath()).contains("tags=prod,<oom>"));
	}

	@Test
	@Order(5)
	void searchRecentIncidents() throws Exception {
		// shop matches the app name, prod matches only the tag written by tagIncident, so this
		// line depends on that test having run, and nomatch yields the empty-result panel.
		assertTrue(search("shop").contains("yc-report.jsp?ou=jobs&de=web01&app=shop&ts=" + TS));
		assertTrue(search("prod").contains("shop @ web01"));
		assertTrue(search("nomatch").contains("No recent incidents"));
	}

	static String search(String text) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The range covers the month of TS but not that of TS2.
		request.setParameter("startDate", "2026-12-01");
		request.setParameter("endDate", "2026-12-31");
		request.setParameter("appName", text);
		request.setParameter("ou", "jobs");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new RecentIncidentsSearchServlet().doGet(request, response);
		return new JSONObject(response.getContentAsString()).getString("incidentPanels");
	}

	@Test
	@Order(6)
	void loadReportWithoutThreadDumpShowsNoData() throws Exception {
		// No td artifact was posted for TS, so the thread report loader forwards to the no-data
		// page with dumpType=td and the incident's parameters.
		assertEquals("/yc-report-no-data.jsp?dumpType=td&ou=jobs&de=web01&app=shop&ts=" + TS, load(new ReportLoaderFTServlet(), TS));
	}

	@Test
	@Order(7)
	void emptyUploadIsRefused() throws Exception {
		// An empty body is refused with a No content message and must not overwrite the top.txt
		// stored by the first test.
		assertTrue(post("jobs@k1", "top", "").contains("No content"));
		assertEquals(lines("top.txt"), Files.readAllLines(new File(incidentDir(), "top.txt").toPath()));
	}

	/** A key of a user in the database, as the analysis servlets the receiver calls look it up. */
	static String userKey() {
		// nanoTime keeps the e-mail and the key unique across runs against the same database.
		String key = "jobs-key-" + System.nanoTime();
		User user = new User();
		user.setEmail(key + "@test.example");
		user.setUserType(UserType.BASIC);
		user.setFtUserType(UserType.BASIC);
		new UserDAO().insert(user);
		// The user is read back by e-mail to get the id that the API access row is keyed on.
		new APIAccessDAO().insert(new UserDAO().selectByEmail(user.getEmail()).getUserId(), key, 20, 24, "127.0.0.1");
		return key;
	}

	static String load(ReportLoaderServlet servlet, String ts) throws Exception {
		// init runs before doGet, as a container would; the loaders forward rather than write a
		// body, so the forwarded URL is the result.
		servlet.init(new MockServletConfig());
		MockHttpServletRequest request = incidentRequest(null, ts);
		request.setParameter("ou", "jobs");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		return response.getForwardedUrl();
	}

	@Test
	@Order(8)
	void threadDumpAndGCReportsLoad() throws Exception {
		String key = userKey();
		// TS2 makes these artifacts a separate incident; the key belongs to the user just
		// inserted, again with jobs before the @.
		assertEquals("true", post("jobs@" + key, TS2, "td", Files.readString(Paths.get("src/test/resources/fastthread/jstack-blocked.txt"))));
		assertEquals("true", post("jobs@" + key, TS2, "gc", Files.readString(Paths.get("src/test/resources/gc/jdk8-g1.log"))));
		// The receiver is expected to store the thread dump analysis as td-api-response.json in
		// the incident folder; its first problem names the stuck holder thread from the jstack
		// fixture.
		JSONArray problems = new JSONObject(Files.readString(new File(incidentDir(TS2), "td-api-response.json").toPath()))
				.getJSONArray("threadDumpReport").getJSONObject(0).getJSONArray("problem");
		assertTrue(problems.getJSONObject(0).getString("description").contains("'holder' thread is stuck"), problems.toString());
		String parameters = "?ou=jobs&de=web01&app=shop&ts=" + TS2;
		assertEquals("/ft-thread-report.jsp" + parameters, load(new ReportLoaderFTServlet(), TS2));
		assertEquals("/diamondgc-report.jsp" + parameters, load(new ReportLoaderGCServlet(), TS2));

		// The root cause builder reads the same TS2 incident and must show the thread problem
		// among the app issues.
		MockHttpServletRequest request = incidentRequest(null, TS2);
		request.setParameter("ou", "jobs");
		MockHttpServletResponse response = new MockHttpServletResponse();
		RCABuilderServlet.doProcess(request, response);
		assertTrue(new JSONObject(response.getContentAsString()).getString("appIssues").contains("'holder' thread is stuck"));
	}
}
