/*
 * Drives the account servlets directly with mock requests, checks their answers, session
 * attributes, cookies and forwards, and then reads the stored rows back through the DAOs to
 * confirm what was written. Each test makes a fresh address with uniqueEmail, so the tests share
 * one database and can run in any order without clashing on registered addresses. signUp is the
 * common first step: later tests reuse the session it filled to act as the signed-in user. Reset
 * links are read from the mail that mailWith finds on the local mail server.
 */
package com.renvalor.common.servlet;

import static com.renvalor.common.AccountsTestSupport.call;
import static com.renvalor.common.AccountsTestSupport.mailWith;
import static com.renvalor.common.AccountsTestSupport.post;
import static com.renvalor.common.AccountsTestSupport.uniqueEmail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.ResetPasswordKeyDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.framework.servlet.RememberMeFilter;
import com.renvalor.util.CodecUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Sign-up, sign-in, profile, API key, password and logout jobs through the servlets, against MariaDB. */
class AccountServletsTest {

	/**
	 * Shared by signUp and the sign-in checks; the tests that change the password later check that
	 * this old one is refused.
	 */
	static final String PASSWORD = "Secret@12";

	/** Signs up a new user and returns the request, whose session holds the user. */
	static MockHttpServletRequest signUp(String email) throws Exception {
		// The terms flag "on" is sent with every sign-up here, and anything but the literal answer
		// "true" fails the calling test at once.
		MockHttpServletRequest request = post("name", "ann", "emailId", email, "password", PASSWORD, "companyName", "Acme", "terms", "on");
		assertEquals("true", call(new SignupServletInternal(), request).getContentAsString());
		// The request is returned rather than the user so callers can take its session and attach
		// it to later requests.
		return request;
	}

	/**
	 * Writes into the caller's response so a test can read the remember-me cookie afterwards;
	 * returns the body, which is "true" or one of the servlet's message constants.
	 */
	static String signIn(String email, String password, boolean rememberMe, MockHttpServletResponse response) throws Exception {
		MockHttpServletRequest request = post("emailId", email, "password", password, "rememberMe", String.valueOf(rememberMe));
		new SignInServletInternal().service(request, response);
		return response.getContentAsString();
	}

