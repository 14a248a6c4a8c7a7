package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The channel a report was requested through, carried in the "channel" parameter, or in the
 * request attribute of that name where an incident's report link was put on the request
 * (ReportLoaderServlet.populateORequest).
 */
public enum Channel {
	API;

	public static final String CHANNEL = "channel";
	public static final String CHANNEL_API = CHANNEL + "=" + API.name();

	public static boolean isAPI(HttpServletRequest request) {
		return API.name().equals(request.getParameter(CHANNEL)) || API.name().equals(request.getAttribute(CHANNEL));
	}
}
