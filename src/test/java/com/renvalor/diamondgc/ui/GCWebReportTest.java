/*
 * Drives the GC report servlets with Spring mock requests. They work on a copy of the serial JDK 8
 * sample, placed under the upload folder before the tests run. A report is addressed by the Base64
 * of its file path, passed as p. MyGCReportServlet answers with the page to show and leaves its
 * HTML builders and share link in the session, where the data exporter later reads them on the
 * same session. The remaining tests cover the duration table, ratings, thresholds and the
 * dashboard with report deletion, and they depend on the database.
 */
package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.entity.User;
import com.renvalor.common.servlet.DeleteReportServlet;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.dashboard.DashboardInitializer;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.entity.ReviewsModel;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.dashboard.GCReportHTMLBuilder;
import com.renvalor.util.CodecUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * The web report of a GC log stored under uploadDir, and the pages around it.
 */
public class GCWebReportTest {
	/**
	 * Base64 of the stored copy's path, set once in storeLog and shared by every test.
	 */
	private static String p;

	@BeforeAll
	public static void storeLog() throws Exception {
		// Falls back to java.io.tmpdir when -DuploadDir is unset. createDirectories does nothing
		// if the folder already exists.
		Path dir = Paths.get(System.getProperty("uploadDir", System.getProperty("java.io.tmpdir")), "gcreport-test");
		Files.createDirectories(dir);
		// The source path is relative, so the tests must run from the project root. The nanoTime
		// suffix gives each run a new file, because Files.copy fails when the target already
		// exists.
		Path log = Files.copy(Paths.get("src/test/resources/gc/jdk8-serial.log"), dir.resolve("serial-" + System.nanoTime() + ".log"));
		p = CodecUtil.base64Encode(log.toString());
	}

	/**
	 * Each test builds a new servlet, so init runs before every call. HttpServlet.service
	 * dispatches on the request method, POST here, to doPost.
	 */
	private static MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
		servlet.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/**
	 * Pairs are name, value. The i + 1 bound drops a trailing name that has no value, and
	 * setParameter replaces any earlier value under the same name.
	 */
	private static MockHttpServletRequest request(MockHttpSession session, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setSession(session);
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		return request;
	}

