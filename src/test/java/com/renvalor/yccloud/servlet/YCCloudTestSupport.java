package com.renvalor.yccloud.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.common.servlet.SignupServletInternal;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import javax.servlet.http.HttpServlet;

import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Helpers of the cloud account tests: a new signed-up user per test, with a mail domain of its own. */
public class YCCloudTestSupport {

	public static String uniqueEmail(String user) {
		return user + "@t" + System.nanoTime() + ".test";
	}

	/** The org name that a team of this (corporate) e-mail gets. */
	public static String orgName(String email, String team) {
		return email.substring(email.indexOf('@') + 1).replace(".", "-") + "--" + team;
	}

	/** Signs up a new user; the returned session holds it. */
	public static MockHttpSession signUp(String email) throws Exception {
		MockHttpServletRequest request = post(new MockHttpSession(), "name", "ann", "emailId", email, "password", "Secret@12", "companyName", "Acme",
				"terms", "on", "a", CodecUtil.base64Encode(App.YC.toString()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new SignupServletInternal().service(request, response);
		assertEquals("true", response.getContentAsString());
		return (MockHttpSession) request.getSession();
	}

	public static MockHttpServletRequest post(MockHttpSession session, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setSession(session);
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	/** Calls the servlet and returns its JSON answer. */
	public static JSONObject call(HttpServlet servlet, MockHttpSession session, String... params) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(post(session, params), response);
		return new JSONObject(response.getContentAsString());
	}
}
