package com.renvalor.ycrash.ui;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.ui.HDUploadServlet;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * yc-load-report-hd: loads the heap dump analysis of an incident into the session and forwards to
 * the heap dump report.
 */
public class ReportLoaderHDServlet extends ReportLoaderServlet {

	@Override
	protected String getPrefixURL(ResultType resultType) {
		switch (resultType) {
			case NO_DATA:
				return ReportURL.NO_DATA_HD_REPORT_URL;
			case FAULT:
				return ReportURL.FAULT_HD_REPORT_URL;
			default:
				return ReportURL.heapDump.getUrlPrefixes()[2] + "?";
		}
	}

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.HEAP_DUMP;
	}

	@Override
	protected Class getJSONResponseClass() {
		return HeapHeroJSONResponse.class;
	}

	/**
	 * The analysis JSON's report link (p) was put on the request; the heap report servlet loads
	 * that report into the session and answers with the report page, else with its error page.
	 */
	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyHDReportServlet().doProcess(request, response);
		return response.getContentAsString().contains(HDUploadServlet.HD_REPORT2_0_URL) ? ResultType.SUCCESS : ResultType.FAULT;
	}
}
