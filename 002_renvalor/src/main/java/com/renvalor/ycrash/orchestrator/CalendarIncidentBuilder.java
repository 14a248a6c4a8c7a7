/*
 * Records heap-dump uploads in storage for a yCrash deployment, so each upload gets a metadata
 * record and its analysis results are saved. `create` and `uploadMetaDataNotes` build a mock child
 * request carrying `ts`, `de`, `dt=meta` and `apiKey`, store it on the real request under
 * `CHILD_REQUEST`, and write a metadata record only when `isMetaDataFileExist` finds none. The
 * `createHDDetails` overloads then save either an API response JSON or EAT parse output to
 * storage. Every public entry point catches its own exceptions and logs them, so a storage failure
 * never reaches the caller.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.parser.EATStorageAsyncParserProcessor;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.HeapReceiverAsynchPostProcessor;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class CalendarIncidentBuilder {

	private static final Logger s_logger = LogManager.getLogger(MyHDReportServlet.class);
	public static final String CHILD_REQUEST = "childRequest";
	public static final String WEB_UPLOAD = "Web Upload";
	public static final String API_UPLOAD = "API Upload";
	public static final String DEFAULT_DEVICE = "device";

	/**
	 * Returns the RCA storage directory for this upload, or null when the deployment is not yCrash
	 * or when any step throws, so callers must handle null.
	 */
	public static StringBuilder create(HttpServletRequest request, HttpServletResponse response, String tags) {
		try {

			if (!AppOffering.isYCDeployment()) {
				return null;
			}

			// Set up a dummy childRequest object as this is only used for Storage
			MockHttpServletRequest childRequest = new MockHttpServletRequest();

			// `ts` and `de` come from the request when present, otherwise from a generated
			// timestamp and a host-derived device name; `dt` is fixed to "meta" so the child
			// request addresses the metadata record.
			childRequest.setParameter("ts", getTimestamp(request));
			childRequest.setParameter("de", getDevice(request));
			childRequest.setParameter("dt", "meta");
			childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));

			// The child request is stored on the parent under `CHILD_REQUEST` before the existence
			// check, and the org is copied onto it, so the storage path built from it matches the
			// parent's org.
			request.setAttribute(CHILD_REQUEST, childRequest);
			CloudUtil.setOrgInChildRequest(request, childRequest);
			// Analysis runs only when no metadata file exists yet, so a repeated upload with the
			// same timestamp and device does not write a second record.
			if(!isMetaDataFileExist(request, childRequest)) {
				YCReceiverServlet ycReceiver = new YCReceiverServlet();
				ycReceiver.analyze(null, null, ycReceiver.buildMetaDataForCoolTools(getDevice(request), YCrashDataType.HEAP_DUMP, tags), childRequest, null, null, null, null, false);
			}

			StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
			StringBuilder storageDir = storeMan.computeStorageDir(childRequest, Workflow.RCA);
			return storageDir;
		} catch (Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Works like `create`, except that a missing `ts` falls back to the timestamp in `hdMetaData`,
	 * there is no deployment check, and nothing is returned.
	 */
	public static void uploadMetaDataNotes(HttpServletRequest request, String tag, HDMetaData hdMetaData) {
		try {
			// Set up a dummy childRequest object as this is only used for Storage
			MockHttpServletRequest childRequest = new MockHttpServletRequest();

			String tsRequest = request.getParameter("ts");
			if(!StringUtil.isValid(tsRequest)) {
				tsRequest = hdMetaData.getTimestamp();
			}
			childRequest.setParameter("ts", tsRequest);
			childRequest.setParameter("de", getDevice(request));
			childRequest.setParameter("dt", "meta");
			childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
			request.setAttribute(CHILD_REQUEST, childRequest);
			CloudUtil.setOrgInChildRequest(request, childRequest);

			if(!isMetaDataFileExist(request, childRequest)) {
				YCReceiverServlet ycReceiver = new YCReceiverServlet();
				ycReceiver.analyze(null, null, ycReceiver.buildMetaDataForCoolTools(getDevice(request), YCrashDataType.HEAP_DUMP, tag), childRequest, null, null, null, null, false);
			}
		} catch (Exception e) {
			s_logger.error("Failed to upload metadata and notes file to storage - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Resolves the RCA directory from the parent request and the `META_DATA` file path from the
	 * child request. Any exception yields false, so a storage error leads the caller to write the
	 * metadata again.
	 */
	public static boolean isMetaDataFileExist(HttpServletRequest request, HttpServletRequest childRequest) {
		try {
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
			String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.META_DATA, childRequest);
			return storeMan.doesFileExist(storageFilePath);
		} catch (Exception e) {
			s_logger.error("Failed to handle isMetaDataFileExist: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static String getDevice(HttpServletRequest request) {
		try {
			String deRequest = request.getParameter("de");
			if(StringUtil.isValid(deRequest)) {
				return deRequest;
			}
			// With no valid `de` parameter, the device is the part of the host/port string before
			// the first "-", for example "node1-8080" gives "node1"; a string with no "-" is
			// returned whole.
			return LCFilter.getHostPort().split("-")[0];
		} catch (Exception e) {
			s_logger.error("Failed to handle the getTimestamp: " + ExceptionUtil.getDetails(e));
		}
		// Reached only when reading the parameter or the host/port throws.
		return DEFAULT_DEVICE;
	}

	public static String getTimestamp(HttpServletRequest request) {
		String tsRequest = request.getParameter("ts");
		if(StringUtil.isValid(tsRequest)) {
			return tsRequest;
		}
		return BundleUploadServlet.getTimeStamp();
	}

	/**
	 * A `json` value of exactly "true" stores nothing; any other value is passed on unchanged with
	 * no `apiResponse`.
	 */
	public static void createHDDetails(HDMetaData metaData, String json, HttpServletRequest request, HttpServletResponse response) {
		if(json.equals("true")) {
			return;
		}
		createHDDetails(null, metaData, json, request, response);
	}

	public static void createHDDetails(HeapHeroJSONResponse apiResponse, HDMetaData metaData, String json, HttpServletRequest request, HttpServletResponse response) {
		try {
			if (!AppOffering.isYCDeployment()) {
				return;
			}
			HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(null, request, response, null, metaData);
			if(json == null) {
				// When no JSON is supplied it is built from `apiResponse`, which must then be
				// non-null; the same graph URL is used as both the graph link and the web report.
				String graphURL  = YCReceiverServletHeap.buildGraphURL(request, null, metaData);
				apiResponse.setGraphURL(graphURL);
				apiResponse.setWebReport(graphURL);
				json = (String) YCReceiverServletHeap.buildResponseObject(AcceptType.JSON, apiResponse, request);
			}

			asynchPP.writeHDAPIResponseToStorage(request, metaData, json);
		} catch (Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Does nothing under test. Apps other than HeapHero store EAT data synchronously and return.
	 * In HeapHero, data is stored only when `isEATParsed` is true: the metadata is uploaded with
	 * the index file count first, and a background thread then stores the index files.
	 */
	public static void createHDDetails(HDMetaData metaData, HttpServletRequest request, boolean isEATParsed, int problemsCount) {
		try {
			if (TContext.isTest()) {
				return;
			}

			StoreMan storeMan = StoreMan.getInstance(request);
			EATStorageAsyncParserProcessor esapp = new EATStorageAsyncParserProcessor(metaData, request);

			if(App.HEAP_HERO != App.getApp()) {
				s_logger.info("Staring to store EAT data synchronously to storage");
				esapp.storeSynchronously(isEATParsed, problemsCount, storeMan);
				return;
			}

			if(isEATParsed) {
				s_logger.info("Staring to store EAT data asynchronously to storage");
				int indexFileCount = esapp.getIndexFileCount();
				s_logger.info("Total EAT index file count - " + indexFileCount);
				esapp.uploadHDMetaData(storeMan, indexFileCount);
				s_logger.info("Creating a new thread to store EAT index files asynchrousnly");
				Thread thread = new Thread(esapp);
				// The thread is not joined, so this method returns before the index files are
				// stored, and errors inside the thread are not caught by the handler below.
				thread.start();
			}
		} catch (Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
	}
}
