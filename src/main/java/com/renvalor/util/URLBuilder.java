package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import com.renvalor.fastthread.util.ShareURLUtil;

public class URLBuilder {

	/**
	 * Scheme, host, port and context path of the request, e.g. "http://localhost:8080".
	 */
	public static String urlPrefix(HttpServletRequest request) {
		return ShareURLUtil.urlPrefix(request);
	}
}
