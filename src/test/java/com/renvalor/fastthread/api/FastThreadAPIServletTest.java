package com.renvalor.fastthread.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** POST thread dumps to /threaddump-api as a user with an API key. */
public class FastThreadAPIServletTest {
	private static final int USER_ID = (int) (System.nanoTime() % 1_000_000_000);
	private static final String KEY = "ft-key-" + USER_ID;

	@BeforeAll
	public static void apiKey() {
		new APIAccessDAO().insert(USER_ID, KEY, 20, 24, "127.0.0.1");
	}

	private static String post(String apiKey, String resource, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/threaddump-api");
		request.setParameter("apiKey", apiKey);
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		request.setContent(Files.readAllBytes(Paths.get("src/test/resources/fastthread/" + resource)));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadAPIServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	public void analysesThreeDumpsAsJson() throws Exception {
		JSONObject json = new JSONObject(post(KEY, "sigquit-three-dumps.txt"));
		assertEquals(3, json.getJSONArray("threadDumpReport").length(), json.toString());
		assertEquals(21, json.getJSONArray("threadDumpReport").getJSONObject(0).getInt("threadCount"));
		assertTrue(json.getString("webReport").contains("my-thread-report.jsp?p="));
		assertTrue(json.getJSONArray("threadsStuckInBlockedState").toString().contains("socket-reader"), json.toString());
	}

	@Test
	public void answersInXmlWhenAsked() throws Exception {
		String xml = post(KEY, "jstack-deadlock.txt", "accept", "xml");
		assertTrue(xml.startsWith("<fastthreadResponse>") && xml.contains("<threadDumpReport>"), xml);
	}

	@Test
	public void refusesAnUnknownKey() throws Exception {
		JSONObject json = new JSONObject(post("no-such-key", "jstack-deadlock.txt"));
		assertEquals("Not Authorized to access the API", json.getJSONObject("fault").getString("reason"));
	}
}
