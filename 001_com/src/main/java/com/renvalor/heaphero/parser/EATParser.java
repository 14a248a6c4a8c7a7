/*
 * Parses a heap dump into an analysis snapshot, stores the detected leak problems, and returns an
 * EATResponse whose status and problem count give the outcome. parse drives the work: it builds
 * the snapshot, writes the problem list to storage, fills every report section for non-web
 * requests through the private getters that query HDGetReportDataServlet, and then starts or marks
 * the leak-suspect work. When parsing throws, handlerError may convert an Android dump or rename
 * an unreadable dump to a .phd file and call parse again, so parse can nest one level deep. The
 * instance fields carry state across that nested call, and once a recovery has been tried, later
 * errors on the same instance end in a plain error response. A failed outcome makes cleanup write
 * a JSON error file and mark the local dump for deletion.
 */
package com.renvalor.heaphero.parser;

import com.eat.api.EATApplication;
import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.model.common.Response;
import com.eat.model.directbytebuffer.DirectByteBuffer;
import com.eat.model.dominatortree.DominatorTreeData;
import com.eat.model.dominatortree.Grouping;
import com.eat.model.duplicateclass.ClassItem;
import com.eat.model.gcroot.GCRootData;
import com.eat.model.heapproblem.HeapProblem;
import com.eat.model.heapproblem.Problem;
import com.eat.model.histogram.HistogramData;
import com.eat.model.histogram.HistogramGroupType;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.topconsumer.TopConsumer;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.eat.util.entity.Order;
import com.eat.util.entity.PaginationRequest;
import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.ErrorHandler;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.dominatortree.DominatorTreeByGroup;
import com.renvalor.heaphero.entity.superpower.histogram.HistogramByGroup;
import com.renvalor.heaphero.parser.hprofconverter.HprofConv;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.snapshot.ISnapshot;

/**
 * The three fields below are set to true or cleared by this class but never reset to their start
 * values, so a later parse on the same instance skips both the cleanup block and the recovery
 * branches.
 */
public class EATParser {

	protected static final Logger s_logger = LogManager.getLogger(EATParser.class);
	/**
	 * Exception from the first failed parse, kept so that the error built when a reparse also
	 * fails describes the first failure; it is cleared by the first finally block that runs.
	 */
	private Throwable previousError = null;
	/**
	 * Set by the first finally block that runs; during a reparse that is the nested parse call's
	 * block, so the outer call skips disposal and error-file writing.
	 */
	private boolean isFinallyExecuted = false;
	/**
	 * Set when handlerError starts a recovery; it limits recovery to one attempt per instance,
	 * which keeps the nested parse from reparsing again when it fails too.
	 */
	private boolean isErrorHandled = false;
	
