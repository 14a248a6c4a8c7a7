package com.renvalor.framework.api;

import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class APIServlet {

	public static final String API_KEY = "apiKey";
	public static final String IS_WEB_UPLOAD = "isWebUpload";

	/**
	 * True for requests that the web upload forwards to an API servlet (they carry isWebUpload=true).
	 */
	public static boolean isWebUpload(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getParameter(IS_WEB_UPLOAD));
	}

	/**
	 * The apiKey parameter, else the apiKey kept in the session.
	 */
	public static String getAPIKey(HttpServletRequest request) {
		String apiKey = request.getParameter(API_KEY);
		if (StringUtil.isValid(apiKey)) {
			return apiKey;
		}
		HttpSession session = request.getSession(false);
		return session != null ? (String) session.getAttribute(API_KEY) : null;
	}
}
