/*
 * Handles an API request carrying thread-dump text. It checks the user's limit, builds a share
 * URL, parses the text into one or more dumps, analyzes each one and compares them when there are
 * several. CPU and memory figures from any top data in the upload are attached to the dumps before
 * analysis. The outcome goes to an upload handler and is then turned into a response in the
 * requested accept type; parse failures become error responses instead. On every path, a finally
 * block records a report when the user is within limit and the request is not a web upload.
 */
package com.renvalor.fastthread.api;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.license.UserLimitPE;
import com.renvalor.util.App;
import com.renvalor.util.Channel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API servlet that parses and analyzes thread dumps
 */
public class FastThreadAPIServlet extends BaseAPIServlet {
	
	protected static final Logger s_logger = LogManager.getLogger(FastThreadAPIServlet.class);

	
	public static final String LOG_PARSING_FAILED 	= "Thread dump format not recognized. Failed to parse.";
	public static final String LOG_ANALYSIS_FAILED 	= "Failed to analyze GC Log";
	public static final String FT_XML_ROOT_ELEMENT 		= "fastthreadResponse";

	public FastThreadAPIServlet() {
		super();
	}
	
	
	/**
	 * Shorter form with no share URL prefix, so the URL is built from the request.
	 */
	public Object analyze(String filePath, String fileName, List<String> aThreadDumpContent, HttpServletRequest request, 
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		return analyze(filePath, fileName, aThreadDumpContent, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits, null);
	}
		
	/**
	 * Returns a save-only response, an error response or the full analysis response. The two flags
	 * are read by the finally block, so every early return still reaches the report save; when
	 * that happens before analysis, results is empty.
	 */
	public Object analyze(String filePath, String fileName, List<String> aThreadDumpContent, HttpServletRequest request, 
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits, String shareURLPrefix) throws Exception {
		
		List<AnalysisResult> results = new ArrayList<>();
		
		boolean isErrorReport = Boolean.FALSE;
		// Stays false if the license check throws, in which case no report is saved.
		boolean isWithInLimit = Boolean.FALSE;
		try {
			//user license check
			isWithInLimit = UserLimitPE.accept(request, App.FAST_THREAD, ReportType.API, Boolean.TRUE);
			
			//build the share URL
			String URL = StringUtil.isValid(shareURLPrefix) ? generateSharedURL(shareURLPrefix, filePath): generateSharedURL(request, filePath);
			// A save-only request gets the share URL back with nothing parsed or analyzed, yet the
			// report save in finally still runs if the user is within limit.
			boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(request);
			if (isSaveOnlyFlag) {
				//if save flag passed, then return URL, and dont parse or analyze
				return ThreadDumpAPIResponseBuilder.buildSaveOnlyResponse(URL, acceptType);
			} 
			
			//parse the threadDumps
			List<ThreadDump> threadDumps = new ArrayList<>(); 
			List<TopData> topDatas = null;
			 ThreadDumpParserOrchestrator orchestrator = new ThreadDumpParserOrchestrator();
			try {
				ThreadDumps shellObject = orchestrator.parse(aThreadDumpContent, filePath);
				if (shellObject != null) {
					threadDumps.addAll(shellObject.getThreadDumps());
					topDatas = shellObject.getTopDatas();
				}
				// Only the first dump is checked for a thread list; an empty parse or a null list
				// there counts as a format failure.
				if (threadDumps == null || threadDumps.size() == 0 ||  threadDumps.get(0).getThreads() ==null) {
					isErrorReport = Boolean.TRUE;
					return ThreadDumpAPIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, acceptType, xmlRootElement);
				} 
			} catch (IllegalStateException e) {
				s_logger.error("Failed to parse API Thread dumps: " + ExceptionUtil.getDetails(e));
				isErrorReport = Boolean.TRUE;
				String reason = e.getMessage();
				String details = null;
				//hint for API users whose line breaks were stripped
				if(reason != null && reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing") ) {
					// The hint is added only when the parser's message contains the exact
					// line-break text above; any other IllegalStateException returns its message
					// alone.
					details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
				}
				return ThreadDumpAPIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);
			} catch (Throwable e) {
				s_logger.error("Failed to parse API Thread dumps: " + ExceptionUtil.getDetails(e));
				isErrorReport = Boolean.TRUE;
				return ThreadDumpAPIResponseBuilder.buildErrorResponse(e, LOG_PARSING_FAILED, acceptType, xmlRootElement);
			}
			
