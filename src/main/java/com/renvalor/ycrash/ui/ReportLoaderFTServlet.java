package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * yc-load-report-ft: loads the thread dump analysis of an incident into the session and forwards
 * to the thread dump report.
 */
public class ReportLoaderFTServlet extends ReportLoaderServlet {

	private static final String FT_ERROR_PAGE = "ft-error.jsp";

	@Override
	protected String getPrefixURL(ResultType resultType) {
		switch (resultType) {
			case NO_DATA:
				return ReportURL.NO_DATA_FT_REPORT_URL;
			case FAULT:
				return ReportURL.FAULT_FT_REPORT_URL;
			default:
				// an incident's thread dump upload is one file: the single dump report, which takes the
				// report parameters
				return ReportURL.threadDump.getUrlPrefixes()[2] + "?";
		}
	}

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.THREAD_DUMP;
	}

	@Override
	protected Class getJSONResponseClass() {
		return FastThreadJSONResponse.class;
	}

	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest request) throws Exception {
		return loadFTAnalysisResultToSession(request);
	}

	/**
	 * The analysis JSON's report link names the analysed dumps (populateORequest put its
	 * parameters on the request: p, the base64 one-line path, and channel); the thread dump
	 * servlet that opens such links (local or S3, the API bucket for the API channel) analyses
	 * them again into the session, as the thread dump report pages expect; its error page is a fault.
	 */
	public static ResultType loadFTAnalysisResultToSession(HttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doProcess(request, response);
		if (response.getContentAsString().contains(FT_ERROR_PAGE)) {
			throw new IllegalStateException("Failed to analyse the thread dumps of " + request.getAttribute(CrossOverServlet.REPORT_PATH));
		}
		return ResultType.SUCCESS;
	}
}
