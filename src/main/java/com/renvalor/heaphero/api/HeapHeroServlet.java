/*
 * Accepts a heap dump upload over POST. After authorization it builds HDMetaData from the request
 * and the chosen file name, records the remote storage status on it, spools the request body to
 * disk and moves that file to the metadata's local path. It then hands control to the subclass's
 * analyze and writes the returned text in the requested format. Any Throwable on that path is
 * logged and turned into an error reply; when metadata exists, the error first goes to
 * writeErrorResponseToStorage, a hook that does nothing here.
 */
package com.renvalor.heaphero.api;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receives a heap dump in the request body, lays it out in the incident's heap dump folder
 * (HDMetaData) and hands it to analyze; its answer, or the error, is written back as JSON or XML.
 */
public abstract class HeapHeroServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger s_logger = LogManager.getLogger(HeapHeroServlet.class);

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Computed before the try so the catch block can still answer in the caller's format.
		AcceptType acceptType = BaseAPIServlet.acceptType(request);
		// Kept outside the try so the catch can tell whether metadata was built; while it is still
		// null, nothing is handed to storage.
		HDMetaData metaData = null;
		try {
			AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, getXMLRootElement());
			// A refused request ends here without this method writing a body itself.
			if (!authData.isAuthorized()) {
				return;
			}
			metaData = new HDMetaData(request, getFileName(request), isWebRequest(request));
			// Runs before the payload is read, so the status is already on metaData when analyze
			// or the error path reads it.
			HDStorageManager.computeHDFilesRemoteStatus(metaData);
			FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK);
			File dump = new File(metaData.getLocalFilePath());
			// Creates the incident folder if needed; if that fails, the move below throws and the
			// error path answers.
			dump.getParentFile().mkdirs();
			// REPLACE_EXISTING lets a second upload under the same name overwrite the earlier dump
			// instead of failing.
			Files.move(new File(fid.getPath()).toPath(), dump.toPath(), StandardCopyOption.REPLACE_EXISTING);
			HttpResponseUtil.writeResponse(response, analyze(acceptType, metaData, request, response), acceptType);
		} catch (Throwable e) {
			s_logger.error("Failed to analyze heap dump: " + ExceptionUtil.getDetails(e));
			String error = (String) APIResponseBuilder.buildErrorResponse(e, e.getMessage(), acceptType, getXMLRootElement());
			if (metaData != null) {
				writeErrorResponseToStorage(error, request, metaData.getHdFilesRemoteStatus(), metaData);
			}
			HttpResponseUtil.writeResponse(response, error, acceptType);
		}
	}

	/**
	 * Called only after the dump sits at metaData.getLocalFilePath(); the returned text is written
	 * unchanged in acceptType's format.
	 */
	public abstract String analyze(AcceptType acceptType, HDMetaData hdMetaData, HttpServletRequest request, HttpServletResponse response);

	/**
	 * Overridden by subclasses that keep the error text; receives the status computed for this
	 * request.
	 */
	protected void writeErrorResponseToStorage(String strResponse, HttpServletRequest request, HDFilesStorageStatus hdFilesStorageStatus, HDMetaData hdMetaData) {
	}

	public abstract String getXMLRootElement();

	/**
	 * The base name of the "fileName" parameter; without it, the name an agent's heap dump gets
	 * from its device and timestamp.
	 */
	public static String getFileName(HttpServletRequest request) {
		// A fileName of "dumps/app/heap.hprof" yields "heap.hprof", so only the last path segment
		// is passed on.
		String fileName = request.getParameter(PayloadReaderOne.FILE_NAME);
		return StringUtil.isValid(fileName) ? FilenameUtils.getName(fileName) : YCReceiverServletHeap2.computeHDFileName(request).toString();
	}

	public static boolean isWebRequest(HttpServletRequest request) {
		return APIServlet.isWebUpload(request);
	}
}
