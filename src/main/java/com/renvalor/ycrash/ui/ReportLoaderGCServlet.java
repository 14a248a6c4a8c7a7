package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * yc-load-report-gc: loads the GC log analysis of an incident into the session and forwards to
 * the GC report.
 */
public class ReportLoaderGCServlet extends ReportLoaderServlet {

	@Override
	protected String getPrefixURL(ResultType resultType) {
		switch (resultType) {
			case NO_DATA:
				return ReportURL.NO_DATA_GC_REPORT_URL;
			case FAULT:
				return ReportURL.FAULT_GC_REPORT_URL;
			default:
				return ReportURL.gc.getUrlPrefixes()[1] + "?";
		}
	}

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.GC;
	}

	@Override
	protected Class getJSONResponseClass() {
		return GCEasyJSONResponse.class;
	}

	/**
	 * The analysis JSON's report link (p, channel) was put on the request; the GC report servlet
	 * analyses that log again into the session and answers with the report page, else with its
	 * error page.
	 */
	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyGCReportServlet().doProcess(request, response);
		return response.getContentAsString().contains(AppOffering.GC_REPORT_PAGE) ? ResultType.SUCCESS : ResultType.FAULT;
	}
}
