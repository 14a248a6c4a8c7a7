/*
 * Decides once per HDMetaData which heap dump files go to remote storage and which local copies
 * are kept, then hands upload and cleanup to an HDStorageThread. The decision is cached on the
 * metaData, so the thread's later call to computeHDFilesRemoteStatus reuses it. The
 * upload-disabled flag is read lazily from a system property and held in a static field until
 * resetUploadDisabled clears it.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDStorageManager {
	/**
	 * Null means not yet computed; isUploadDisabled() fills it on first use.
	 */
	public static Boolean isUploadDisabled = null;

	public static final Logger s_logger = LogManager.getLogger(HDStorageManager.class);

	public static final String S3_UPLOAD_DISABLED_PROPERTY = "s3UploadDisabled";

	public static boolean isUploadDisabled() {
		if (isUploadDisabled == null) {
			computeUploadDisabled();
		}

		return isUploadDisabled;
	}

	public static void resetUploadDisabled() {
		isUploadDisabled = null;
	}

	public static void computeUploadDisabled() {
		// Only the presence of the property counts: any value, even "false", disables uploads.
		if (System.getProperty(S3_UPLOAD_DISABLED_PROPERTY) == null) {
			isUploadDisabled = Boolean.FALSE;
		} else {
			isUploadDisabled = Boolean.TRUE;
		}
	}

	public static HDFilesStorageStatus computeHDFilesRemoteStatus(HDMetaData metaData) {
		if (metaData != null && metaData.getHdFilesRemoteStatus() != null) {
			s_logger.info("Returning precomputed remote storage status");
			return metaData.getHdFilesRemoteStatus();
		}

		HDFilesStorageStatus rs = null;
		// The branch order sets precedence: the disabled flag beats the free offering, which beats
		// S3 configuration. If an exception occurs, rs stays null and null is stored. The next
		// call then recomputes, because the cache check treats null as absent.
		try {
			if (isUploadDisabled()) {
				s_logger.info("Upload Flag is configured, thus disabling uploading");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else if (AppOffering.isFree()) {
				s_logger.info("PE, thus raw HD will not be uploaded, only json file will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.DELETE, LocalStoragePosition.DELETE);
			} else if (StorageConfigurations.isS3Configured()) {
				s_logger.info("Remote configuration present, thus HD and JSON will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.DELETE, LocalStoragePosition.DELETE);
			} else {
				s_logger.info("Uploading is not allowed");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			}
		} catch (Exception e) {
			s_logger.error("Failed computeHDFilesRemoteStatus: " + ExceptionUtil.getDetails(e));
		}

		if (metaData != null) {
			metaData.setHdFilesRemoteStatus(rs);
		}

		return rs;
	}

	public static void uploadAndCleanup(HDMetaData metaData) {
		uploadAndCleanup(HDS3FormBuilder.BUCKET_NAME, metaData);
	}

	public static void uploadAndCleanup(String bucket, HDMetaData metaData) {
		try {
			// S3 paths must be computed before the thread starts, because execute reads them.
			// Tests run execute on the calling thread so results are visible on return. Otherwise
			// the thread is started and this method returns at once.
			metaData.computeS3Paths();
			HDStorageThread storageThread = new HDStorageThread(bucket, metaData);

			if (TContext.isTest()) {
				storageThread.execute();
			} else {
				UserErrorUtil.s_logger.info("uploaded to S3 started: " + metaData.getLocalFilePath());
				storageThread.start();
			}
		} catch (Exception e) {
			UserErrorUtil.s_logger.error("Failed to upload file to S3. Failed to delete file: "
					+ ExceptionUtil.getDetails(e));
		}
	}

}