	@Test
	public void opensTheReportOfAStoredLog() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The body holds only the page path; the report itself is built into the session
		// attributes checked next.
		assertEquals("./diamondgc-report.jsp", call(new MyGCReportServlet(), request(session, "p", p)).getContentAsString());
		HTMLBuilders hbs = (HTMLBuilders) session.getAttribute(HTMLBuilders.HTML_BUILDERS);
		assertTrue(hbs.gcDurationHTMLBuilder.toGCDurationSummary().contains("<table"));
		assertNotNull(hbs.isHappyFace);
		// The share link ends with the report page and the same p, with no channel when none was
		// sent.
		assertTrue(String.valueOf(session.getAttribute("shareURL")).endsWith("my-gc-report.jsp?p=" + p));
	}

	@Test
	public void theShareLinkOfAnAPIReportKeepsItsChannel() throws Exception {
		MockHttpSession session = new MockHttpSession();
		call(new MyGCReportServlet(), request(session, "p", p, "channel", "API"));
		// A channel parameter is carried over into the share link.
		assertTrue(String.valueOf(session.getAttribute("shareURL")).endsWith("my-gc-report.jsp?p=" + p + "&channel=API"));
	}

	@Test
	public void aMissingLogGoesToTheErrorPage() throws Exception {
		MockHttpSession session = new MockHttpSession();
		String missing = CodecUtil.base64Encode("/no/such/gc.log");
		// A path that decodes to no file leads to the error page and puts an error message in the
		// session.
		assertEquals("./gc-error.jsp", call(new MyGCReportServlet(), request(session, "p", missing)).getContentAsString());
		assertNotNull(session.getAttribute("error"));
	}

	@Test
	public void aLogOutsideTheUploadFolderGoesToTheErrorPage() throws Exception {
		// The file exists and holds the same log, but its path lies outside the upload folder, and
		// it is refused just like a missing one.
		String outside = CodecUtil.base64Encode(Paths.get("src/test/resources/gc/jdk8-serial.log").toAbsolutePath().toString());
		assertEquals("./gc-error.jsp", call(new MyGCReportServlet(), request(new MockHttpSession(), "p", outside)).getContentAsString());
	}

	@Test
	public void computesTheDurationTableForAnotherInterval() throws Exception {
		// With i=2 and tu=ms, the table's first range reads 0 - 2.
		String body = call(new GCDurationComputeServlet(), request(new MockHttpSession(), "p", p, "i", "2", "tu", "ms")).getContentAsString();
		JSONObject json = new JSONObject(body);
		assertTrue(json.getString("tableContents").contains("0 - 2"), body);
	}

	@Test
	public void refusesAnUnknownTimeUnit() throws Exception {
		// Only the unit differs from the previous test, and the whole body is UNIT_INVALID.
		assertEquals(GCDurationComputeServlet.UNIT_INVALID, call(new GCDurationComputeServlet(), request(new MockHttpSession(), "p", p, "i", "2", "tu", "hours")).getContentAsString());
	}

	@Test
	public void exportsTheEventsAsJson() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// This call must come first on this session. The exporter gets no p and reads the report
		// the previous call left in the session.
		call(new MyGCReportServlet(), request(session, "p", p));
		JSONObject json = new JSONObject(call(new DataExporterServlet(), request(session, "d", "GC_DURATION")).getContentAsString());
		// Three events, as HotSpotGCParserTest finds in the same serial log.
		assertEquals(3, json.getJSONArray("gcEvents").length());
	}

	@Test
	public void ratesAReportAndShowsTheRatings() throws Exception {
		String txn = "gc-txn-" + System.nanoTime();
		// Each run uses a new transaction id. The view check uses >= 1 because the database may
		// already hold ratings from other runs.
		call(new RatingServlet(), request(new MockHttpSession(), "rate_value", "5", "filePath_value", p, "oTxnId_value", txn));
		MockHttpSession session = new MockHttpSession();
		call(new ViewRatingServlet(), request(session));
		assertTrue(((ReviewsModel) session.getAttribute("ReviewsModel")).getStarRating5() >= 1);
	}

	@Test
	public void setsAThreshold() throws Exception {
		MockHttpSession session = new MockHttpSession();
		User user = new User();
		// The remainder is under 10^9 in magnitude, so the int cast cannot overflow.
		user.setUserId((int) (System.nanoTime() % 1_000_000_000));
		session.setAttribute("user", user);
		MockHttpServletRequest request = request(session, "pausetime", "2", "throughput", "98");
		call(new ThresholdServlet(), request);
		// The servlet reports success through the STATUS request attribute, and the DAO read
		// confirms that the pause limit was stored.
		assertEquals(Boolean.TRUE, request.getAttribute("STATUS"));
		assertEquals(2f, new com.renvalor.diamondgc.dao.GCThresholdDAO().selectByUserId(user.getUserId()).getPauseTimeLimit());
	}

	@Test
	public void showsTheUsersReportsOnTheDashboardAndDeletesOne() throws Exception {
		User user = new User();
		user.setUserId((int) (System.nanoTime() % 1_000_000_000));
		// init gives the new user six WEB reports, one of them Sample_G1_GC.log.
		DashboardInitializer.init(user);
		MockHttpServletRequest page = request(new MockHttpSession());
		GCReportHTMLBuilder dashboard = new GCReportHTMLBuilder(user, ReportType.WEB, page);
		assertEquals(6, dashboard.getTotalReportCount());
		assertTrue(dashboard.getReportTable().contains("Sample_G1_GC.log"));

		List<GCReport> reports = new GCReportDAO().selectAllReportsByType_Active(user.getUserId(), ReportType.WEB);
		// userId and application are sent Base64-encoded, while reportId is plain; reports.get(0)
		// is the report to delete.
		String[] params = { "userId", CodecUtil.base64Encode(String.valueOf(user.getUserId())),
				"application", CodecUtil.base64Encode(com.renvalor.util.App.GC_EASY.toString()), "reportId", String.valueOf(reports.get(0).getId()) };
		// another signed-in user can't delete them
		MockHttpSession other = new MockHttpSession();
		User otherUser = new User();
		otherUser.setUserId(user.getUserId() + 1);
		other.setAttribute("user", otherUser);
		// Sent from another user's session, the delete fails and the count stays at six.
		assertEquals(DeleteReportServlet.FAILED_MSG, call(new DeleteReportServlet(), request(other, params)).getContentAsString());
		assertEquals(6, new GCReportHTMLBuilder(user, ReportType.WEB, page).getTotalReportCount());

		MockHttpSession session = new MockHttpSession();
		session.setAttribute("user", user);
		// From the owner's session, the same parameters delete the report, leaving five.
		assertEquals("SUCCESS", call(new DeleteReportServlet(), request(session, params)).getContentAsString());
		assertEquals(5, new GCReportHTMLBuilder(user, ReportType.WEB, page).getTotalReportCount());
	}
}
