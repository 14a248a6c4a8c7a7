package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * yc-load-report-ft: loads the thread dump analysis of an incident into the session and forwards
 * to the thread dump report.
 */
public class ReportLoaderFTServlet extends ReportLoaderServlet {

	public static final String ONE_LINE_FILE_PATH = "1LineFilePath";

	@Override
	protected String getPrefixURL(ResultType resultType) {
		switch (resultType) {
			case NO_DATA:
				return ReportURL.NO_DATA_FT_REPORT_URL;
			case FAULT:
				return ReportURL.FAULT_FT_REPORT_URL;
			default:
				// an incident's thread dump upload is one file: the single dump report
				return ReportURL.threadDump.getUrlPrefixes()[2];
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
	 * parameters on the request); they are analysed again into the session, as the thread dump
	 * report pages expect.
	 */
	public static ResultType loadFTAnalysisResultToSession(HttpServletRequest request) throws Exception {
		String oneLineFilePath = URLDecoder.decode((String) request.getAttribute(ONE_LINE_FILE_PATH), StandardCharsets.UTF_8);
		List<String> filePaths = ShareURLUtil.convertToLocalFilePaths(oneLineFilePath);
		List<String> fileNames = new ArrayList<>();
		List<List<String>> threadDumpsContent = new ArrayList<>();
		for (String filePath : filePaths) {
			fileNames.add(FileUtil.getFileName(filePath));
			threadDumpsContent.add(FileUtil.readFileContents(filePath));
		}
		new CrossOverServlet().doProcessFastThread(request, new MockHttpServletResponse(), filePaths, fileNames, threadDumpsContent);
		return ResultType.SUCCESS;
	}
}
