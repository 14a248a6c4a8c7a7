/*
 * Sends quote, demo-request and registration forms to their servlets, checks the forwards, status
 * attributes and stored rows, and then finds the resulting mail by its unique address through
 * mailWith. setUp runs once per class: it starts the captcha checker through standIn and makes
 * sure the block list holds the test domain, which the registration refusal depends on. Fresh
 * addresses keep repeated runs against the same database from clashing.
 */
package com.renvalor.common.servlet;

import static com.renvalor.common.AccountsTestSupport.call;
import static com.renvalor.common.AccountsTestSupport.mailWith;
import static com.renvalor.common.AccountsTestSupport.post;
import static com.renvalor.common.AccountsTestSupport.standIn;
import static com.renvalor.common.AccountsTestSupport.uniqueEmail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.dao.UserTouchDAO;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import standin.CaptchaStandIn;

/** Quote, demo request and registration jobs through the servlets, with the captcha stand-in. */
class InquiryServletsTest {

	/**
	 * This is the only domain the class adds to the block list; registration must refuse any
	 * address on it.
	 */
	static final String BLOCKED_DOMAIN = "blocked-domain.test";

	@BeforeAll
	static void setUp() throws Exception {
		// standIn keys on the port, so this call does nothing if another test class has already
		// started the checker in this run.
		standIn(CaptchaStandIn.PORT, CaptchaStandIn::start);
		// INSERT ... SELECT FROM DUAL WHERE NOT EXISTS adds the row only when it is missing, so a
		// second run leaves one row rather than a duplicate.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("INSERT INTO block_list (bad_domain_name) SELECT ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM block_list WHERE bad_domain_name = ?)")) {
			// The same domain fills both placeholders: the value to insert and the value to look
			// for.
			statement.setString(1, BLOCKED_DOMAIN);
			statement.setString(2, BLOCKED_DOMAIN);
			statement.execute();
		}
	}

	/**
	 * Fills every field with values the success test shows are accepted, so a test that changes
	 * one field sees a single reason for refusal.
	 */
	static MockHttpServletRequest quote(String email, String country) {
		return post("name", "ann", "emailId", email, "country", country, "phoneNum", "123", "noOfSeats", "5",
				"interestedInAPI", "yes", "comments", "hello", "g-recaptcha-response", "token");
	}

	@Test
	void quoteIsSavedAndMailedToSales() throws Exception {
		String email = uniqueEmail("quote");
		MockHttpServletRequest request = quote(email, "India");
		MockHttpServletResponse response = call(new GetQuoteServlet(), request);
		assertEquals(Boolean.TRUE, request.getAttribute("RS_STATUS"));
		assertEquals("/gc-quote-confirmation.jsp", response.getForwardedUrl());
		JSONObject mail = mailWith(email);
		assertNotNull(mail);
		assertEquals("GCeasy Enterprise Edition Quote", mail.getString("subject"));
		// The mail's JSON, headers included, must contain the sales address.
		assertTrue(mail.toString().contains("sales@vendor.example"));
	}

	@Test
	void quoteWithAMissingFieldOrAFailedCaptchaIsRefused() throws Exception {
		// An empty country is the only missing field. The page forwarded to is the same as on
		// success, so only RS_STATUS and the message attribute tell the two cases apart.
		MockHttpServletRequest request = quote(uniqueEmail("quote"), "");
		assertEquals("/gc-quote-confirmation.jsp", call(new GetQuoteServlet(), request).getForwardedUrl());
		assertEquals(Boolean.FALSE, request.getAttribute("RS_STATUS"));
		assertEquals("Country is missing", request.getAttribute(GetQuoteServlet.MSG));
		MockHttpServletRequest badCaptcha = quote(uniqueEmail("quote"), "India");
		// Only the captcha token is replaced, with the value CaptchaStandIn rejects, so the other
		// fields stay valid.
		badCaptcha.setParameter("g-recaptcha-response", CaptchaStandIn.INVALID_TOKEN);
		call(new GetQuoteServlet(), badCaptcha);
		assertEquals("Captcha verification failed", badCaptcha.getAttribute(GetQuoteServlet.MSG));
	}

	@Test
	void demoRequestRecordsTheTouchAndMailsSales() throws Exception {
		String email = uniqueEmail("demo");
		// This form sends its token as "captcha" rather than "g-recaptcha-response" and answers in
		// the body instead of by forward.
		MockHttpServletResponse response = call(new DemoRequestServlet(), post("name", "ann", "emailId", email, "companyName", "Acme", "comments", "demo please", "captcha", "token"));
		assertEquals(DemoRequestServlet.SUPPORT_WILL_REACH_MSG, response.getContentAsString());
		int userId = new UserDAO().selectByEmail(email).getUserId();
		// The demo request creates a user row for the address, and the first touch recorded for
		// that user must be of type DEMO.
		assertEquals("DEMO", new UserTouchDAO().selectByUserId(userId).get(0).getTouchType().toString());
		assertEquals("Demo Request: Schedule call with Customer!", mailWith(email).getString("subject"));
	}

	@Test
	void registrationMailsTheApiKeyAndRefusesABlockedDomain() throws Exception {
		RegistrationServlet servlet = new RegistrationServlet();
		// init is called by hand with an empty MockServletConfig before any request is served.
		servlet.init(new MockServletConfig());
		String email = uniqueEmail("register");
		MockHttpServletRequest request = post("name", "ann", "emailId", email, "password", "Secret@12", "companyName", "Acme", "phoneNum", "123", "g-recaptcha-response", "token");
		assertEquals("/gc-registration-confirmed.jsp", call(servlet, request).getForwardedUrl());
		assertEquals(RegistrationServlet.SUCCESS, request.getAttribute(RegistrationServlet.RS_STATUS));
		// The API key stored for the new user must appear in the mail sent to that user.
		String apiKey = new APIAccessDAO().selectAPIAccessByUserId(new UserDAO().selectByEmail(email).getUserId()).getApiKey();
		assertTrue(mailWith(email).toString().contains(apiKey));

		// The nanoTime part makes the address new on each run, while the domain stays the blocked
		// one.
		String blocked = "eve" + System.nanoTime() + "@" + BLOCKED_DOMAIN;
		MockHttpServletRequest refused = post("name", "eve", "emailId", blocked, "password", "Secret@12", "companyName", "Acme", "phoneNum", "123", "g-recaptcha-response", "token");
		call(servlet, refused);
		assertEquals(RegistrationServlet.USER_BLACKLISTED, refused.getAttribute(RegistrationServlet.RS_STATUS));
		// No user row is created for the refused address, yet a mail about the block is still
		// sent.
		assertEquals(null, new UserDAO().selectByEmail(blocked));
		assertTrue(mailWith(blocked).getString("subject").startsWith("User Blocked From GCeasy"));
	}
}
