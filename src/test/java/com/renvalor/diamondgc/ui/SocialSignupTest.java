/*
 * Signs users up through the Google, LinkedIn and Twitter servlets. It checks the stored user, the
 * session user and, for LinkedIn, the mail that was sent. Requests go through the
 * AccountsTestSupport post and call helpers, and uniqueEmail and nanoTime-based ids keep each
 * run's users apart in the shared database. The Twitter test follows the whole redirect chain: the
 * start servlet's redirect, an HTTP call to TwitterStandIn, and the callback run on the same
 * session.
 */
package com.renvalor.diamondgc.ui;

import static com.renvalor.common.AccountsTestSupport.call;
import static com.renvalor.common.AccountsTestSupport.mailWith;
import static com.renvalor.common.AccountsTestSupport.post;
import static com.renvalor.common.AccountsTestSupport.standIn;
import static com.renvalor.common.AccountsTestSupport.uniqueEmail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.servlet.SignupServletInternal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.TwitterStandIn;

/** Sign-up through the Google, LinkedIn and Twitter handlers, against MariaDB and the Twitter stand-in. */
class SocialSignupTest {

	@Test
	void googleSignUpCreatesTheUserAndLinksAnExistingEmail() throws Exception {
		String googleUserId = "g" + System.nanoTime();
		String email = uniqueEmail("google");
		MockHttpServletRequest request = post("googleUserId", googleUserId, "name", "ann", "emailAddress", email, "pictureUrl", "http://127.0.0.1/p.png");
		// The handler answers "true" on success and puts the new user in the request's session.
		assertEquals("true", call(new GCSignupServletGoogle(), request).getContentAsString());
		assertEquals(email, new UserDAO().selectByGoogleUserId(googleUserId).getEmail());
		assertEquals("ann", ((User) request.getSession().getAttribute("user")).getName());

		String existing = uniqueEmail("google-existing");
		// An internal signup first creates an account with this email.
		call(new SignupServletInternal(), post("name", "bob", "emailId", existing, "password", "Secret@12", "companyName", "Acme", "terms", "on"));
		String otherGoogleId = "g" + System.nanoTime();
		call(new GCSignupServletGoogle(), post("googleUserId", otherGoogleId, "name", "bob", "emailAddress", existing, "pictureUrl", "p"));
		// A Google signup whose email already has an account attaches the Google id to that user
		// instead of creating another.
		assertEquals(new UserDAO().selectByEmail(existing).getUserId(), new UserDAO().selectByGoogleUserId(otherGoogleId).getUserId());
	}

	@Test
	void linkedInSignUpCreatesTheUserAndMailsTheTeam() throws Exception {
		String linkedinId = "l" + System.nanoTime();
		String email = uniqueEmail("linkedin");
		MockHttpServletRequest request = post("linkedinId", linkedinId, "firstName", "ann", "lastName", "lee", "emailAddress", email, "pictureUrl", "p", "companyName", "Acme");
		assertEquals("true", call(new GCSignupServletLinkedIn(), request).getContentAsString());
		User user = new UserDAO().selectByLinkedinId(linkedinId);
		assertEquals("Acme", user.getEnterprise());
		// The session name is built from the first and last names with capitals, so ann and lee
		// give Ann Lee.
		assertEquals("Ann Lee", ((User) request.getSession().getAttribute("user")).getName());
		// mailWith finds the mail sent for this address, and its subject announces the new user.
		assertEquals("A New User Signed In", mailWith(email).getString("subject"));
		// A second post with the same LinkedIn id and none of the other fields answers "false".
		assertEquals("false", call(new GCSignupServletLinkedIn(), post("linkedinId", linkedinId)).getContentAsString());
	}

	@Test
	void twitterSignUpRunsFromTheStartThroughTwitterToTheDashboard() throws Exception {
		// Starts TwitterStandIn on its PORT through standIn before any request reaches it.
		standIn(TwitterStandIn.PORT, TwitterStandIn::start);
		MockHttpServletRequest start = new MockHttpServletRequest("GET", "/gc-signup-twitter-start");
		String authentication = call(new GCSignupServletTwitterStart(), start).getRedirectedUrl();
		// HttpClient does not follow redirects by default, so the response keeps the Location
		// header pointing at the callback.
		HttpResponse<Void> twitter = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authentication)).build(), BodyHandlers.discarding());
		URI callback = URI.create(twitter.headers().firstValue("Location").get());
		// Only the callback path is compared; the query carries the values the callback servlet
		// needs.
		assertEquals("http://localhost/gc-signup-twitter", callback.toString().replaceAll("\\?.*", ""));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", callback.getPath());
		// Each query pair is split at its first '=' with no URL decoding. A pair without '=' would
		// make substring throw.
		for (String param : callback.getQuery().split("&")) {
			request.addParameter(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		// Reusing the start request's session gives the callback whatever the start servlet stored
		// there, such as the request token checked at the end.
		request.setSession(start.getSession());
		MockHttpServletResponse response = call(new GCSignupServletTwitter(), request);
		// Success redirects to the web dashboard, and the user is stored under
		// TwitterStandIn.USER_ID with its EMAIL.
		assertEquals("./gc-dashboard-web.jsp", response.getRedirectedUrl());
		User user = new UserDAO().selectByTwitterUserId(String.valueOf(TwitterStandIn.USER_ID));
		assertNotNull(user);
		assertEquals(TwitterStandIn.EMAIL, ((User) request.getSession().getAttribute("user")).getEmail());
		// The request token is removed from the session once the callback has run.
		assertEquals(null, request.getSession().getAttribute("requestToken"));
	}
}