	/**
	 * Returns status TRUE with the leak problem count when the snapshot builds; otherwise it
	 * returns a failed response from the null-snapshot branch or from handlerError. Progress lines
	 * are written to the progress file in the same order as the steps run.
	 */
	public EATResponse parse(String filePath, HDMetaData hdMetaData, HttpServletRequest request) {

		EATResponse eatResponse = new EATResponse();
		ISnapshot snapshot = null;
		EATApplication application = new EATApplication();
		try {
			s_logger.info("EAT parsing has been started for " + filePath);
			Platform.initfakeOsgi();
			
			HelperUtil.writeEATBgProgress(hdMetaData.getEatBgProgressFilePath(), "Initialized EAT parser...", request);
			
			s_logger.info("Building EAT snapshot...");
			HelperUtil.writeEATBgProgress(hdMetaData.getEatBgProgressFilePath(), "Parsing your heap dump for troubleshooting report...", request);
			snapshot = application.getSnapshot(filePath, false);
			s_logger.info("EAT parsing completed for - " + filePath);
			
			HelperUtil.writeEATBgProgress(hdMetaData.getEatBgProgressFilePath(), "Heap dump file has been parsed successfully...", request);
			HelperUtil.writeEATBgProgress(hdMetaData.getEatBgProgressFilePath(), "Performing post parsing operations...", request);
			// A null snapshot means no exception was thrown but there is still no usable dump; the
			// early return here still passes through the finally block, so the error file is
			// written for this case too.
			if (snapshot == null) {
				s_logger.info("EAT snapshot is not valid - " + snapshot);
				eatResponse.setMessage("Sorry! Failed to parse heap dump.");
				eatResponse.setDetailMessage("Sorry! Failed to parse heap dump.");
				eatResponse.setStatus(Boolean.FALSE);
				// Setting localstorage status
				hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
				return eatResponse;
			}
						
			// Problems are stored before the API response is built because buildAPIJSONResponse
			// reuses this HeapProblem; web requests get only the stored JSON file.
			HeapProblem heapProblem = writeEATProblemsToStorage(snapshot, hdMetaData, request);
			if (!hdMetaData.isWebRequest()) {
				buildAPIJSONResponse(snapshot, eatResponse, heapProblem, request, hdMetaData);
			}
			// A missing HeapProblem or a missing list counts as zero; e.g. three leak problems
			// give 3, while a null result gives 0.
			int problemCount = heapProblem != null && heapProblem.getLeakProblems() != null ? heapProblem.getLeakProblems().size() : 0;
													
			// Runs for web and API requests alike; calculateLeakSuspect decides between marking
			// the work done and starting it asynchronously.
			calculateLeakSuspect(snapshot, hdMetaData, request);
			
			eatResponse.setProblemCount(problemCount);
			eatResponse.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to parse HD file using EAT parser - " + ExceptionUtil.getDetails(e));
			s_logger.info("Calling handleError...");
			eatResponse = handlerError(e, hdMetaData, filePath, request);
			s_logger.info("After handleError eatResponse - " + (eatResponse.getError() != null ? eatResponse.getError().getCode() : eatResponse.getError()));
		} finally {
			// Cleanup runs once per instance; in a reparse the nested parse reaches this block
			// first, while its own snapshot is still the live one.
			if(!isFinallyExecuted) {
				isFinallyExecuted = Boolean.TRUE;				
				// Cleaning memory
				application.disposeSnapshot(snapshot);
				snapshot = null;
				previousError = null;
				// A FALSE status covers the null-snapshot case, errors built by handlerError, and
				// a failed reparse response passed back through handlerError.
				if (!eatResponse.getStatus()) {
					// Setting localstorage status
					hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
					// Storing error file to storage
					s_logger.info("Storing hd-eat-error.txt file to storage - " + eatResponse.getError());
					writeEatErrorFile(eatResponse.getError(), hdMetaData, request);
					s_logger.info("Stored hd-eat-error.txt file to storage");
				}				
			}			
		}
		return eatResponse;
		
	}

