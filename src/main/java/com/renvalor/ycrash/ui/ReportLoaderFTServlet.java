package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * yc-load-report-ft: loads the thread dump analysis of an incident into the session and forwards
 * to the thread dump report.
 */
public class ReportLoaderFTServlet extends ReportLoaderServlet {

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
	 * parameters on the request: p, the base64 one-line path, and channel); they are analysed
	 * again into the session, as the thread dump report pages expect. Dumps the API stored on S3
	 * are read from its bucket.
	 */
	public static ResultType loadFTAnalysisResultToSession(HttpServletRequest request) throws Exception {
		String oneLineFilePath = CodecUtil.base64Decode((String) request.getAttribute(CrossOverServlet.REPORT_PATH));
		boolean isS3 = S3Util.isS3FilePath(oneLineFilePath);
		List<String> filePaths = isS3 ? ShareURLUtil.convertToS3FilePaths(oneLineFilePath) : ShareURLUtil.convertToLocalFilePaths(oneLineFilePath);
		String bucket = Channel.isAPI(request) ? new FastThreadAPIServlet().getBucketName() : FTS3FormBuilder.BUCKET_NAME;
		List<String> fileNames = new ArrayList<>();
		List<List<String>> threadDumpsContent = new ArrayList<>();
		for (String filePath : filePaths) {
			fileNames.add(isS3 ? DiamondGCS3ProcessServlet.extractS3OriginalFileName(filePath) : FileUtil.getFileName(filePath));
			threadDumpsContent.add(isS3 ? S3Reader.readS3FileContents(bucket, filePath) : FileUtil.readFileContents(filePath));
		}
		new CrossOverServlet().doProcessFastThread(request, new MockHttpServletResponse(), filePaths, fileNames, threadDumpsContent);
		return ResultType.SUCCESS;
	}
}
