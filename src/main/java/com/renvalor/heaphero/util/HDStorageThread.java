/*
 * Uploads a heap dump's JSON report and dump file to an S3 bucket, then deletes local copies as
 * directed by the HDFilesStorageStatus for its HDMetaData. run delegates to execute, so the same
 * steps can run on a separate thread or on the caller's thread, as HDStorageManager does in tests.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Writer;
import com.renvalor.util.UserErrorUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDStorageThread extends Thread {
	public static final Logger s_logger = LogManager.getLogger(HDStorageThread.class);
	private String bucketName;
	private HDMetaData metaData;

	public HDStorageThread(String bucketName, HDMetaData metaData) {
		this.bucketName = bucketName;
		this.metaData = metaData;
	}

	@Override
	public void run() {
		execute();
	}

	public void execute() {
		try {
			HDFilesStorageStatus hdStorageStatus = HDStorageManager.computeHDFilesRemoteStatus(metaData);
			s_logger.info("HD Files storage Status: " + hdStorageStatus);
			boolean isS3Uploaded;

			// A null status makes this first getter throw, so everything below is skipped and only
			// the outer catch logs. The JSON file is uploaded only when its local path was set.
			if (hdStorageStatus.getStoreHDJSONRemotely() == RemoteStoragePosition.UPLOAD
					&& metaData.getLocalJSONFilePath() != null) {
				isS3Uploaded = S3Writer.upload(bucketName, metaData.getS3JSONFilePath(),
						new File(metaData.getLocalJSONFilePath()));
				if (isS3Uploaded) {
					UserErrorUtil.s_logger.info("uploaded to S3 completed: " + metaData.getLocalJSONFilePath());
				}
			}

			if (hdStorageStatus.getStoreHDFileRemotely() == RemoteStoragePosition.UPLOAD) {
				// A compressed copy takes priority; the raw dump is uploaded only when no
				// compressed path exists.
				if (metaData.getLocalCompressedFilePath() != null) {
					isS3Uploaded = S3Writer.upload(bucketName, metaData.getS3CompressedFilePath(),
							new File(metaData.getLocalCompressedFilePath()));
					if (isS3Uploaded) {
						UserErrorUtil.s_logger.info("uploaded " + metaData.getLocalCompressedFilePath()
								+ " to S3 location: " + metaData.getS3CompressedFilePath());
					}
				} else {
					isS3Uploaded = S3Writer.upload(bucketName, metaData.getS3FilePath(),
							new File(metaData.getLocalFilePath()));
					if (isS3Uploaded) {
						UserErrorUtil.s_logger.info(
								"uploaded " + metaData.getLocalFilePath() + " to S3 location: " + metaData.getS3FilePath());
					}
				}
			}

			// Deletion does not depend on whether the uploads above succeeded; the upload result
			// only controls the log lines.
			if (hdStorageStatus.getStoreHDJSONLocally() == LocalStoragePosition.DELETE) {
				s_logger.info("Deleting local HD Json file");
				FileUtil.delete(metaData.getLocalJSONFilePath());
			}

			if (hdStorageStatus.getStoreHDFileLocally() == LocalStoragePosition.DELETE) {
				deleteHDLocalFiles(metaData);
			}

		} catch (Exception e) {
			s_logger.error("Failed to upload & delete: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Static, so it can be called without a thread. Each path is deleted only if set, compressed
	 * file first.
	 */
	public static void deleteHDLocalFiles(HDMetaData metaData) throws Exception {
		s_logger.info("Deleting local HD files");

		if (metaData.getLocalCompressedFilePath() != null) {
			FileUtil.delete(metaData.getLocalCompressedFilePath());
		}
		if (metaData.getLocalFilePath() != null) {
			FileUtil.delete(metaData.getLocalFilePath());
		}
	}

}
