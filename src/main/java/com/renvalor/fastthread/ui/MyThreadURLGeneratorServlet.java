package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Share links to a thread dump report: the page my-thread-report.jsp has the files (path base64
 * encoded in p) analysed again by FastThreadS3ProcessServlet and goes to the report. The report page
 * asks this servlet (1LineFilePath = the report's encoded one-line path) for its link.
 */
public class MyThreadURLGeneratorServlet extends HttpServlet {
	public static final String MY_THREAD_REPORT = "/my-thread-report.jsp?p=";

	/** e.g. /my-thread-report.jsp?p=L3RtcC90ZC50eHQ= */
	public static String generateURL(String filePath) {
		return MY_THREAD_REPORT + CodecUtil.base64Encode(filePath);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String oneLineFilePath = request.getParameter("1LineFilePath");
		if (!StringUtil.isValid(oneLineFilePath)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String filePath;
		try {
			filePath = CodecUtil.base64Decode(oneLineFilePath);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		response.setContentType("text/plain");
		response.getWriter().write(ShareURLUtil.urlPrefix(request) + generateURL(filePath));
	}
}
