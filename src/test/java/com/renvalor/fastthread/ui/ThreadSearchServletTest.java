/*
 * Calls ThreadSearchServlet with a session that already holds an analysed dump and checks the JSON
 * it returns.
 */
package com.renvalor.fastthread.ui;

import static com.renvalor.fastthread.FastThreadTestSupport.analyze;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ThreadSearchServletTest {

	@Test
	public void searchesThreadsByAStackWord() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/thread-search");
		// The servlet searches the result stored under index 1. Having it there is also why
		// isSessionExpired comes back "false".
		request.getSession().setAttribute("fastThreadAnalysisResult1", analyze("jstack-blocked.txt"));
		request.setParameter("search", "lambda$main$1");
		// The word and the state filter are applied together, which leaves the two BLOCKED threads
		// whose stack contains lambda$main$1.
		request.setParameter("threadStateSelectedValues", "BLOCKED");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ThreadSearchServlet().doPost(request, response);
		JSONObject json = new JSONObject(response.getContentAsString());
		assertEquals(2, json.getInt("count"));
		assertTrue(json.getString("panels").contains("blocked-2"));
		assertEquals("false", json.getString("isSessionExpired"));
	}
}
