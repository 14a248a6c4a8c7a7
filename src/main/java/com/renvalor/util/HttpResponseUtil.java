/*
 * Writes text bodies to servlet responses as UTF-8. The three-argument form picks the content
 * type, then delegates to the two-argument form.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.framework.api.AcceptType;

public class HttpResponseUtil {

	private static final Logger s_logger = LogManager.getLogger(HttpResponseUtil.class);

	/**
	 * Writes the content with the content type of the accept type: JSON, XML, else plain text.
	 */
	public static void writeResponse(HttpServletResponse response, String content, AcceptType acceptType) {
		if (acceptType == AcceptType.JSON) {
			response.setContentType("application/json");
		} else if (acceptType == AcceptType.XML) {
			response.setContentType("application/xml");
		} else {
			response.setContentType("text/plain");
		}
		// The type is set before the delegate calls getWriter, because the servlet API ignores
		// content type and encoding changes made after the writer is obtained.
		writeResponse(response, content);
	}

	public static void writeResponse(HttpServletResponse response, String content) {
		try {
			response.setCharacterEncoding("UTF-8");
			// A null content writes an empty body.
			response.getWriter().write(content != null ? content : "");
			response.getWriter().flush();
		} catch (Exception e) {
			s_logger.error("Failed to write the response: " + ExceptionUtil.getDetails(e));
		}
	}
}
