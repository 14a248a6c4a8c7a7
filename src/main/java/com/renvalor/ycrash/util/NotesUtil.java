/*
 * Reads analysis results for GC, thread dump and heap as JSON with Gson, counts the problems each
 * one reports, and adds a "name=count" entry to the crash record's notes file. Each write method
 * returns early on null, empty or invalid input, parses the JSON, hands the counting to a private
 * helper and then calls writeToNotes. Every exception is logged and swallowed, so a parse failure
 * leaves the notes file unchanged. writeErrorCountToNotes adds the same kind of entry through a
 * StoreMan instead of FileUtil.
 */
package com.renvalor.ycrash.util;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotesUtil {
	
	private static final Logger s_logger = LogManager.getLogger(NotesUtil.class);

	
	/**
	 * Only the first element of dumpLines is parsed, as the whole GC response. A null problem list
	 * counts as zero, so a response with 3 problems writes the GC_ERROR entry with count 3.
	 */
	public static void writeGCErrorCount(List<String> dumpLines, StringBuilder storageFolder) {
		try {
			if(null == dumpLines || dumpLines.isEmpty()) {
				return;
			} 			
			GCEasyJSONResponse gcResponse = new Gson().fromJson(dumpLines.get(0), GCEasyJSONResponse.class);
			int errorCount = gcResponse.getProblem() != null ? gcResponse.getProblem().size() : 0;
			writeToNotes(NotesParser.ErrorType.GC_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write gcError in notes.txt: " + ExceptionUtil.getDetails(e));
		}
		
	}

	/**
	 * Parses the first element of dumpLines as the thread dump response, exactly as the GC variant
	 * does, but counts problems across its nested reports.
	 */
	public static void writeTDErrorCount(List<String> dumpLines, StringBuilder storageFolder) {
		try {
			if(null == dumpLines || dumpLines.isEmpty()) {
				return;
			} 			
			FastThreadJSONResponse tdResponse = new Gson().fromJson(dumpLines.get(0), FastThreadJSONResponse.class);
			int errorCount = computeTDResponseErrorCount(tdResponse);
			writeToNotes(NotesParser.ErrorType.TD_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write tdError in notes.txt: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This methods computes the thread dump response error count 
	 * @param tdResponse
	 * @return
	 */
	private static int computeTDResponseErrorCount(FastThreadJSONResponse tdResponse) {
		// The sum is the top-level problems plus each report's problems. For example, 2 top-level
		// problems and reports holding 1 and 0 problems give 3. Null problem lists count as zero.
		// If the report list itself is null, the loop throws, the error is logged, and the count
		// reached so far is returned.
		int errorCount = 0;
		try {
			if (tdResponse.getProblem() != null) {
				errorCount += tdResponse.getProblem().size();
			}	
			for (ThreadDumpReport tdReport : tdResponse.getThreadDumpReport()) {
				if (tdReport.getProblem() != null) {
					errorCount += tdReport.getProblem().size();
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute TD Response problem count: " + ExceptionUtil.getDetails(e));
		}
		return errorCount;
	}		
	
	/**
	 * Here the heap response arrives as one string rather than a list of lines. A string that
	 * fails StringUtil.isValid writes nothing.
	 */
	public static void writeHeapErrorCount(String heapJson, StringBuilder storageFolder) {
		try {
			if(!StringUtil.isValid(heapJson)) {
				return;
			} 			
			HeapHeroJSONResponse heapResponse = (new Gson()).fromJson(heapJson, HeapHeroJSONResponse.class);
			int errorCount = computeHeapResponseErrorCount(heapResponse);
			writeToNotes(NotesParser.ErrorType.HEAP_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write heapError in notes.txt: " + ExceptionUtil.getDetails(e));
		}
	}	
	
	/**
	 * Each large object adds 1 if it has any problem, however many it holds. For example, 5 large
	 * objects of which 2 have problems give 2. On an exception, such as a null list, the partial
	 * count is returned.
	 */
	private static int computeHeapResponseErrorCount(HeapHeroJSONResponse heapResponse) {
		int errorCount = 0;
		try {
			for (ObjectType largeObject : heapResponse.getLargeObjects()) {
				errorCount += largeObject.getProblem() != null ? 1 : 0;
			}		
		} catch (Exception e) {
			s_logger.error("Failed to computeTDResponseErrorCount(): " + ExceptionUtil.getDetails(e));
		}
		return errorCount;
	}
	
	/**
	 * This method writes errors in notes file (notes.txt)
	 * @param errorType
	 * @param errorCount
	 * @param storageFolder
	 */	
	/**
	 * As writeToNotes, through the storage of storeMan.
	 */
	public static void writeErrorCountToNotes(StoreMan storeMan, NotesParser.ErrorType errorType, int errorCount, StringBuilder storageFolder) {
		// The entry goes in as a one-element list with no trailing newline. The file path comes
		// from storeMan.buildFilePath rather than from YCReceiverServlet.
		storeMan.createOrAppend(storeMan.buildFilePath(storageFolder.toString(), YCrashDataType.NOTES.fileName()), Arrays.asList(errorType.getError() + "=" + errorCount));
	}

	public static void writeToNotes(NotesParser.ErrorType errorType, int errorCount, StringBuilder storageFolder) {
		// The trailing newline keeps successive appends on separate lines. Three calls, one per
		// error type, therefore give three lines.
		String errorString =  errorType.getError() + "=" + errorCount + "\n";
		String notesFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageFolder, YCrashDataType.NOTES); 
		FileUtil.writeOrAppend(notesFilePath, errorString);
	}		
	
	
	
}