	/**
	 * Tries recoveries in order: an Android dump, then a dump that fails the HPROF checks and
	 * whose path is not seen as an IBM dump, then an IBM dump path. Each branch runs only while
	 * isErrorHandled is false. If no branch applies, or the checks themselves throw, the code
	 * after the try block builds the error from previousError or from the exception.
	 */
	private EATResponse handlerError(Exception ex, HDMetaData hdMetaData, String filePath, HttpServletRequest request) {
		
		EATResponse response = new EATResponse();
		try {
			String errorMessage = HelperUtil.getExceptionMessage(ex);
			s_logger.info("errorMessage - " + errorMessage);
			s_logger.info("Checking if its android dump...");
			// An Android dump is converted and parsed again, and the result of that nested parse,
			// success or failure, becomes this method's result.
			if(!isErrorHandled && ErrorHandler.isAndroidDump(ex, errorMessage) ) {			
				// This can execute only once per parser instance, when the android conversion is done.
				// This occurs when android dump is detected.
				isErrorHandled = Boolean.TRUE;
				previousError = ex;
				System.out.println("Looks like it's android dump. Converting android dump to standard HPROF format...");
				EATResponse eatResponse = parseAndroidDump(hdMetaData, filePath, request);
				if (eatResponse == null) {
					s_logger.info("Android reparse response is null.");
					// Fall back, just in case response is null
					errorMessage = HelperUtil.getExceptionMessage(ex);
					ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(errorMessage), ex, hdMetaData);
					response.setErrorData(error);
					response.setStatus(Boolean.FALSE);
					return response;
				}
				return eatResponse;
			}
			s_logger.info("Checking if its invalid dump...");
			// A dump that fails the HPROF checks and is not already seen as an IBM dump is renamed
			// with a .phd suffix and parsed again; e.g. dump.bin becomes dump.bin.phd.
			if (!isErrorHandled && !ErrorHandler.isIBMDump(filePath) && ErrorHandler.isInvalidHPROF(ex, errorMessage)) {
				// This can execute only once per parser instance, when the HD is reparsed with phd extension.
				// This occurs invalid HPROF dump is detected
				s_logger.info("It's invalid HPROF dump...");
				isErrorHandled = Boolean.TRUE;
				previousError = ex;
				System.out.println("Looks like it's not a valid HPROF dump. Converting to PHD format...");
				EATResponse eatResponse = reparseInvalidHD(hdMetaData, filePath, request);
				s_logger.info("Response from reparseInvalidHD - " + eatResponse);
				// reparseInvalidHD returns null only when the rename never succeeds; the error is
				// then built from the original exception's message.
				if(eatResponse == null) {
					s_logger.info("EAT Response is null.");
					// Fall back, just in case response is null
					errorMessage = HelperUtil.getExceptionMessage(ex);
					s_logger.info("errorMessage if response is null - " + errorMessage);
					ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(errorMessage), ex, hdMetaData);
					response.setErrorData(error);
					response.setStatus(Boolean.FALSE);
					return response;
				}
				s_logger.info("Returning response from isInvalidHPROF - " + (response.getError() != null ?response.getError().getCode() : response.getError()));
				return eatResponse;
			}
			s_logger.info("Checking if its android dump...");
			// Reached when the first parse of an IBM dump path fails. After a .phd reparse,
			// isErrorHandled is already true, so a failure of that nested parse skips this branch
			// and takes the fallback below.
			if(!isErrorHandled && ErrorHandler.isIBMDump(filePath) ) {
				s_logger.info("Failed to reparse phd.");
				ErrorData error = ErrorHandler.getErrorData(ErrorHandler.ERROR_PARSING_IBM_DUMP, ex, hdMetaData);
				s_logger.info("Error Data - " + (error != null ?error.getCode() : error));
				response.setErrorData(error);
				response.setStatus(Boolean.FALSE);
				return response;
			}						
		} catch (Exception e) {
			// Fall back option
			String errorDetails = ExceptionUtil.getDetails(e);
			s_logger.error("Failed to handle EAT parser error - " + errorDetails);
			// The failure from recovery replaces the original exception here, but previousError,
			// if it is still set, takes priority below.
			ex = e;
		} 
		// Can execute any time from various steps
		s_logger.info("None of conditions executed.. Building error message...");
		// When a reparse fails, the nested handlerError gets here before the nested finally block
		// clears previousError, so the reported error describes the first parse's exception and
		// not the reparse's.
		Throwable e = previousError != null ? previousError : ex;
		String errorMessage = HelperUtil.getExceptionMessage(e);
		s_logger.info("errorMessage - " + errorMessage);
		ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(errorMessage), e, hdMetaData);
		response.setErrorData(error);
		response.setStatus(Boolean.FALSE);
		s_logger.info("Returning response from handleError - " + response);
		return response;
	}

	/**
	 * HprofConv writes a standard HPROF copy to the path from generateJavaFilepath, the metadata
	 * is switched to Android mode and paths, and parse then runs on hdMetaData.getLocalFilePath().
	 * Any exception here yields an ERROR_PARSING_ANDROID_DUMP response instead.
	 */
	private EATResponse parseAndroidDump(HDMetaData hdMetaData, String filePath, HttpServletRequest request) {
		EATResponse response = new EATResponse();
		String javaFilePath = SuperPowerInvoker.generateJavaFilepath(filePath);
		try {
			s_logger.info("Converting android dump to Java HPROF heap dump...");
			String[] args = { filePath, javaFilePath };
			// Converting android dump to java heap dump
			HprofConv.main(args);
			s_logger.info("Sucessfully converted android dump to Java HPROF heap dump!");
			System.out.println("Converted android dump to standard HPROF format...");
			hdMetaData.setAndroidDump(Boolean.TRUE);
			HDMetaData.reInitializeAndroidPath(hdMetaData, request);
			s_logger.info("Reparsing heap dump...");
			System.out.println("Reparsing heap dump...");

			// Reprocess parse logic again
			EATResponse eatResponse = parse(hdMetaData.getLocalFilePath(), hdMetaData, request);
			
			return eatResponse;

		} catch (Exception e) {
			String errorDetails = ExceptionUtil.getDetails(e);
			s_logger.error("Failed to reparse the android dump - " + errorDetails);
			ErrorData error = ErrorHandler.getErrorData(ErrorHandler.ERROR_PARSING_ANDROID_DUMP, e, hdMetaData);
			response.setErrorData(error);
			response.setStatus(Boolean.FALSE);
			
			// Deletes the conversion target so that a failed conversion does not leave it beside
			// the original dump.
			FileUtil.delete(javaFilePath);
		}
		return response;
	}

	/**
	 * Renames the dump to its own path plus ".phd", reinitializes the metadata for PHD, and parses
	 * the renamed file. Returns null when the rename never succeeds, or a
	 * NOT_HPROF_VERSION_CHANGED_EXTN_PHD error when anything here throws.
	 */
	private EATResponse reparseInvalidHD(HDMetaData hdMetaData, String filePath, HttpServletRequest request) {

		EATResponse response = new EATResponse();
		try {
			s_logger.info("reparseInvalidHD invoked..");
			File originalFile = new File(filePath);
			s_logger.info("originalFile - " + originalFile);
			File phdFile = new File(filePath + ".phd");
			boolean isFileRenamed = isFileRenamed(originalFile, phdFile);
			s_logger.info("isFileRenamed - " + isFileRenamed);
			if(isFileRenamed) {
				s_logger.info("Converted heap dump to PHD format...");
				System.out.println("Converted heap dump to PHD format...");
				HDMetaData.reInitializePHDPath(hdMetaData, request);
			}else {
				s_logger.info("Failed to rename the file in the first attempt.");
				return null;
			}
			s_logger.info("Reparsing PHD dump...");
			System.out.println("Reparsing PHD dump...");
			// Calling reparse logic
			EATResponse eatResponse = parse(phdFile.getAbsolutePath(), hdMetaData, request);
			return eatResponse;

		} catch (Exception e) {
			String errorDetails = ExceptionUtil.getDetails(e);
			s_logger.error("Failed to reparse the heap dump file - " + errorDetails);
			ErrorData error = ErrorHandler.getErrorData(ErrorHandler.NOT_HPROF_VERSION_CHANGED_EXTN_PHD, e,
					hdMetaData);
			response.setErrorData(error);
			response.setStatus(Boolean.FALSE);
			
			s_logger.info("Returing response from reparseInvalidHD() - " + response);
			return response;
		}
	}
	
	/**
	 * Calls File.renameTo up to 30 times and sleeps after each failure, so a rename that never
	 * succeeds returns false after about 60 seconds, while one that succeeds on the third try
	 * returns after about 4 seconds. After an interrupt the restored flag makes every later sleep
	 * throw at once, so the remaining tries run with no delay.
	 */
	private static boolean isFileRenamed(File originalFile, File phdFile) {
		try {
			// Rename the file to have a ".phd" extension
			int maxTries = 30; // 1 minute
			int delayMillis = 2000; // 2 seconds
			int numTries = 0;

			while (numTries < maxTries) {
			    if (originalFile.renameTo(phdFile)) {
			        return Boolean.TRUE;
			    } else {
			        s_logger.info("Failed to rename the file. Sleeping for 2 seconds.");
			        numTries++;
			        try {
						Thread.sleep(delayMillis);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
			    }
			}

		} catch (Exception e) {
			s_logger.error("Failed to rename the file to .phd extension - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Asks HDAnalyzerImpl for the problems, serializes only the leak problem list to JSON, and
	 * writes it to the remote or local EAT folder that StoreMan selects. A null list skips
	 * storage, and the HeapProblem is returned even when storing fails, because the catch only
	 * logs.
	 */
	private HeapProblem writeEATProblemsToStorage(ISnapshot snapshot, HDMetaData hdMetaData, HttpServletRequest request) {

		HeapProblem heapProblem = null;
		try {
			s_logger.info("Finding problems in heap dump...");
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();			
			Response<HeapProblem> heapProblemResponse = hdAnalyzer.getProblems(snapshot, 0L);
			heapProblem = heapProblemResponse.getResult();
			List<Problem> leakProblems = heapProblem != null ? heapProblem.getLeakProblems() : null;
			if(leakProblems == null)
				return heapProblem;
			s_logger.info("Found " + leakProblems.size() + " problems in heap dump...");
			s_logger.info("Storing problems to storage...");
			String problemJson = new Gson().toJson(leakProblems);		
			// Now as InputStream, ready to use
			InputStream problemStream = new ByteArrayInputStream(problemJson.getBytes(StandardCharsets.UTF_8));
			
			StoreMan storeMan = StoreMan.getInstance(request);
			String problemFilePath = storeMan.isRemoteStorage() ? hdMetaData.getS3EATFolderPath() : hdMetaData.getLocalEATFolderPath();
			// The file name is appended with no separator, so the folder path must already end
			// with one; e.g. "reports/eat/" gives "reports/eat/hd-eat-problem.json".
			problemFilePath = problemFilePath + ("hd-eat-problem.json");
			storeMan.create(problemFilePath, problemStream);
			s_logger.info("Stored problems to storage successfully...");
		} catch (Exception e) {
			s_logger.error("Failed to write EAT problems to storage - " + ExceptionUtil.getDetails(e));
		}
		return heapProblem;

	}
	
	/**
	 * Writes the ErrorData as a single line of JSON to hd-eat-error.txt, using the same folder
	 * choice as the problem file. Gson writes a null ErrorData as the text null, and storage
	 * failures are logged rather than thrown, so the parse outcome does not change.
	 */
	public void writeEatErrorFile(ErrorData errorData, HDMetaData metaData, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String errorFilePath = storeMan.isRemoteStorage() ? metaData.getS3EATFolderPath() : metaData.getLocalEATFolderPath();
			errorFilePath = errorFilePath + ("hd-eat-error.txt");
			
			String error = new Gson().toJson(errorData);
			s_logger.info("Error object about to store - " + error);
			List<String> content = new ArrayList<>(1);
			content.add(error);
			storeMan.create(errorFilePath, content);
		} catch (Exception e) {
			s_logger.error("Failed to write hd-eat-error.txt file - " + ExceptionUtil.getDetails(e));
		}
	}

	/* API */
	private void buildAPIJSONResponse(ISnapshot snapshot, EATResponse response, HeapProblem heapProblem, HttpServletRequest request, HDMetaData metadata)
	{

		// Fills the REST response sections in this order: problems, overview, unreachable objects,
		// leak suspects, histograms, GC roots and dominator trees. Each getter catches its own
		// failure and returns an empty default, so one failed section does not stop the others,
		// and the outer catch covers whatever is left. The finally block disposes the snapshot
		// through a new EATApplication.
		try {
			
			s_logger.info("Building troubleshooting report response for REST API...");
			if(heapProblem != null)
				response.setProblems(heapProblem.getLeakProblems());
			// Get Overview data
			HeapDetails overview = getOverview(snapshot, true);
			response.setOverview(overview);
			
			// Get Unreachable objects data
			UnreachableObject unreachableObject = getUnreachableObjects(snapshot, true);
			response.setUnreachableObjects(unreachableObject);
			
			// Get Leak Suspects
			LeakSuspect leakSuspect = getLeakSuspect(snapshot, true, request, metadata);
			response.setLeakSuspects(leakSuspect);
			
			// Get Histograms by Group
			List<HistogramByGroup> histograms = getHistogramsByGroup(snapshot, true);
			response.setHistograms(histograms);
			
			//Get GC Roots
			List<GCRootData> gcRoot = getGCRoots(snapshot, true);
			response.setGcRoots(gcRoot);
			
			//Get Dominator Tree
			List<DominatorTreeByGroup> dominatorTree = getDominatorTreeByGroup(snapshot, true);
			response.setDominatorTrees(dominatorTree);		
			
			s_logger.info("Built troubleshooting report response for the REST API...");
			
		} catch (Exception e) {
			s_logger.error("Failed to build Troubleshoot Report (EAT) API response - " + ExceptionUtil.getDetails(e));
		} finally {
			EATApplication application = new EATApplication();			
			application.disposeSnapshot(snapshot);
		}
		
	}
	
	// API: Response Data
	private HeapDetails getOverview(ISnapshot snapshot, boolean isAPIRequest) {
		
		// On success the servlet's result replaces the empty default even if that result is null;
		// on failure the empty HeapDetails is returned.
		HeapDetails overview = new HeapDetails();		
		try {
			HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			Response<HeapDetails> overviewData = (Response) hdGetReportDataServlet.getOverview(snapshot, isAPIRequest);
			overview = overviewData.getResult();			
		} catch (Exception e) {
			s_logger.error("API: Failed to get overview - " + ExceptionUtil.getDetails(e));
		}
		return overview;
		
	}
	
	// API: Response Data
	private UnreachableObject getUnreachableObjects(ISnapshot snapshot, boolean isAPIRequest) {
		
		// Asks for the first page of ten root rows, sorted by the "objects" column from largest to
		// smallest.
		UnreachableObject unreachableObject = new UnreachableObject();		
		try {
			DataTableRequest dataTableRequest = new DataTableRequest();
			dataTableRequest.setPageSize(10);
			dataTableRequest.setPageNumber(1);
			dataTableRequest.setRootNode(Boolean.TRUE);
			dataTableRequest.setColumn("objects");
			dataTableRequest.setOrder(Order.DESC);
			HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			Response<UnreachableObject> unreachableObjectData = (Response) hdGetReportDataServlet.getUnreachableObjects(snapshot, isAPIRequest, dataTableRequest);
			unreachableObject = unreachableObjectData.getResult();
		} catch (Exception e) {
			s_logger.error("API: Failed to get data for unreachable objects - " + ExceptionUtil.getDetails(e));
		}
		return unreachableObject;
		
	}
	
	// API: Response Data
	private TopConsumer getTopConsumer(ISnapshot snapshot, boolean isAPIRequest) {
		
		// Asks for the first page of ten with no sort column set; on failure the empty TopConsumer
		// is returned.
		TopConsumer topConsumer = new TopConsumer();		
		try {			
			DataTableRequest dataTableReuqest = new DataTableRequest();
			dataTableReuqest.setPageSize(10);
			dataTableReuqest.setPageNumber(1);
			HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			Response<TopConsumer> topConsumerData = (Response) hdGetReportDataServlet.getTopConsumer(snapshot, isAPIRequest, dataTableReuqest);
			topConsumer = topConsumerData.getResult();
		} catch (Exception e) {
			s_logger.error("API: Failed to get top consumer - " + ExceptionUtil.getDetails(e));
		}
		return topConsumer;
		
	}
	
	// API: Response Data
	private LeakSuspect getLeakSuspect(ISnapshot snapshot, boolean isAPIRequest, HttpServletRequest request, HDMetaData metadata) {
		
		LeakSuspect leakSuspect = new LeakSuspect();
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// Leak-suspect data is kept under the storage root, remote or local as StoreMan
			// reports, rather than in the EAT folder used by the problem and error files.
			String storagePath = storeMan.isRemoteStorage() ? metadata.getS3StorageRootPath() : metadata.getLocalStorageRootPath();
		
			HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();			
			Response<LeakSuspect> leakSuspectData = (Response) hdGetReportDataServlet.getLeakSuspect(snapshot, isAPIRequest, request, storagePath);
			leakSuspect = leakSuspectData.getResult();			
			
		} catch (Exception e) {
			s_logger.info("API: Failed to get leak suspect - " + ExceptionUtil.getDetails(e));
		}
		return leakSuspect;
		
	}

	// API: Response Data
	private List<HistogramByGroup> getHistogramsByGroup(ISnapshot snapshot, boolean isAPIRequest) {

		// Builds one HistogramByGroup per HistogramGroupType constant, in enum order, each with
		// only its own group's field filled. The single request object is reused, and only its
		// groupBy value changes on each pass.
		List<HistogramByGroup> histograms = new ArrayList<>();
		try {
			DataTableRequest dataTableReuqest = new DataTableRequest();
			dataTableReuqest.setPageSize(10);
			dataTableReuqest.setPageNumber(1);
			dataTableReuqest.setRootNode(Boolean.TRUE);
			dataTableReuqest.setColumn("retainedSize");
			dataTableReuqest.setOrder(Order.DESC);

			for (HistogramGroupType group : HistogramGroupType.values()) {

				HistogramByGroup groupByHistogram = new HistogramByGroup();

				// The enum constant's name, e.g. "BY_CLASS", is the groupBy value sent to the
				// servlet.
				dataTableReuqest.setGroupBy(group.name());
				HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
				Response<HistogramData> histoResponse = (Response) hdGetReportDataServlet.getHistogram(snapshot, Boolean.TRUE,
						dataTableReuqest);
				List<HistogramData> histogramData = histoResponse.getResults();
				switch (group) {

				case BY_CLASS:
					groupByHistogram.setGroupByClass(histogramData);
					break;
				case BY_CLASSLOADER:
					groupByHistogram.setGroupByClassloader(histogramData);
					break;
				case BY_SUPERCLASS:
					groupByHistogram.setGroupBySuperClass(histogramData);
					break;
				case BY_PACKAGE:
					groupByHistogram.setGroupByPackage(histogramData);
					break;
				// A constant outside the four cases still adds an entry to the list with no field
				// set.
				default:
					break;
				}
				histograms.add(groupByHistogram);
			}
		} catch (Exception e) {
			s_logger.error("API: Failed to get the histograms by group - " + ExceptionUtil.getDetails(e));
		}
		return histograms;

	}
	
	// API: Response data
	private List<GCRootData> getGCRoots(ISnapshot snapshot, boolean isAPIRequest){
		
		// Asks for the first page of ten GC roots, sorted by retained size from largest to
		// smallest, and takes the result list rather than a single result.
		List<GCRootData> gcRoots = new ArrayList<>();
		try {
			DataTableRequest dataTableReuqest =  new DataTableRequest();
			dataTableReuqest.setPageSize(10);
			dataTableReuqest.setPageNumber(1);
			dataTableReuqest.setType("root");
			dataTableReuqest.setRootNode(Boolean.TRUE);
			dataTableReuqest.setColumn("retainedSize");
			dataTableReuqest.setOrder(Order.DESC);
			HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			Response<GCRootData> gcRootData = (Response) hdGetReportDataServlet.getGCRoots(snapshot, isAPIRequest, dataTableReuqest);
			gcRoots = gcRootData.getResults();
		}catch(Exception e) {
			s_logger.error("API: Failed to get the GC roots - " + ExceptionUtil.getDetails(e));
		}
		return gcRoots;
		
	}
	
	// API: Response Data
	private List<DominatorTreeByGroup> getDominatorTreeByGroup(ISnapshot snapshot, boolean isAPIRequest){
		
		// Works like the histogram method, but loops over Grouping, which includes NONE, and fills
		// one DominatorTreeByGroup per constant in enum order; an exception returns only the
		// groups built so far.
		List<DominatorTreeByGroup> dominatorTree = new ArrayList<>();
		try {
			DataTableRequest dataTableRequest =  new DataTableRequest();
			dataTableRequest.setPageSize(10);
			dataTableRequest.setPageNumber(1);
			dataTableRequest.setRootNode(Boolean.TRUE);
			dataTableRequest.setColumn("retainedSize");
			dataTableRequest.setOrder(Order.DESC);
			
			for (Grouping group : Grouping.values()) {
				
				DominatorTreeByGroup dominatorTreeByGroup = new DominatorTreeByGroup();
				
				dataTableRequest.setGroupBy(group.name());
				HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
				Response<? extends DominatorTreeData> dominatorTreeResponse = (Response) hdGetReportDataServlet.getDominatorTree(snapshot, isAPIRequest, dataTableRequest);
				List<DominatorTreeData> items = dominatorTreeResponse.getResults();
				switch(group) {
				
				case NONE:
					dominatorTreeByGroup.setGroupByNone(items);
					break;
				case BY_CLASS:
					dominatorTreeByGroup.setGroupByClass(items);
					break;
				case BY_CLASSLOADER:
					dominatorTreeByGroup.setGroupByClassloader(items);
					break;
				case BY_PACKAGE:
					dominatorTreeByGroup.setGroupByPackage(items);
					break;
				default:
					break;
				}
				dominatorTree.add(dominatorTreeByGroup);
			}
		}catch(Exception e) {
			s_logger.error("API: Failed to get the dominator tree by group - " + ExceptionUtil.getDetails(e));
		}
		return dominatorTree;
		
	}
	
	// API: Response Data
	private List<ClassItem> getDuplicateClasses(ISnapshot snapshot, boolean isAPIRequest) {
		
		// Calls HDAnalyzerImpl directly instead of the servlet and casts the results to a
		// ClassItem list; if the call throws, the empty list is returned.
		List<ClassItem> duplicateClasses = new ArrayList<>();
		try {
			PaginationRequest paginationRequest = new PaginationRequest(1, 10, null, null, null);
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> duplicateClassResponse = analyzer.getDuplicateClasses(snapshot, paginationRequest);		
			duplicateClasses = (List<ClassItem>) duplicateClassResponse.getResults();
		}catch(Exception e) {
			s_logger.error("API: Failed to get duplicate classes - " + ExceptionUtil.getDetails(e));
		}
		return duplicateClasses;
		
	}
	
	// API: Response Data
	private com.eat.model.classloaders.ClassLoader getClassLoaders(ISnapshot snapshot, boolean isAPIRequest) {
		
		// Asks for the first page of ten rows of type "class"; on failure the empty ClassLoader
		// model is returned.
		com.eat.model.classloaders.ClassLoader classLoader = new com.eat.model.classloaders.ClassLoader();
		try {
			DataTableRequest dataTableRequest = new DataTableRequest();
			dataTableRequest.setPageSize(10);
			dataTableRequest.setPageNumber(1);
			dataTableRequest.setType("class");
			HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			Response<com.eat.model.classloaders.ClassLoader> classLoaderResponse = (Response) hdGetReportDataServlet.getClassloader(snapshot, isAPIRequest, dataTableRequest);
			classLoader = classLoaderResponse.getResult();
		}catch(Exception e) {
			s_logger.error("API: Failed to get class loaders - " + ExceptionUtil.getDetails(e));
		}
		return classLoader;
		
	}
	
	// API: Response Data
	private DirectByteBuffer getDirectByteBuffer(ISnapshot snapshot, boolean isAPIRequest) {
		
		// Asks for the first page of ten with no type or sort column; on failure the empty
		// DirectByteBuffer is returned.
		DirectByteBuffer directByteBuffer = new DirectByteBuffer();
		try {
			DataTableRequest dataTableRequest = new DataTableRequest();
			dataTableRequest.setPageSize(10);
			dataTableRequest.setPageNumber(1);							
			HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			Response<DirectByteBuffer> dbbResponse = (Response) hdGetReportDataServlet.getDirectByteBuffer(snapshot, isAPIRequest, dataTableRequest);
			directByteBuffer = dbbResponse.getResult();
		}catch(Exception e) {
			s_logger.error("API: Failed to get direct byte buffer - " + ExceptionUtil.getDetails(e));
		}
		return directByteBuffer;
		
	}
	
	// API: Response Data
	private SystemProperties getSystemProperties(ISnapshot snapshot, boolean isAPIRequest, HttpServletRequest request) {
		
		// Passes the servlet request through to the servlet; on failure the empty SystemProperties
		// is returned.
		SystemProperties sysProperties = new SystemProperties();
		try {
			HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			Response<SystemProperties> sysResponse = (Response) hdGetReportDataServlet.getSystemProperties(snapshot, isAPIRequest, request);
			sysProperties = sysResponse.getResult();
		}catch(Exception e) {
			s_logger.error("API: Failed to get system properties - " + ExceptionUtil.getDetails(e));
		}
		return sysProperties;
		
	}
	
	/**
	 * API requests already carry leak suspects in the response built by buildAPIJSONResponse, so
	 * the remote flag is set to COMPLETED at once. Web requests set it to STARTED and hand the
	 * snapshot, metadata and request to LeakSuspectAsyncProcessor.
	 */
	private void calculateLeakSuspect(ISnapshot snapshot, HDMetaData metadata,
			HttpServletRequest request) {
		if(!metadata.isWebRequest()) {			
			metadata.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(UploadPosition.COMPLETED);
		} else {
			metadata.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(UploadPosition.STARTED);
			LeakSuspectAsyncProcessor leakSuspectAsyncProcessor = new LeakSuspectAsyncProcessor(metadata, snapshot, request);
            leakSuspectAsyncProcessor.calculateLeakSuspect();
		}
	}

}
