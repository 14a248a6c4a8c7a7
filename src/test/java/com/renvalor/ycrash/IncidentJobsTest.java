package com.renvalor.ycrash;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.ui.DashboardCalendarServlet;
import com.renvalor.ycrash.ui.RecentIncidentsSearchServlet;
import com.renvalor.ycrash.ui.ReportLoaderFTServlet;
import com.renvalor.ycrash.ui.TagServlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/ycrash-test-" + System.nanoTime());
		}
	}

	static final String TS = "2026-12-17T02-33-20";

	static MockHttpServletRequest incidentRequest(String apiKey) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		if (apiKey != null) {
			request.setParameter("apiKey", apiKey);
		}
		request.getSession().setAttribute("apiKey", "k1");
		request.setParameter("de", "web01");
		request.setParameter("app", "shop");
		request.setParameter("ts", TS);
		return request;
	}

	static String post(String apiKey, String dataType, String content) throws Exception {
		MockHttpServletRequest request = incidentRequest(apiKey);
		request.setParameter("dt", dataType);
		request.setContent(content.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doPost(request, response);
		return response.getContentAsString();
	}

	static File incidentDir() {
		return new File(FileUtil.getYcrashDir(), "jobs/2026/12/17/web01/shop/02-33-20");
	}

	@Test
	@Order(1)
	void agentPostsArtifactsAndFinishes() throws Exception {
		assertEquals("true", post("jobs@k1", "meta", "hostName=web01\nappName=shop\nprocessId=27813\n"));
		assertEquals("true", post("jobs@k1", "top", String.join("\n", lines("top.txt"))));
		assertEquals("true", post("jobs@k1", "df", String.join("\n", lines("df.txt"))));
		assertTrue(new File(incidentDir(), "metadata.txt").exists());
		assertEquals(lines("top.txt"), Files.readAllLines(new File(incidentDir(), "top.txt").toPath()));

		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCFinServlet().doPost(incidentRequest("jobs@k1"), response);
		assertEquals("true", response.getContentAsString());
	}

	@Test
	@Order(2)
	void missingOrWrongApiKeyIsRefused() throws Exception {
		assertFalse("true".equals(post(null, "ps", "PID CMD\n1 init\n")));
		assertFalse("true".equals(post("jobs@wrong", "ps", "PID CMD\n1 init\n")));
		assertFalse(new File(incidentDir(), "ps.txt").exists());
	}

	@Test
	@Order(3)
	void incidentShowsOnCalendar() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("year", "2026");
		request.setParameter("month", "12");
		request.setParameter("date", "17");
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
		request.setParameter("tags", "prod;<oom>");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new TagServlet().doPost(request, response);
		assertTrue(response.getContentAsString().contains("&lt;oom&gt;"));
		assertTrue(Files.readAllLines(new File(incidentDir(), "notes.txt").toPath()).contains("tags=prod,<oom>"));
	}

	@Test
	@Order(5)
	void searchRecentIncidents() throws Exception {
		assertTrue(search("shop").contains("yc-report.jsp?ou=jobs&de=web01&app=shop&ts=" + TS));
		assertTrue(search("prod").contains("shop @ web01"));
		assertTrue(search("nomatch").contains("No recent incidents"));
	}

	static String search(String text) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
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
		ReportLoaderFTServlet servlet = new ReportLoaderFTServlet();
		servlet.init(new MockServletConfig());
		MockHttpServletRequest request = incidentRequest(null);
		request.setParameter("ou", "jobs");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		assertEquals("/yc-report-no-data.jsp?dumpType=td&ou=jobs&de=web01&app=shop&ts=" + TS, response.getForwardedUrl());
	}
}
