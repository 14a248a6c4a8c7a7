/*
 * Posts an app log through the receiver servlet, then asks the app log page servlet for the first
 * page of its table view. It checks the returned JSON for table markup, matching rows, a row
 * count, graph data points and the date format. A request for a time with no stored incident must
 * get an empty body.
 */
package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.api.YCReceiverServlet;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** An agent posts an incident's app log; the app log page then gets its table and graph data. */
class CyriZoHTMLServletTest {

	static {
		// Incidents are written under uploadDir, so a temporary one is set unless a value was
		// given from outside.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/ycrash-test-" + System.nanoTime());
		}
	}

	/**
	 * The upload and the page request use the same device and API key, so the page finds what the
	 * post stored.
	 */
	static MockHttpServletRequest incident(String ts) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		request.getSession().setAttribute("apiKey", "k1");
		request.setParameter("apiKey", "applog@k1");
		request.setParameter("de", "web02");
		request.setParameter("ts", ts);
		return request;
	}

	static String page(String ts) throws Exception {
		MockHttpServletRequest request = incident(ts);
		// The page request asks for ascending order, the first page, up to 50 rows, no search text
		// and the table view.
		request.setParameter("orderType", "asc");
		request.setParameter("page", "1");
		request.setParameter("limit", "50");
		request.setParameter("searchText", "");
		request.setParameter("viewType", "tableView");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new CyriZoHTMLServlet().doGet(request, response);
		return response.getContentAsString();
	}

	@Test
	void appLogOfIncidentIsShownAsTableAndGraphs() throws Exception {
		MockHttpServletRequest post = incident("2026-12-17T03-10-00");
		post.setParameter("dt", "applog");
		// The log4j fixture is read from the test classpath and posted as the app log.
		post.setContent(Files.readAllBytes(Paths.get(getClass().getResource("/cyrizo/log4j.log").toURI())));
		MockHttpServletResponse posted = new MockHttpServletResponse();
		new YCReceiverServlet().doPost(post, posted);
		assertEquals("true", posted.getContentAsString());

		JSONObject page = new JSONObject(page("2026-12-17T03-10-00"));
		assertTrue(page.getString("logTable").contains("<th"), page.toString());
		assertTrue(page.getString("logTableRows").contains("Payment failed"), page.toString());
		assertTrue(page.getInt("rowsCount") > 0);
		// Graph data arrives as a script tag that declares errorDatapoints as an array of objects.
		assertTrue(page.getString("errorJSON").startsWith("<script>var errorDatapoints=[{"), page.toString());
		// The time axis format is expected to be hours and minutes.
		assertEquals("HH:mm", page.getString("dateFormat"));

		// One minute later there is no incident, and the servlet answers with an empty body.
		assertEquals("", page("2026-12-17T03-11-00"));
	}
}
