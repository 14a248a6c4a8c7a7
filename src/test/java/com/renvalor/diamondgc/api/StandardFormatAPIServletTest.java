/*
 * Drives StandardFormatAPIServlet.doPost directly with Spring mock request and response objects.
 * Each test posts a GC log resource as the raw body and reads back the JSON or XML the servlet
 * writes. A key is stored in the database once, before any test runs, and the post helper carries
 * it as the apiKey parameter except in the refusal checks. The expected figures match those the
 * parser tests assert for the same logs, shown here in megabytes.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.api.BaseAPIServlet;

import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * POST a GC log to /std-format-api, as a client holding an API key does. Needs the database (the key is looked up
 * there) and -DuploadDir.
 */
public class StandardFormatAPIServletTest {

	/**
	 * A random suffix gives each run a key that is not already stored, so the insert in issueKey
	 * does not meet one left by an earlier run.
	 */
	private static final String KEY = "std-" + UUID.randomUUID();

	@BeforeAll
	public static void issueKey() {
		new APIAccessDAO().insert(1, KEY, 1000, 1, "127.0.0.1");
	}

	/**
	 * Parameters come as name, value pairs; an odd count makes params[i + 1] throw
	 * ArrayIndexOutOfBoundsException. addParameter appends, so a repeated name would carry several
	 * values.
	 */
	private static MockHttpServletResponse post(byte[] body, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/std-format-api");
		request.setContent(body);
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new StandardFormatAPIServlet().doPost(request, response);
		return response;
	}

	/**
	 * Reads a whole classpath resource under /gc. A missing name makes getResourceAsStream return
	 * null, and readAllBytes then throws NullPointerException.
	 */
	private static byte[] log(String name) throws Exception {
		try (InputStream in = StandardFormatAPIServletTest.class.getResourceAsStream("/gc/" + name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void ibmLogGivesEachCollectionStandardized() throws Exception {
		MockHttpServletResponse response = post(log("ibm-gencon.log"), "apiKey", KEY);
		JSONArray events = new JSONObject(response.getContentAsString()).getJSONArray("gcEvents");
		assertEquals(3, events.length());
		JSONObject first = events.getJSONObject(0);
		assertEquals("2026-12-17T02:40:05.100+0000", first.getString("timeStamp"));
		assertEquals("YOUNG", first.getString("gcType"));
		assertEquals(0.0125, first.getDouble("pauseDurationInSecs"), 1e-6);
		// 128.0 mb and 20.0 mb are 131072 KB and 20480 KB divided by 1024, the overall sizes
		// IBMGCParserTest asserts for this same event.
		assertEquals("128.0 mb", first.getString("heapSizeBeforeGC"));
		assertEquals("20.0 mb", first.getString("heapSizeAfterGC"));
		assertEquals("FULL", events.getJSONObject(2).getString("gcType"));
		// 96.0 mb is 98304 KB divided by 1024.
		assertEquals("96.0 mb", events.getJSONObject(2).getString("heapSizeAfterGC"));
	}

	@Test
	public void unifiedLogWrittenByThisJdk() throws Exception {
		JSONArray events = new JSONObject(post(log("unified-parallel.log"), "apiKey", KEY).getContentAsString()).getJSONArray("gcEvents");
		assertEquals(3, events.length());
		// Here timeStamp is a seconds figure written as text, not a date string as in the IBM
		// case.
		assertEquals("0.118", events.getJSONObject(0).getString("timeStamp"));
	}

	@Test
	public void xmlWhenAskedFor() throws Exception {
		// accept=xml switches both the body and the content type to XML. startsWith lets the
		// content type carry a charset suffix.
		MockHttpServletResponse response = post(log("ibm-gencon.log"), "apiKey", KEY, "accept", "xml");
		assertTrue(response.getContentType().startsWith("application/xml"), response.getContentType());
		assertTrue(response.getContentAsString().trim().startsWith("<"), response.getContentAsString());
	}

	@Test
	public void missingOrWrongKeyAndEmptyBodyAreRefused() throws Exception {
		// Each refusal is reported in the response body and found by substring against the
		// BaseAPIServlet constants. The empty-body case still sends a valid key, so only the
		// missing content can trigger NO_CONTENT.
		assertTrue(post(log("ibm-gencon.log")).getContentAsString().contains(BaseAPIServlet.API_KEY_MISSING));
		assertTrue(post(log("ibm-gencon.log"), "apiKey", "no-such-key").getContentAsString().contains(BaseAPIServlet.NOT_AUTHORIZED));
		assertTrue(post(new byte[0], "apiKey", KEY).getContentAsString().contains(BaseAPIServlet.NO_CONTENT));
	}
}
