/*
 * Turns a GC log, thread dumps or a heap dump into a report for the web pages. Each doProcess
 * method first parses or analyses the input, then puts the results and their HTML builders in the
 * HTTP session under the keys declared here. GC and thread-dump reports are then stored through
 * ReportSaver, and the body is a relative page path; failures answer with an error page instead. A
 * later analysis in the same session overwrites the attributes of an earlier one of the same kind.
 */
package com.renvalor.framework.servlet;

import com.renvalor.common.entity.User;
import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.dao.GCThresholdDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.ui.HDUploadServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the web servlets that turn an uploaded or stored file into a report. Like the rest of
 * the web pages, the answer body is the page to go to next; the report data waits in the session.
 */
public class CrossOverServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(CrossOverServlet.class);

	/**
	 * Session keys shared with the report pages; p also serves as the request name that marks a
	 * stored report being reopened.
	 */
	public static final String GC_ANALYSIS_RESULT = "diamondGCAnalysisResult";
	public static final String SHARE_URL = "shareURL";
	public static final String FILE = "FILE";
	public static final String REPORT_PATH = "p";
	public static final String FT_ANALYSIS_RESULT = "fastThreadAnalysisResult";
	public static final String FT_COMPARATIVE_RESULT = "ComparativeAnalysisResult";

	/**
	 * Parses and analyses a GC log, builds the report sections, stores the report of a new upload
	 * for the signed-in user and answers with the report page.
	 */
	public void doProcessGCeasy(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName,
			List<String> gcLines, Boolean isNewReport, TimeFilterInput tfInput, OtherParameters oParams) throws IOException, ServletException {
		// The file name goes into the session before parsing, so it is set even when the error
		// page follows.
		HttpSession session = request.getSession(true);
		User user = (User) session.getAttribute("user");
		session.setAttribute(FILE, fileName);
		GCLog gcLog = null;
		try {
			gcLog = GCAPIServlet.parseLogs(filePath, gcLines, tfInput, oParams);
		} catch (Exception e) {
			s_logger.error("Failed to parse " + filePath + ": " + ExceptionUtil.getDetails(e));
		}
		// A log that parses but has no GC events counts as a failed parse: the error is recorded
		// and nothing is analysed.
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().isEmpty()) {
			ReportSaver.saveError(user, filePath, fileName, ReportType.WEB, isNewReport, null);
			UserErrorUtil.routeToErrorPage(UserErrorUtil.GC_PARSING_FAILED, request, response, App.GC_EASY);
			return;
		}

		GCThreshold threshold = null;
		try {
			// Guests (no user, or an id of 0 or less) and failed reads both leave threshold null,
			// and the analysis still runs with it.
			if (user != null && user.getUserId() > 0) {
				threshold = new GCThresholdDAO().selectByUserId(user.getUserId());
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the GC threshold: " + ExceptionUtil.getDetails(e));
		}
		GCAnalysisResult result = new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, filePath, threshold, tfInput);
		HTMLBuilders hbs = new HTMLBuilders();
		hbs.build(result, threshold);
		session.setAttribute(GC_ANALYSIS_RESULT, result);
		session.setAttribute(HTMLBuilders.HTML_BUILDERS, hbs);
		// The stored path is Base64 encoded under p, the same key that reopens a report.
		session.setAttribute(REPORT_PATH, CodecUtil.base64Encode(filePath));
		String shareURL = MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(request, filePath);
		// For the API channel, CHANNEL_API is joined to the share link with '&'.
		if (Channel.isAPI(request)) {
			shareURL = shareURL + "&" + Channel.CHANNEL_API;
		}
		session.setAttribute(SHARE_URL, shareURL);
		ReportSaver.save(user, hbs, result, filePath, fileName, ReportType.WEB, isNewReport, null);
		// Written last, after every session attribute and the save, so the page path is only sent
		// once the report is ready.
		response.getWriter().write("." + AppOffering.GC_REPORT_PAGE);
	}

	/**
	 * Parses the thread dumps (several may share one file; "top -H" output stored beside them, as an
	 * incident upload has it, gives the threads their CPU and memory), analyses each in timestamp
	 * order and, for more than one, compares them. The results wait in the session as
	 * fastThreadAnalysisResult1..n and ComparativeAnalysisResult; the answer is the report page.
	 * With no content given, the files come from the request itself (the upload form posts here).
	 * A report opened again from its share link (p) is not saved again.
	 */
	public void doProcessFastThread(HttpServletRequest request, HttpServletResponse response, List<String> filePaths,
			List<String> fileNames, List<List<String>> threadDumpsContent) throws IOException, ServletException {
		HttpSession session = request.getSession(true);
		User user = (User) session.getAttribute("user");
		// With no content given, every list is rebuilt from the upload. A request that is not
		// multipart leaves them empty and goes to the error page below.
		if (threadDumpsContent == null) {
			filePaths = new ArrayList<>();
			fileNames = new ArrayList<>();
			threadDumpsContent = new ArrayList<>();
			if (request.getContentType() != null && request.getContentType().startsWith("multipart/")) {
				for (Part part : request.getParts()) {
					String fileName = part.getSubmittedFileName();
					// Parts without a file name, or with no bytes, are skipped; these include
					// plain form fields.
					if (!StringUtil.isValid(fileName) || part.getSize() == 0) {
						continue;
					}
					String filePath = FileUtil.generateArchivedFilePath(fileName);
					try (InputStream in = part.getInputStream()) {
						// Each file is copied to a new archive path and read back from there.
						// Files.copy fails if that path already exists.
						Files.copy(in, Paths.get(filePath));
					}
					filePaths.add(filePath);
					fileNames.add(fileName);
					threadDumpsContent.add(FileUtil.readFileContents(filePath));
				}
			}
		}
		if (threadDumpsContent.isEmpty()) {
			UserErrorUtil.routeToErrorPage(UserErrorUtil.ERROR_1001, request, response, App.FAST_THREAD);
			return;
		}
		// Runs only once there is content, so a request with no files keeps the previous results
		// in the session.
		ThreadUtil.clearSession(session);
		String oneLineFilePath = ShareURLUtil.convertTo1LineFilePath(filePaths);
		// When content is passed in, fileNames needs an entry for each content index; the first
		// name labels the whole report.
		String fileName = fileNames.get(0);
		// Either a request parameter p or a request attribute p marks the report as not new.
		boolean isNewReport = request.getParameter(REPORT_PATH) == null && request.getAttribute(REPORT_PATH) == null;
		List<ThreadDump> threadDumps = new ArrayList<>();
		List<TopData> topDatas = new ArrayList<>();
		try {
			for (int i = 0; i < threadDumpsContent.size(); i++) {
				// Null entries are skipped; the index still pairs each content with its own file
				// name.
				if (threadDumpsContent.get(i) != null) {
					ThreadDumps parsed = new ThreadDumpParserOrchestrator().parse(threadDumpsContent.get(i), fileNames.get(i));
					threadDumps.addAll(parsed.getThreadDumps());
					if (parsed.getTopDatas() != null) {
						topDatas.addAll(parsed.getTopDatas());
					}
				}
			}
		} catch (IllegalStateException e) {
			ReportSaver.saveFTError(user, oneLineFilePath, fileName, ReportType.WEB, isNewReport, null);
			UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.FAST_THREAD);
			return;
		}
		if (threadDumps.isEmpty()) {
			ReportSaver.saveFTError(user, oneLineFilePath, fileName, ReportType.WEB, isNewReport, null);
			UserErrorUtil.routeToErrorPage(UserErrorUtil.THREAD_PARSING_FAILED, request, response, App.FAST_THREAD);
			return;
		}
		// Sorting before the loop makes the numbers 1..n in the session keys follow this order.
		FastThreadComparatorOrchestrator.sortDumspsByTimestamp(threadDumps);
		List<AnalysisResult> results = new ArrayList<>();
		// One top analysis, built from the top data of all files, is given to every dump's
		// analysis.
		TopAnalysisResult topHAnalysisResult = TopHAnalyzer.analyze(topDatas);
		for (ThreadDump threadDump : threadDumps) {
			AnalysisResult result = new ThreadDumpAnalysisOrchestrator().orchestrate(threadDump, topHAnalysisResult);
			result.setOneLineFilePath(oneLineFilePath);
			results.add(result);
			// The index is the size after add, so the first dump is stored as
			// fastThreadAnalysisResult1. It is stored before buildContent receives the session and
			// this same index.
			session.setAttribute(FT_ANALYSIS_RESULT + results.size(), result);
			PatternsHTMLBuilder htmlContent = new PatternsHTMLBuilder();
			htmlContent.buildContent(session, results.size(), request);
			result.setHtmlContent(htmlContent);
		}
		// Only two or more dumps get a comparison; a single dump leaves FT_COMPARATIVE_RESULT
		// unset.
		if (results.size() > 1) {
			MultiDumpAnalysisResult comparativeResult = new FastThreadComparatorOrchestrator().compare(results);
			comparativeResult.setOneLineFilePath(oneLineFilePath);
			PatternsComparativeHTMLBuilder comparativeContent = new PatternsComparativeHTMLBuilder();
			comparativeContent.buildContent(comparativeResult, request);
			comparativeResult.setComparativeHtmlContent(comparativeContent);
			session.setAttribute(FT_COMPARATIVE_RESULT, comparativeResult);
		}
		ReportSaver.saveFTWEBReports(request, user, results, oneLineFilePath, fileName, isNewReport);
		// The page choice follows the count of dumps, not files, so one file holding several dumps
		// still opens the multi page.
		response.getWriter().write("." + (results.size() > 1 ? AppOffering.FT_REPORT_MULTI_PAGE : AppOffering.FT_REPORT_PAGE));
	}

	/**
	 * Analyses the heap dump (PowerBroker: MAT when configured, else the built-in analysis, which
	 * also writes the report next to the dump), puts the report and the dump's metadata in the
	 * session and answers with the report page; on failure with the error page.
	 */
	public void doProcessHeapDump2_0(HttpServletRequest request, HttpServletResponse response, HDMetaData metaData)
			throws IOException, ServletException {
		HttpSession session = request.getSession(true);
		try {
			ProblemPrinter rcaReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
			WebResponse webResponse = new WebResponse();
			// PowerBroker works from the dump's local path, and its outcome arrives in
			// webResponse.
			PowerBroker.webInvoke(metaData.getLocalFilePath(), metaData, rcaReport, request, webResponse, null);
			// Both attributes are set only when the analysis returns, so a failure leaves the
			// session's earlier heap results as they were.
			session.setAttribute(HDUploadServlet.HD_JSON_RESULT, webResponse);
			session.setAttribute(HDUploadServlet.HD_META_DATA, metaData);
			response.getWriter().write("." + HDUploadServlet.HD_REPORT2_0_URL);
		} catch (Throwable e) {
			s_logger.error("Failed to analyze heap dump " + metaData + ": " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession(UserErrorUtil.getErrorMessage(request, e), request);
			response.getWriter().write("./heap-error.jsp");
		}
	}
}
