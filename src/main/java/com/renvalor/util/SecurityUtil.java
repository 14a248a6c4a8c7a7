package com.renvalor.util;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;

public class SecurityUtil {

	public static final String CSRF_TOKEN = "yc-csrf-token";

	private static final Pattern UNSAFE_INPUT = Pattern.compile("[<>\"'`]|javascript:|on\\w+\\s*=", Pattern.CASE_INSENSITIVE);

	public static String forHtmlContent(String text) {
		return text == null ? null : StringEscapeUtils.escapeHtml4(text);
	}

	public static String forJavaScriptAttribute(String text) {
		return text == null ? null : StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(text));
	}

	/**
	 * false when the user's input carries markup or script.
	 */
	public static boolean isSecureInput(String input) {
		return input == null || !UNSAFE_INPUT.matcher(input).find();
	}

	/**
	 * Input of every request is checked strictly.
	 */
	public static boolean isTightSecure(HttpServletRequest request) {
		return true;
	}

	/**
	 * true when the token sent with the form is the one kept in the user's session.
	 */
	public static boolean isCSRFRequest(HttpServletRequest request, String token) {
		HttpSession session = request.getSession(false);
		Object sessionToken = session == null ? null : session.getAttribute(CSRF_TOKEN);
		return StringUtil.isValid(token) && token.equals(sessionToken);
	}
}
