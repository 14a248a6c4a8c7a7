/*
 * Runs SAMLFilter on mock page requests. With SAML left off, the request reaches the chain. With
 * the private switch forced on by reflection, a session that is not signed in is redirected to the
 * identity provider. That provider's HTML form answer is then fed to the filter's static helpers
 * as the assertion consumer page would, after which the same session passes. The reset after each
 * test keeps the forced switch from reaching other tests.
 */
package com.renvalor.framework.servlet;

import static com.renvalor.common.AccountsTestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import standin.SamlIdpStandIn;

/** SAML sign-in against the identity-provider stand-in that saml.xml names. */
class SAMLFilterTest {

	@AfterEach
	void reset() {
		// Clears the static enabled flag that the second test sets by reflection, so the order in
		// which tests run does not matter.
		SAMLFilter.resetIsSAMLEnabled();
	}

	/**
	 * Runs one filter pass. MockFilterChain.getRequest() stays null when the filter did not call
	 * the chain, which is how the tests tell a pass from a redirect.
	 */
	static MockFilterChain filter(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		new SAMLFilter().doFilter(request, response, chain);
		return chain;
	}

	/**
	 * Fixes the request host and port, and takes the session from the caller so a sign-in carries
	 * over to a later request.
	 */
	static MockHttpServletRequest page(MockHttpSession session) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/gc-index.jsp");
		request.setServerName("127.0.0.1");
		request.setServerPort(8080);
		request.setSession(session);
		return request;
	}

	@Test
	void samlIsOffByDefault() throws Exception {
		assertNotNull(filter(page(new MockHttpSession()), new MockHttpServletResponse()).getRequest());
	}

	@Test
	void protectedPageGoesToTheIdentityProviderAndBackSignedIn() throws Exception {
		// Makes the identity provider available on SamlIdpStandIn.PORT before the filter redirects
		// to it.
		standIn(SamlIdpStandIn.PORT, SamlIdpStandIn::start);
		// Forces the private static field to TRUE, so the filter acts as if SAML were configured
		// on.
		Field enabled = SAMLFilter.class.getDeclaredField("s_isSAMLEnabled");
		enabled.setAccessible(true);
		enabled.set(null, Boolean.TRUE);
		MockHttpSession session = new MockHttpSession();

		MockHttpServletResponse response = new MockHttpServletResponse();
		// A null chain request means the filter stopped and sent a redirect instead.
		assertNull(filter(page(session), response).getRequest());
		String idpURL = response.getRedirectedUrl();
		assertTrue(idpURL.startsWith("http://127.0.0.1:9103/sso?SAMLRequest="), idpURL);

		// Follows the redirect with a real HTTP/1.1 client, which returns the identity provider's
		// HTML form. The two regexes pull out its action URL and its hidden SAMLResponse value.
		String form = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(idpURL)).build(), HttpResponse.BodyHandlers.ofString()).body();
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
		Matcher samlResponse = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(form);
		assertTrue(action.find() && samlResponse.find(), form);
		assertTrue(action.group(1).endsWith("/index.jsp"), action.group(1));

		// what the assertion consumer page (index.jsp) does with the posted answer
		MockHttpServletRequest acs = new MockHttpServletRequest("POST", "/index.jsp");
		acs.setSession(session);
		acs.addParameter("SAMLResponse", samlResponse.group(1));
		// Chains the static helpers as the consumer page does: the request's contents go to
		// getAuthenticatedUser, and initializeSession stores that user in the session under
		// AUTH_USER.
		SAMLFilter.initializeSession(acs, SAMLFilter.getAuthenticatedUser(SAMLFilter.printRequestContents(acs)));
		assertEquals(SamlIdpStandIn.USER, session.getAttribute(SAMLFilter.AUTH_USER));

		// The same session, now signed in, lets the page request through to the chain.
		assertNotNull(filter(page(session), new MockHttpServletResponse()).getRequest());
	}
}
