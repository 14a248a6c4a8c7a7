/*
 * Computes the relative URL of the printer-friendly report page. A ComparativeAnalysisResult
 * attribute in the session selects the multi-dump page; otherwise the single page with dumpId=1 is
 * used. The security parameter and report parameters are appended when AppOffering says the
 * request needs them. On any exception it routes the user to a session-expired error page and
 * returns an empty string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrintPageComputer {
	private static final Logger s_logger = LogManager.getLogger(PrintPageComputer.class);

	public static String printPageURL(HttpServletRequest request, HttpServletResponse response) {
		try {
			// getSession() creates a session when none exists, so a request without one reaches
			// the single-dump branch rather than throwing.
			HttpSession session = request.getSession();
			Object obj = session.getAttribute("ComparativeAnalysisResult");
			String securityParam = "";
			if (AppOffering.isSecure(request)) {
				// Echoes the incoming value of the same parameter so the print page receives it
				// too.
				securityParam = "&" + AppOffering.S_PARAM_KEY + "=" + request.getParameter(AppOffering.S_PARAM_KEY);
			}
			String str;
			if (obj != null) {
				if (AppOffering.isYCrashReport(request)) {
					str = "./ft-thread-report-multi.jsp?isPrinterFriendly=true" + securityParam + "&"
							+ ReportURL.getReportParameters(request);
				} else {
					str = "./ft-thread-report-multi.jsp?isPrinterFriendly=true" + securityParam;
				}
				return str;
			}

			if (AppOffering.isYCrashReport(request)) {
				str = "./ft-thread-report.jsp?dumpId=1&isPrinterFriendly=true" + securityParam + "&"
						+ ReportURL.getReportParameters(request);
			} else {
				str = "./ft-thread-report.jsp?dumpId=1&isPrinterFriendly=true" + securityParam;
			}
			return str;
		} catch (Exception e) {
			s_logger.error("Failed to compute printPageURL: " + ExceptionUtil.getDetails(e));
			try {
				UserErrorUtil.routeToErrorPage("Your session has expired. If you would like to view the report,"
						+ " please upload your file once again!", request, response, App.FAST_THREAD);
			} catch (Exception e2) {
				s_logger.error("Failed to route to Error Page: " + ExceptionUtil.getDetails(e2));
			}
		}
		return "";
	}
}
