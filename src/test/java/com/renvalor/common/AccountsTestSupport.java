package com.renvalor.common;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Helpers of the account tests: requests to servlets, unique e-mails, stand-ins started once,
 * and the mails that arrived at maildev (.ci/maildev.sh).
 */
public class AccountsTestSupport {

	public static final String GC = Base64.getEncoder().encodeToString("GCeasy".getBytes());
	private static final Set<Integer> s_started = new HashSet<>();

	public static String uniqueEmail(String prefix) {
		return prefix + System.nanoTime() + "@accounts.test";
	}

	/** A POST with the given name/value pairs, for GCeasy. */
	public static MockHttpServletRequest post(String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.addParameter("a", GC);
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	public static MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	public interface Starter {
		void start() throws IOException;
	}

	/** Starts a stand-in of stubs/java/standin once per test run. */
	public static synchronized void standIn(int port, Starter starter) throws IOException {
		if (s_started.add(port)) {
			starter.start();
		}
	}

	/** The latest mail at maildev (within 10 seconds) whose addresses, subject or body contain the text, or null. */
	public static JSONObject mailWith(String text) throws Exception {
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		for (int i = 0; i < 50; i++) {
			String body = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:1080/api/email")).build(), HttpResponse.BodyHandlers.ofString()).body();
			JSONArray mails = new JSONArray(body);
			for (int m = mails.length() - 1; m >= 0; m--) {
				if (mails.getJSONObject(m).toString().contains(text)) {
					return mails.getJSONObject(m);
				}
			}
			Thread.sleep(200);
		}
		return null;
	}
}
