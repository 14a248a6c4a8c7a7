/*
 * Posts thread-dump files to FastThreadAPIServlet with an API key and reads the JSON or XML
 * answer. The key, and the BASIC user behind it, are written to the database once before the tests
 * run. The post helper copies parameters in pairs and sends a resource file as the request body.
 * One test then follows the answer's webReport link into FastThreadS3ProcessServlet.
 */
package com.renvalor.fastthread.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.util.S3TestSupport;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** POST thread dumps to /threaddump-api as a user with an API key. */
public class FastThreadAPIServletTest {
	/**
	 * A nanoTime suffix makes both the key and the user's email new on each run, so the inserts do
	 * not collide with rows left by earlier runs.
	 */
	private static final String KEY = "ft-key-" + System.nanoTime();

	/** The usage limit check wants a user behind the key. */
	@BeforeAll
	public static void apiKey() {
		User user = new User();
		user.setEmail(KEY + "@test.example");
		user.setUserType(UserType.BASIC);
		user.setFtUserType(UserType.BASIC);
		new UserDAO().insert(user);
		// The user has to be read back by email to get the id the insert produced, because the API
		// access row refers to the user by that id.
		new APIAccessDAO().insert(new UserDAO().selectByEmail(user.getEmail()).getUserId(), KEY, 20, 24, "127.0.0.1");
	}

	private static String post(String apiKey, String resource, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/threaddump-api");
		request.setParameter("apiKey", apiKey);
		// Parameters come as name/value pairs, and the check i + 1 < length quietly drops an
		// unpaired last name.
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		// The path is relative to the working directory, so the tests expect to run from the
		// project root.
		request.setContent(Files.readAllBytes(Paths.get("src/test/resources/fastthread/" + resource)));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadAPIServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	public void analysesThreeDumpsAsJson() throws Exception {
		JSONObject json = new JSONObject(post(KEY, "sigquit-three-dumps.txt"));
		// One file holding three dumps gives three report entries. The first entry's count of 21
		// matches the per-dump thread count the parser test expects for this file.
		assertEquals(3, json.getJSONArray("threadDumpReport").length(), json.toString());
		assertEquals(21, json.getJSONArray("threadDumpReport").getJSONObject(0).getInt("threadCount"));
		assertTrue(json.getString("webReport").contains("my-thread-report.jsp?p="));
		assertTrue(json.getJSONArray("threadsStuckInBlockedState").toString().contains("socket-reader"), json.toString());
		assertTrue(json.getJSONArray("threadsRemainingInRunnableState").toString().contains("spinner"), json.toString());
	}

	@Test
	public void theReportLinkReadsTheDumpFromTheAPIBucket() throws Exception {
		// Switches to a local S3 before posting, so the dump the API stores and the one the report
		// servlet reads come from the same place.
		S3TestSupport.useLocalS3();
		String link = new JSONObject(post(KEY, "jstack-deadlock.txt")).getString("webReport");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		// Copies every name=value pair after the '?' into request parameters as raw text, with no
		// URL decoding, and splits each pair at its first '='.
		for (String param : link.substring(link.indexOf('?') + 1).split("&")) {
			request.setParameter(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doPost(request, response);
		// The process servlet answers with the page to forward to, and this shows it found and
		// analysed the stored dump.
		assertEquals("./ft-thread-report.jsp", response.getContentAsString());
	}

	@Test
	public void answersInXmlWhenAsked() throws Exception {
		String xml = post(KEY, "jstack-deadlock.txt", "accept", "xml");
		// The parameter accept=xml switches the answer format, and the XML root element is
		// fastthreadResponse.
		assertTrue(xml.startsWith("<fastthreadResponse>") && xml.contains("<threadDumpReport>"), xml);
	}

	@Test
	public void refusesAnUnknownKey() throws Exception {
		JSONObject json = new JSONObject(post("no-such-key", "jstack-deadlock.txt"));
		// An unknown key is turned away with a fault object in JSON rather than an exception.
		assertEquals("Not Authorized to access the API", json.getJSONObject("fault").getString("reason"));
	}
}
