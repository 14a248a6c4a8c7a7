/*
 * Receives heap dump analysis requests and runs them either on the request thread or on a new
 * background thread, chosen by the waitFor request parameter. On the background path it first
 * writes an in-progress marker to storage, then starts a thread running
 * HeapReceiverAsynchPostProcessor and answers at once with a JSON true. On the blocking path it
 * calls the same processor's call() directly and returns its string. It also builds dump file
 * names from the de, ts and app parameters, and writes error responses to storage through
 * SuperPowerAsyncParserProcessor.
 */
package com.renvalor.ycrash.api;

import com.eat.exception.AnalysisException;
import com.google.gson.Gson;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.heaphero.api.HeapHeroServlet;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.parser.EATStorageAsyncParserProcessor;
import com.renvalor.heaphero.parser.SuperPowerAsyncParserProcessor;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YCReceiverServletHeap2  extends HeapHeroServlet {

	private static final Logger s_logger = LogManager.getLogger(YCReceiverServletHeap2.class);
	public static final String HD_ANALYSIS_IN_PROGRESS = "hd-analysis-in-progress.txt";
	/**
	 * The same instance is returned to every caller whose name computation fails, so appending to
	 * the returned builder changes it for all later callers.
	 */
	public static final StringBuilder DEFAULT_FILE_NAME = new StringBuilder("heap-dump-yc.bin");
	public static final String YC_BIN_EXTENSION  = "-yc.bin";

	/**
	 * Builds "<de with non-alphanumerics removed>-<text after the first T in ts>-<app, or yc when
	 * absent>-yc.bin". For example, de=web01 and ts=abcT10-15-30 with no app give
	 * web01-10-15-30-yc-yc.bin. A missing ts, or a ts with no T, throws inside the try, so the
	 * default name is returned.
	 */
	public static StringBuilder computeHDFileName(HttpServletRequest request) {
		try {
			String de = TextUtil.removeNonAlphanumeric(request.getParameter("de"));
			String appName = request.getParameter("app");
			appName = (null != appName) ? appName : "yc";
			String ts = request.getParameter("ts");
			String[] tsTokens = ts.split("T");
			return new StringBuilder().append(de).append("-").append(tsTokens[1]).append("-").append(appName).append(YCReceiverServletHeap2.YC_BIN_EXTENSION);
		} catch (Exception e) {
			s_logger.error("Failed to compute Heap dump file Name: " + ExceptionUtil.getDetails(e));
			return DEFAULT_FILE_NAME;
		}
	}

	@Override
	public String analyze(AcceptType acceptType, HDMetaData hdMetaData, HttpServletRequest request, HttpServletResponse response) {
		try {
			s_logger.info("The heap dump analysis request to received by the ycReceiverHeap.");
			// waitFor=true blocks until the analysis result is ready; any other value returns only
			// an acknowledgement.
			return (isSynchCall(request)) ? synchProcess (acceptType, hdMetaData, request, response) : asynchProcess(acceptType, hdMetaData, request, response);
		} catch (final Exception ex) {
			s_logger.error("Failed to analyze HD file - " + ExceptionUtil.getDetails(ex));
			throw new AnalysisException(ex.getMessage());
		} catch (final Throwable e) {
			s_logger.error("Failed to analyze HD file - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException(e.getMessage());
		}
	}

	/**
	 * Boolean.valueOf accepts "true" in any letter case and returns the cached Boolean.TRUE, so
	 * the == test holds only for that text; an absent or other value gives false.
	 */
	public static boolean isSynchCall(HttpServletRequest request) {
		try {
			String waitFor = request.getParameter("waitFor");
			if (StringUtil.isValid(waitFor) && Boolean.valueOf(waitFor) == Boolean.TRUE) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.info("Failed to determine whether it's synchronous call: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	protected void writeErrorResponseToStorage(String strResponse, HttpServletRequest request, HDFilesStorageStatus hdFilesStorageStatus, HDMetaData hdMetaData) {
		try {
			SuperPowerAsyncParserProcessor spAsyncParserProcessor = new SuperPowerAsyncParserProcessor(hdMetaData, request);
			// A failure while writing is logged and swallowed, so the caller cannot tell whether
			// the error reached storage.
			spAsyncParserProcessor.writeSuperPowerResponseToStorage(strResponse);
		} catch (Exception e) {
			s_logger.error("Failed to write the error in storage - " + ExceptionUtil.getDetails(e));
		}
	}

	private String asynchProcess(AcceptType acceptType, HDMetaData hdMetaData, HttpServletRequest request, HttpServletResponse response) throws Throwable {
		s_logger.info("The heap dump will be processed asynschronously.");
		// The marker is written before the thread starts, so it already exists when the
		// acknowledgement reaches the client.
		createHDAnalysisInProgressFile(request, hdMetaData);
		HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(acceptType, hdMetaData, request, response);
		Thread thread = new Thread(asynchPP);
		thread.start();
		// The client gets only the JSON literal true; the analysis result produced by the thread
		// is not returned on this request.
		return buildAckResponse();
	}

	private String synchProcess(AcceptType acceptType, HDMetaData hdMetaData, HttpServletRequest request, HttpServletResponse response) throws Throwable {
		s_logger.info("The heap dump will be processed synschronously.");
		HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(acceptType, hdMetaData, request, response);
		// call() runs on the request thread, so the servlet thread is held for the whole analysis.
		return (String) asynchPP.call();
	}

	private static void createHDAnalysisInProgressFile(HttpServletRequest request, HDMetaData hdMetaData) {
		StoreMan storeMan = StoreMan.getInstance(request);
		EATStorageAsyncParserProcessor eatSAPP = new EATStorageAsyncParserProcessor();

		// The marker file holds a single JSON line, {"isWCReport":true}, at the progress path
		// chosen by EATStorageAsyncParserProcessor for this dump.
		String hdAnalysisPath = eatSAPP.getHDAnalysisProgessFilePath(hdMetaData,  storeMan);
		List<String> data = new ArrayList<>();
		JSONObject object = new JSONObject();
		object.put("isWCReport", true);
		data.add(object.toString());
		storeMan.create(hdAnalysisPath, data);
	}
	
	private static String buildAckResponse() {
		return new Gson().toJson(Boolean.TRUE);
	}

	@Override
	public String getXMLRootElement() {
		return "ycrashReceiver";
	}

}