			//Sort the dumps by timestamp
			FastThreadComparatorOrchestrator.sortDumspsByTimestamp(threadDumps);
			List<String> filePaths  = new ArrayList<>();
			filePaths.add(filePath);
			
			//Adding embed to threadDump, here, as useful for both single dump and comparative analysis
			TopAnalysisResult topHAnalysisResult = TopHAnalyzer.analyze(topDatas);

			ThreadDumpAnalysisOrchestrator.embedCPUMem(threadDumps, topHAnalysisResult);
			
			//Analyze the dumps
			int threadDumpId = 1;
			// Ids start at 1 and follow the timestamp order set by the sort above; three dumps get
			// ids 1, 2 and 3, with the earliest as 1.
			for (ThreadDump threadDump : threadDumps) {
				ThreadDumpAnalysisOrchestrator analysisOrchestrator= new ThreadDumpAnalysisOrchestrator();
				AnalysisResult result = analysisOrchestrator.orchestrate(threadDump, threadDumpId, topHAnalysisResult);
				result.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));
				results.add(result);
				threadDumpId++;
			}
			
			//If more than one analysis, do comparative analysis
			MultiDumpAnalysisResult comparativeResult  = null;
			// With a single dump, comparativeResult stays null and is passed as null to the upload
			// handler and the response builder.
			if (results.size() > 1) {
				FastThreadComparatorOrchestrator comparatorOrchestrator = new FastThreadComparatorOrchestrator();
				comparativeResult = comparatorOrchestrator.compare(results);
				comparativeResult.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));
			}
			
		
			URL = CloudUtil.replaceHost(URL); //switch the host to latest, if it is old one
			new YCReceiverServlet().handleEEFTUpload(comparativeResult, results, URL, topHAnalysisResult, request, Boolean.TRUE, "API upload");
			return ThreadDumpAPIResponseBuilder.buildResponse(comparativeResult, results, URL, acceptType, request, topHAnalysisResult);
		} finally {
			//Save report only if a) user is in limit AND request is not WEB Upload
			if (isWithInLimit && !APIServlet.isWebUpload(request)) {
				// save report
				ReportSaver.saveFTAPIReport(request, results, filePath, fileName, origin, authData, isErrorReport);
			}
		}
	}
	
	
	/**
	 * Returns null when filePath is not valid. Otherwise the URL is the request's prefix, the
	 * generated suffix and "&channel=API" (Channel.API.name() is "API"). Then every occurrence of
	 * "api." anywhere in the string is removed.
	 */
	public String generateSharedURL(HttpServletRequest request, String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		String URLSuffix = MyThreadURLGeneratorServlet.generateURL(filePath);
		String URL = new StringBuilder()
		.append(ShareURLUtil.urlPrefix(request))
		.append(URLSuffix)
		.append("&")
		.append("channel")
		.append("=")
		.append(Channel.API.name())
		.toString();
		
		/*
		 * Remove the "api." subdomain from the URL.
		 * */
		URL = URL.replace("api.", "");
		return URL;
	}
	
	/**
	 * Same as the request form but with a prefix supplied by the caller; analyze uses it when
	 * shareURLPrefix is valid.
	 */
	private String generateSharedURL(String urlPrefix, String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		String URLSuffix = MyThreadURLGeneratorServlet.generateURL(filePath);
		String URL = new StringBuilder()
		.append(urlPrefix)
		.append(URLSuffix)
		.append("&")
		.append("channel")
		.append("=")
		.append(Channel.API.name())
		.toString();
		
		/*
		 * Remove the "api." subdomain from the URL.
		 * */
		URL = URL.replace("api.", "");
		return URL;
	}

	
	
	@Override
	public String getBucketName() {
		return S3FormBuilder.getBucketName(App.FAST_THREAD, null);
	}

	public String getXMLRootElement() {
		return FT_XML_ROOT_ELEMENT;
	}
}
