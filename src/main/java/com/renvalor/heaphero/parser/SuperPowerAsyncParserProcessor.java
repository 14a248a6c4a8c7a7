/*
 * Runs the SuperPower heap-dump parse as a job, then always tries to persist an outcome, and may
 * then remove the heap dump from local disk. On success the whole response is stored as JSON. On
 * failure SuperPowerParser.handleError turns the exception into an error response, and only its
 * error data is written to hd-superpower-error.txt. The storage targets depend on the HDMetaData
 * policy flags and on whether StoreMan for the child request is remote.
 */
package com.renvalor.heaphero.parser;

import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.util.HDCleanupThread;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuperPowerAsyncParserProcessor extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(SuperPowerAsyncParserProcessor.class);

	private HDMetaData metaData;

	private HttpServletRequest request;

	public SuperPowerAsyncParserProcessor(HDMetaData metaData, HttpServletRequest request) {
		this.metaData = metaData;
		// Keeps a child request built from the incoming one; every later storage, progress and
		// cleanup call receives it.
		this.request = YCReceiverServlet.buildChildRequest(request);
	}

	@Override
	public Object doWork() throws Exception {
		String json = null;
		SuperPowerResponse superPowerResponse = new SuperPowerResponse();
		Gson gson = new Gson();
		try {
			s_logger.info("HD file parsing has been started using SuperPower for " + metaData.getLocalFilePath());
			SuperPowerParser superPowerParser = new SuperPowerParser();
			superPowerResponse = superPowerParser.parse(metaData, request);
			s_logger.info("SuperPower parsing completed for " + metaData.getLocalFilePath());
		} catch (Exception e) {
			s_logger.error("Failed to parse HD file - " + ExceptionUtil.getDetails(e));
			// The catch returns, but the finally block still runs first, so this error response is
			// stored and local cleanup still happens.
			superPowerResponse = SuperPowerParser.handleError(e, superPowerResponse, metaData);

			// UPDATE THE UI
			HelperUtil.writeSuperPowerBgProgress(metaData.getSpBgProgressFilePath(), "Failed to parse your heap dump using superpower parser...", request);
			return superPowerResponse;
		} finally {
			try {
				s_logger.info("SuperPower response status - " + superPowerResponse.getStatus());
				json = gson.toJson(superPowerResponse);
				// The status picks the file: the full response JSON on success, only the error
				// data on failure.
				if (superPowerResponse.getStatus()) {
					writeSuperPowerResponseToStorage(json);
				} else {
					// LOG ERROR IN THE storage
					s_logger.info("Writting superpower error in storage.");
					json = gson.toJson(superPowerResponse.getErrorData());
					writeSuperPowerErrorFile(json);
				}
			} catch (Exception e) {
				s_logger.error("Failed to store response - " + ExceptionUtil.getDetails(e));
			}
			// Outside the inner try, so a storage failure does not stop local cleanup.
			deleteHDFromLocalDisk();
		}
		return superPowerResponse;
	}

	private void deleteHDFromLocalDisk() {
		// Only the DELETE policy removes the dump; any other value keeps it.
		if (metaData.getHdFilesRemoteStatus().getStoreHDFileLocally() != LocalStoragePosition.DELETE) {
			return ;
		}

		HDCleanupThread cleanUpThread = new HDCleanupThread(metaData);

		// Synchronous calls finish cleanup before doWork returns; otherwise cleanup runs on a new
		// thread, and doWork does not wait for it.
		if (YCReceiverServletHeap.isSynchCall(request)) {
			s_logger.info("Starting to delete HD file from local disk synchronously - " + metaData.getLocalFilePath());
			cleanUpThread.cleanup();
		} else {
			s_logger.info("Starting a new thread to delete HD file from local disk asynchronously - " + metaData.getLocalFilePath());
			Thread thread = new Thread(cleanUpThread);
			thread.start();
		}
	}

	/**
	 * The local and storage writes are independent. When StoreMan is not remote, both target the
	 * local JSON path, so the same content may be written there twice. One catch covers both, so a
	 * local failure also skips the storage write.
	 */
	public void writeSuperPowerResponseToStorage(String json) {
		try {
			s_logger.info("Writting superpower JSON in storage.");
			StoreMan storeMan = null;
			if (LocalStoragePosition.SAVE == metaData.getHdFilesRemoteStatus().getStoreHDJSONLocally()) {
				storeMan = StoreMan.getLocalDisk();
				s_logger.info("Saving SuperPower response to local disk " + metaData.getLocalJSONFilePath() + ", content: " + json);
				storeMan.create(metaData.getLocalJSONFilePath(), Arrays.asList(json));
				s_logger.info("Saved SuperPower response successfully to " + metaData.getLocalJSONFilePath());
			}

			if (RemoteStoragePosition.UPLOAD == metaData.getHdFilesRemoteStatus().getStoreHDJSONRemotely()) {
				storeMan = StoreMan.getInstance(request);
				String jsonStoragePath = storeMan.isRemoteStorage() ? metaData.getS3JSONFilePath() : metaData.getLocalJSONFilePath();
				s_logger.info("Sotring SuperPower response to: " + jsonStoragePath + ", content: " + json);
				storeMan.create(jsonStoragePath, Arrays.asList(json));
				s_logger.info("Stored SuperPower response successfully to " + jsonStoragePath);
			}
		} catch (Exception e) {
			s_logger.error("Failed to store the hd-api-response.json to storage - " + ExceptionUtil.getDetails(e));
		}
	}

	private void writeSuperPowerErrorFile(String error) {
		try {
			s_logger.info("Storing hd-superpower-error.txt file to storage...");
			StoreMan storeMan = StoreMan.getInstance(request);
			// The root is concatenated with the file name directly, so it must already end with a
			// separator.
			String errorFilePath = storeMan.isRemoteStorage() ? metaData.getS3SuperPowerStoragePath() : metaData.getLocalSuperPowerStoragePath();
			errorFilePath += "hd-superpower-error.txt";
			List<String> content = new ArrayList<>(1);
			content.add(error);
			storeMan.create(errorFilePath, content);
			s_logger.info("Stored hd-superpower-error.txt file to " + errorFilePath);
		} catch (Exception e) {
			s_logger.error("Failed to store the hd-superpower-error.txt file in storage - " + ExceptionUtil.getDetails(e));
		}
	}
}
