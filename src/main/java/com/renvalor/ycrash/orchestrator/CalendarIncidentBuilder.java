/*
 * Records an uploaded heap dump as an incident in dated RCA storage. It builds a mock child
 * request from the incoming one, holding timestamp, device, data type "meta", API key and org. It
 * stores that child request on the incoming request under CHILD_REQUEST. It writes a metadata
 * record through YCReceiverServlet only when none exists yet. createIncidentHD either stores the
 * data synchronously, or writes metadata and notes and then starts a background thread for the EAT
 * index files. createHDDetails writes the heap dump API response JSON, building it first when none
 * is given. Failures are logged, never thrown.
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
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.HeapReceiverAsynchPostProcessor;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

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
	public static final String HOST = "host";
	
	public static StringBuilder create(HttpServletRequest request, HttpServletResponse response, String tags) {
		try {
			// Outside a YC deployment nothing is stored and the caller receives null instead of a
			// directory.
			if (!AppOffering.isYCDeployment()) {
				return null;
			}
			MockHttpServletRequest childRequest = new MockHttpServletRequest();
			childRequest.setParameter("ts", getTimestamp(request));
			childRequest.setParameter("de", getDevice(request));
			childRequest.setParameter("dt", "meta");
			childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
			request.setAttribute(CHILD_REQUEST, childRequest);
			CloudUtil.setOrgInChildRequest(request, childRequest);
			// Skips the metadata write when a record already exists for this path, so repeat
			// uploads to the same timestamp and device do not add another one.
			if (!isMetaDataFileExist(request, childRequest)) {
				YCReceiverServlet ycReceiver = new YCReceiverServlet();
				ycReceiver.analyze(null, null, ycReceiver.buildMetaDataForCoolTools(getDevice(request), YCrashDataType.HEAP_DUMP,
						tags, childRequest), childRequest, null, null,  null, null, false);
			}
			
			StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
			// The directory comes from the child request, so it follows the timestamp and device
			// chosen above, not the raw incoming parameters.
			StringBuilder storageDir = storeMan.computeStorageDir(childRequest, Workflow.RCA);
			return storageDir;
		} catch (Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public static void uploadMetaDataNotes(HttpServletRequest request, HDMetaData hdMetaData, int problemCount, StoreMan storeMan) {
		try {
			s_logger.info("Storing metadata and notes file to storage...");
			MockHttpServletRequest childRequest = new MockHttpServletRequest();
			// Precedence is the request's "ts", then the heap dump metadata's timestamp, then the
			// current time stamp.
			String tsRequest = getTimestamp(request, hdMetaData);
			childRequest.setParameter("ts", tsRequest);
			childRequest.setParameter("de", getDevice(request));
			childRequest.setParameter("dt", "meta");
			childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
			childRequest.setParameter("app", StoreMan.appName(request.getParameter("app")));
			request.setAttribute(CHILD_REQUEST, childRequest);
			CloudUtil.setOrgInChildRequest(request, childRequest);
			if (!isMetaDataFileExist(request, childRequest)) {
				// Uploads from cool tools or a remote location are tagged WEB_UPLOAD; every other
				// upload is tagged API_UPLOAD.
				String tag = (AppOffering.isCoolToolsRequest(request) || AppOffering.isRemoteLocation(request)) ? WEB_UPLOAD : API_UPLOAD;
				YCReceiverServlet ycReceiver = new YCReceiverServlet();
				// The analysis count is written only on the branch that creates new metadata, so a
				// repeat upload is not counted again.
				ycReceiver.writeAnalysisCount(childRequest, false);
				ycReceiver.analyze(null, null, ycReceiver.buildMetaDataForCoolTools(getDevice(request), YCrashDataType.HEAP_DUMP, tag, request), childRequest, null, null, 
						null, null, false);
			}
			// With zero problems only the metadata is written; the notes file is left untouched.
			if (problemCount == 0) {
				return;
			}
			String dirPath = storeMan.computeStorageDir(childRequest, Workflow.RCA).toString();
			// Writes the problem count as a HEAP_ERROR entry in the notes of the RCA directory
			// computed for the child request.
			NotesUtil.writeErrorCountToNotes(storeMan, NotesParser.ErrorType.HEAP_ERROR, problemCount, new StringBuilder(dirPath));
			s_logger.info("Stored metadata and notes file to storage...");
		}catch (Exception e) {
			s_logger.error("Failed to upload metadata and notes file to storage - " + ExceptionUtil.getDetails(e));
		}	
	}
	
	/**
	 * The directory comes from the parent request and the file name from the child request. An
	 * exception yields false, so a failed check leads callers to write metadata.
	 */
	public static boolean isMetaDataFileExist(HttpServletRequest request, HttpServletRequest childRequest) {
		try {
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
			String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.META_DATA, storeMan.separator(), childRequest);
			return storeMan.doesFileExist(storageFilePath);
		} catch (Exception e) {
			s_logger.error("Failed to handle isMetaDataFileExist: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static String getDevice(HttpServletRequest request) {
		try {
			// Precedence is "de", then "host", then the server's host-port name.
			String deRequest = StringUtil.isValid(request.getParameter("de")) ? 
					request.getParameter("de") : request.getParameter(HOST);
			if (StringUtil.isValid(deRequest)) {
				return deRequest;
			}
			// Fall back to the first part of this server's host-port name
			return LCFilter.getHostPort().split("-")[0];

		} catch (Exception e) {
			s_logger.error("Failed to handle the getTimestamp: " + ExceptionUtil.getDetails(e));
		}
		// Reached only when an exception was thrown; an empty host-port value still returns its
		// first split element.
		return DEFAULT_DEVICE;
	}

	public static String getTimestamp(HttpServletRequest request) {
		String tsRequest = request.getParameter("ts");
		if (StringUtil.isValid(tsRequest)) {
			return tsRequest;
		}
		// Without a valid "ts" parameter, the current time stamp from BundleUploadServlet is used.
		return BundleUploadServlet.getTimeStamp();
	}
	
	public static String getTimestamp(HttpServletRequest request, HDMetaData metadata) {
		String ts = request.getParameter("ts");
		if (!StringUtil.isValid(ts)) {
			ts = metadata.getTimestamp();
		}
		if (!StringUtil.isValid(ts)) {
			ts = BundleUploadServlet.getTimeStamp();
		}
		return ts;
	}

	public static void createHDDetails(HDMetaData metaData, String json, HttpServletRequest request,
			HttpServletResponse response) {
		// A json value of "true" skips writing entirely; any other value is passed on as the
		// response body, with no response object.
		if(json.equals("true")) {
			return;
		}
		createHDDetails(null, metaData, json, request, response);
	}

	public static void createHDDetails(HeapHeroJSONResponse apiResponse, HDMetaData metaData, String json,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			if (!AppOffering.isYCDeployment()) {
				return;
			}
			HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(null, request, response, null, metaData);
			// With no JSON given, the graph URL serves as both the graph link and the web report,
			// and the response object is serialized as JSON.
			if(json == null) {
				String graphURL = YCReceiverServletHeap.buildGraphURL(request, null, metaData);
				apiResponse.setGraphURL(graphURL);
				apiResponse.setWebReport(graphURL);
				json =  (String) YCReceiverServletHeap.buildResponseObject(AcceptType.JSON, apiResponse, request);
			}
			 asynchPP.writeHDAPIResponseToStorage(request, metaData, json);
				
		} catch (Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void createIncidentHD(HDMetaData metaData, HttpServletRequest request, boolean isEATParsed, boolean isSuperPowerParsed, int problemsCount) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			
			EATStorageAsyncParserProcessor esapp = new EATStorageAsyncParserProcessor(metaData, request);
			// A request flagged synchronous, or a receiver instance, stores everything on the
			// calling thread and returns there, skipping the steps below.
			if(YCReceiverServletHeap.isSynchCall(request) || CloudUtil.isReceiverInstance()) {
				s_logger.info("Staring to store EAT data synchronously to storage...");
				esapp.storeSynchronously(isEATParsed, isSuperPowerParsed, problemsCount, storeMan);
				
				return;
			}
			// For every app except HEAP_HERO, metadata and notes are written first and the
			// in-progress marker file is deleted afterwards.
			if(App.HEAP_HERO != App.getApp()) {
				CalendarIncidentBuilder.uploadMetaDataNotes(request, metaData, problemsCount, storeMan);
				storeMan.delete(esapp.getHDAnalysisProgessFilePath(metaData, storeMan));
				s_logger.info("Deleted hd-analysis-in-progress.txt file...");
			}
			// The index file count is reported as 0 when EAT parsing did not succeed.
			int indexFileCount =  isEATParsed ? esapp.getIndexFileCount() : 0;
			s_logger.info("Total EAT index file count - " + indexFileCount);
			esapp.uploadHDMetaData(storeMan, isEATParsed, isSuperPowerParsed, indexFileCount);
			if(!isEATParsed) {
				return;
			}
			s_logger.info( "Creating a new thread to store EAT index files asynchrousnly...");
			// Index files are stored on a new, unpooled thread; this method returns without
			// waiting for it.
			Thread thread = new Thread(esapp);
			thread.start();
		} catch (Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
	}
}
