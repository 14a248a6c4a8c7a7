/*
 * Runs the leak-suspect analysis on an already opened heap snapshot as a job, serializes the
 * result to JSON with Gson, and writes it to local disk, the request's storage, or both. When the
 * analysis returns without throwing, the shared HDMetaData marks leak suspects COMPLETED, even
 * when there was no result to store. An analyzer exception is only logged and leaves that status
 * unchanged.
 */
package com.renvalor.heaphero.parser;

import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.model.common.Response;
import com.eat.model.leaksuspect.LeakSuspect;
import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;

public class LeakSuspectAsyncProcessor extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(LeakSuspectAsyncProcessor.class);

	private HDMetaData metaData;

	private HttpServletRequest request;

	/**
	 * Supplied by the caller and only read here; the analysis needs it set before doWork runs.
	 */
	private ISnapshot snapshot;

	public LeakSuspectAsyncProcessor() {}

	public LeakSuspectAsyncProcessor(HDMetaData metaData, ISnapshot snapshot, HttpServletRequest request) {
		this.metaData = metaData;
		this.request = request;
		this.snapshot = snapshot;
	}

	@Override
	public Object doWork() throws Exception {
		calculateLeakSuspect();
		return Boolean.TRUE;
	}

	public void calculateLeakSuspect() {
		try {
			s_logger.info("Started calculating the leak suspect asynchronously");
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, 0L);

			// A false status or a null result skips all writes but still falls through to the
			// COMPLETED mark.
			if (leakSuspects.getStatus() && leakSuspects.getResult() != null) {
				uploadLeakSuspect(leakSuspects.getResult());
			}

			// uploadLeakSuspect catches its own errors, so a failed write still reaches this line.
			metaData.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(UploadPosition.COMPLETED);
			s_logger.info("Completed calculating the leak suspect asynchronously");
		} catch (Exception e) {
			s_logger.error("Failed to calculate the leak suspect - "+ ExceptionUtil.getDetails(e));
		}
	}

	private void uploadLeakSuspect(LeakSuspect ls) {
		try {
			String leakSuspectStr = new Gson().toJson(ls);
			InputStream is = new ByteArrayInputStream(leakSuspectStr.getBytes(StandardCharsets.UTF_8));

			// Any local policy other than DELETE saves a local copy.
			if (LocalStoragePosition.DELETE != metaData.getHdFilesRemoteStatus().getStoreLeakSuspectLocally()) {
				StoreMan storeMan = StoreMan.getLocalDisk();
				storeMan.create(metaData.getLocalLeakSuspectFilePath(), is);
				s_logger.info("Stored leak-suspect.json on local disk...");
			}

			// The remote write is gated by the index remote policy; when that is not UPLOAD, the
			// local copy, if any, is the only one written.
			if (RemoteStoragePosition.UPLOAD != metaData.getHdFilesRemoteStatus().getStoreIndexRemotely()) {
				s_logger.info("The leak-suspect.json file is not allowed to store on remote storage.");
				return ;
			}

			s_logger.info("Started uploading leak-suspect.json to storage...");
			StoreMan storeMan = StoreMan.getInstance(request);
			String filePath = getLeakSuspectStoragePath(metaData, storeMan);
			// the stream may already have been consumed by the local save
			is = new ByteArrayInputStream(leakSuspectStr.getBytes(StandardCharsets.UTF_8));
			storeMan.create(filePath, is);
			s_logger.info("Uploaded leak-suspect.json to storage...");
		} catch (Exception e) {
			s_logger.error("Failed to upload leak suspect result to storage - "+ ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * S3 path on remote storage, otherwise the same local path used for the local copy.
	 */
	private String getLeakSuspectStoragePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3LeakSuspectFilePath() : metaData.getLocalLeakSuspectFilePath();
	}
}
