package com.renvalor.diamondgc.ui;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CodecUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the links to the report of a stored GC log: the page my-gc-report.jsp asks
 * MyGCReportServlet for the report and goes to it. The path goes base64 encoded in p.
 */
public class MyGCReportURLGeneratorServlet {
	public static final String MY_GC_REPORT = "my-gc-report.jsp";

	/**
	 * e.g. my-gc-report.jsp?p=L3RtcC9nYy5sb2c=
	 */
	public static String generateURLWithOutPath(String filePath) {
		return MY_GC_REPORT + "?p=" + CodecUtil.base64Encode(filePath);
	}

	/**
	 * The link relative to the application, e.g. /my-gc-report.jsp?p=L3RtcC9nYy5sb2c=
	 */
	public static String generateURL(String filePath) {
		return "/" + generateURLWithOutPath(filePath);
	}

	public static String generateArchivedDirShareableLink(HttpServletRequest request, String filePath) {
		return ShareURLUtil.urlPrefix(request) + generateURL(filePath);
	}
}