	@Test
	void signUpStoresABasicUserInTheSessionAndRefusesTheSameEmailTwice() throws Exception {
		String email = uniqueEmail("signup");
		MockHttpServletRequest request = signUp(email);
		User user = new UserDAO().selectByEmail(email);
		assertEquals(UserType.BASIC, user.getUserType());
		// The stored password is the MD5 hex of the plain one, then Base64-encoded; the test
		// recomputes this with CodecUtil instead of comparing against a fixed string.
		assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex(PASSWORD)), user.getPassword());
		// Compares by user id, so the check holds whether or not the session keeps the same object
		// that the DAO returns.
		assertEquals(user.getUserId(), ((User) request.getSession().getAttribute("user")).getUserId());
		MockHttpServletRequest again = post("name", "ann", "emailId", email, "password", PASSWORD, "companyName", "Acme", "terms", "on");
		assertEquals("Email Id is already registered.", call(new SignupServletInternal(), again).getContentAsString());

		// an account made without a password (social sign-in, demo request) is not claimed by signing up
		String passwordless = uniqueEmail("social");
		// Inserted straight through the DAO with no password set, so the row exists but holds no
		// stored hash.
		User social = new User();
		social.setName("sam");
		social.setEmail(passwordless);
		social.setUserType(UserType.BASIC);
		new UserDAO().insert(social);
		MockHttpServletRequest claim = post("name", "eve", "emailId", passwordless, "password", PASSWORD, "companyName", "Acme", "terms", "on");
		assertEquals("Email Id is already registered.", call(new SignupServletInternal(), claim).getContentAsString());
		// The password column is still null, which shows that the refused sign-up wrote nothing to
		// the existing row.
		assertNull(new UserDAO().selectByEmail(passwordless).getPassword());
	}

	@Test
	void signInChecksThePasswordAndTheRememberMeCookieRestoresTheSession() throws Exception {
		String email = uniqueEmail("signin");
		signUp(email);
		// A wrong password and an unknown address give different constants, compared against the
		// servlet's own fields so that a change of wording does not break the test.
		assertEquals(SignInServletInternal.WRONG_PASSWORD, signIn(email, "wrong", false, new MockHttpServletResponse()));
		assertEquals(SignInServletInternal.EMAIL_NOT_FOUND, signIn(uniqueEmail("nobody"), PASSWORD, false, new MockHttpServletResponse()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertEquals("true", signIn(email, PASSWORD, true, response));
		Cookie cookie = response.getCookie(SignInServletInternal.COOKIE_NAME);
		// The cookie value must equal the user's stored cookie id, which is what lets a later
		// request be tied back to the account.
		assertEquals(cookie.getValue(), new UserDAO().selectByEmail(email).getCookieId());

		// A new request carrying only the cookie and no session models a later visit.
		MockHttpServletRequest later = new MockHttpServletRequest("GET", "/gc-dashboard.jsp");
		later.setCookies(cookie);
		MockFilterChain chain = new MockFilterChain();
		new RememberMeFilter().doFilter(later, new MockHttpServletResponse(), chain);
		assertEquals(email, ((User) later.getSession().getAttribute("user")).getEmail());
		// A non-null request on the chain shows that the filter passed the request on after
		// restoring the user.
		assertNotNull(chain.getRequest());
	}

	@Test
	void updatePersonnelDetailsSavesTheFormForTheSessionUser() throws Exception {
		String email = uniqueEmail("profile");
		MockHttpSession session = (MockHttpSession) signUp(email).getSession();
		// The form sends back the stored hash, not a plain password, and the check below expects
		// it to be saved unchanged.
		String stored = ((User) session.getAttribute("user")).getPassword();
		String newEmail = uniqueEmail("profile-new");
		MockHttpServletRequest request = post("name", "bob", "emailId", newEmail, "password", stored, "companyName", "Beta", "phoneNum", "123");
		request.setSession(session);
		MockHttpServletResponse response = call(new UpdatePersonnelDetailsServlet(), request);
		// Success is reported through the RS_STATUS attribute and a forward to the confirmation
		// page, not in the body.
		assertEquals(Boolean.TRUE, request.getAttribute("RS_STATUS"));
		assertEquals("gc-personnel-confirmation.jsp", response.getForwardedUrl());
		User user = new UserDAO().selectByEmail(newEmail);
		assertEquals("bob", user.getName());
		assertEquals("Beta", user.getEnterprise());
		assertEquals(stored, user.getPassword());

		// after a password reset the form carries the new stored hash, which is kept, not hashed again
		String id = CodecUtil.base64Encode(Integer.toString(user.getUserId()));
		// The key is made directly, without a mail. The reset servlet takes the user id as Base64
		// of its decimal text, so for example id 42 is sent as the encoding of "42".
		String key = new ResetPasswordKeyDAO().insertResetKey(user.getUserId(), "GCeasy");
		assertEquals("true", call(new ResetPasswordServlet(), post("password", "New@1234", "confirm_password", "New@1234", "userId", id, "key", key)).getContentAsString());
		request = post("name", "bob", "emailId", newEmail, "password", new UserDAO().selectByEmail(newEmail).getPassword(), "companyName", "Beta", "phoneNum", "123");
		request.setSession(session);
		call(new UpdatePersonnelDetailsServlet(), request);
		// Signing in with the new plain password after the profile save shows that the hash
		// written by the reset survived the update.
		assertEquals("true", signIn(newEmail, "New@1234", false, new MockHttpServletResponse()));
	}

	@Test
	void apiKeyIsCreatedOnceAndThenShown() throws Exception {
		MockHttpSession session = (MockHttpSession) signUp(uniqueEmail("apikey")).getSession();
		MockHttpServletRequest first = new MockHttpServletRequest("GET", "/apikey");
		first.setSession(session);
		assertEquals("/gc-api-key.jsp", call(new APIKeyServlet(), first).getForwardedUrl());
		String apiKey = (String) first.getAttribute(APIKeyServlet.RS_API_KEY);
		assertNotNull(apiKey);
		MockHttpServletRequest second = new MockHttpServletRequest("GET", "/apikey");
		second.setSession(session);
		call(new APIKeyServlet(), second);
		// A second visit in the same session shows the same key, so the first visit stored it and
		// the second did not make a new one.
		assertEquals(apiKey, second.getAttribute(APIKeyServlet.RS_API_KEY));
	}

	@Test
	void forgotPasswordMailsTheResetLinkAndResetPasswordLetsTheUserSignInWithTheNewOne() throws Exception {
		String email = uniqueEmail("forgot");
		signUp(email);
		int userId = new UserDAO().selectByEmail(email).getUserId();
		assertEquals("true", call(new ForgotPasswordServlet(), post("emailid", email)).getContentAsString());
		// Waits up to about ten seconds for the mail; null would mean it never arrived.
		JSONObject mail = mailWith(email);
		assertNotNull(mail);
		String id = CodecUtil.base64Encode(Integer.toString(userId));
		// The link must carry the Base64 id, quoted so that any '+', '/' or '=' is not read as
		// regex syntax, followed by a key of word characters and hyphens, which group 1 captures.
		Matcher link = Pattern.compile("/gc-reset-password.jsp\\?id=" + Pattern.quote(id) + "&key=([\\w-]+)").matcher(mail.toString());
		assertTrue(link.find(), mail.toString());
		String key = link.group(1);

		// The same key succeeds at the valid reset further down, so this mismatch refusal does not
		// use it up.
		assertEquals("Your new password and confirm password doesn't match.",
				call(new ResetPasswordServlet(), post("password", "New@1234", "confirm_password", "Other@1234", "userId", id, "key", key)).getContentAsString());
		// the user id alone, or another key, changes no password
		assertEquals(ResetPasswordServlet.INVALID_RESET_LINK,
				call(new ResetPasswordServlet(), post("password", "Bad@1234", "confirm_password", "Bad@1234", "userId", id)).getContentAsString());
		// Appending one character to the real key must also fail.
		assertEquals(ResetPasswordServlet.INVALID_RESET_LINK,
				call(new ResetPasswordServlet(), post("password", "Bad@1234", "confirm_password", "Bad@1234", "userId", id, "key", key + "x")).getContentAsString());
		assertEquals("true", call(new ResetPasswordServlet(), post("password", "New@1234", "confirm_password", "New@1234", "userId", id, "key", key)).getContentAsString());
		// the key serves one reset
		assertEquals(ResetPasswordServlet.INVALID_RESET_LINK,
				call(new ResetPasswordServlet(), post("password", "Bad@1234", "confirm_password", "Bad@1234", "userId", id, "key", key)).getContentAsString());
		// The new password now signs in, and the original one is refused.
		assertEquals("true", signIn(email, "New@1234", false, new MockHttpServletResponse()));
		assertEquals(SignInServletInternal.WRONG_PASSWORD, signIn(email, PASSWORD, false, new MockHttpServletResponse()));
	}

	@Test
	void logoutRemovesTheCookieEndsTheSessionAndGoesToTheThankYouPage() throws Exception {
		MockHttpSession session = (MockHttpSession) signUp(uniqueEmail("logout")).getSession();
		// With p=ty the redirect goes to the thank-you page; the call with an empty form below
		// goes to the index page instead.
		MockHttpServletRequest request = post("p", "ty");
		request.setSession(session);
		MockHttpServletResponse response = call(new LogoutServlet(), request);
		assertEquals("./gc-thankyou.html", response.getRedirectedUrl());
		// Max age 0 on the returned cookie tells the browser to delete the remember-me cookie.
		assertEquals(0, response.getCookie(SignInServletInternal.COOKIE_NAME).getMaxAge());
		assertTrue(session.isInvalid());
		assertEquals("./gc-index.jsp", call(new LogoutServlet(), post()).getRedirectedUrl());
		// For each app name sent Base64-encoded in parameter a, the redirect must name a page that
		// exists under src/main/webapp, so renaming a page breaks this check.
		for (String app : new String[] {"GCeasy", "runMetrics"}) {
			String page = call(new LogoutServlet(), post("a", CodecUtil.base64Encode(app))).getRedirectedUrl();
			assertTrue(Files.exists(Paths.get("src/main/webapp", page)), page);
		}
	}
}
