/*
 * Lazily turns three JVM system properties into cached static Boolean flags, each with a compute
 * method that fills it and a reset method that sets it back to null so the next read looks again.
 * computeHDFilesRemoteStatus uses the upload flag plus offering, instance-type and
 * storage-configuration checks to pick, per heap-dump file, whether to upload it and whether to
 * keep it locally. It then applies the auto-delete and performance-report-only overrides and
 * caches the result on the metadata. The deprecated uploadAndCleanup hands the metadata to an
 * HDStorageThread, run inline or on a new thread.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDStorageManager {

	/**
	 * Null means not yet computed; isUploadDisabled() fills it on first use and keeps that value
	 * until resetUploadDisabled() clears it.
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

	/**
	 * Only the presence of the property counts, so any value, even "false", disables uploading.
	 */
	public static void computeUploadDisabled() {
		if (System.getProperty(S3_UPLOAD_DISABLED_PROPERTY) == null) {
			isUploadDisabled = false; // default
		} else {
			isUploadDisabled = true;
		}
	}

	public static Boolean downloadMATFile = null;
	public static final String DOWNLOAD_MAT_FILE = "downloadMATFile";

	public static boolean isDownloadMATFile() {
		if (downloadMATFile == null) {
			computeSaveMATFile();
		}
		return downloadMATFile;
	}

	/**
	 * Unlike the upload flag, the value is parsed: Boolean.valueOf gives true only for "true" in
	 * any case, so "yes" or "1" yields false. Any exception while reading, such as a
	 * SecurityException from getProperty, also falls back to false.
	 */
	public static void computeSaveMATFile() {
		try {
			if (System.getProperty(DOWNLOAD_MAT_FILE) == null) {
				downloadMATFile = false; // default
			} else {
				downloadMATFile = Boolean.valueOf(System.getProperty(DOWNLOAD_MAT_FILE));
			}
		} catch (Exception e) {
			downloadMATFile = false;
			s_logger.error("Failed to computeSaveMATFile: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void resetSaveMATFile() {
		downloadMATFile = null;
	}

	public static Boolean autoDeleteHD = null;
	public static final String AUTO_DELETE_HD = "autoDeleteHD";

	public static boolean isAutoDeleteHD() {
		if (autoDeleteHD == null) {
			computeAutoDeleteHD();
		}
		return autoDeleteHD;
	}

	/**
	 * Parsed the same way as downloadMATFile, so the flag is set only by a value of "true" in any
	 * case; an absent property or a failed read gives false.
	 */
	public static void computeAutoDeleteHD() {
		try {
			if (System.getProperty(AUTO_DELETE_HD) == null) {
				autoDeleteHD = false; // default
			} else {
				autoDeleteHD = Boolean.valueOf(System.getProperty(AUTO_DELETE_HD));
			}
		} catch (Exception e) {
			autoDeleteHD = false;
			s_logger.error("Failed to computeAutoDeleteHD: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void resetAutoDeleteHD() {
		autoDeleteHD = null;
	}

	/**
	 * A status already stored on metaData is returned unchanged, so the branches and overrides
	 * below run only on the first call for that metadata. Later property changes and resets do not
	 * affect it.
	 */
	public static HDFilesStorageStatus computeHDFilesRemoteStatus(HDMetaData metaData) {
		s_logger.info("Computing HD File Remote Status.");
		if (metaData != null && metaData.getHdFilesRemoteStatus() != null) {
			s_logger.info("Returning precomputed remote storage status");
			return metaData.getHdFilesRemoteStatus();
		}
		HDFilesStorageStatus rs = null;
		try {
			// Checked first, so a disabled upload beats any storage configuration, including on
			// receiver instances.
			if (HDStorageManager.isUploadDisabled()) {
				s_logger.info("Upload Flag is configured, thus disabling uploading");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else if (AppOffering.isFree() && StorageConfigurations.isStorageConfigured()
					&& !CloudUtil.isReceiverInstance() && !CloudUtil.isDashboardInstance()) {
				s_logger.info("PE, raw Heap dump will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else if (StorageConfigurations.isStorageConfigured() && CloudUtil.isReceiverInstance()) {
				s_logger.info(
						"yCrash PE, Remote configuration present, thus HD and JSON will be uploaded and won't be stored locally");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.DELETE, LocalStoragePosition.DELETE, LocalStoragePosition.DELETE,
						LocalStoragePosition.DELETE, LocalStoragePosition.DELETE);
			} else if (StorageConfigurations.isStorageConfigured()) {
				s_logger.info("Remote configuration present, thus HD and JSON will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else {
				s_logger.info("Uploading is not allowed");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			}

		} catch (Exception e) {
			// On an exception rs stays null, so null is returned and stored on metaData, and the
			// next call recomputes because the cached value is null.
			s_logger.error("Failed computeHDFilesRemoteStatus: " + ExceptionUtil.getDetails(e));
		} finally {
			// The overrides run after whichever branch chose rs. Example: receiver with storage
			// and autoDeleteHD=true gives HD file NO_UPLOAD/DELETE, while the other files keep
			// UPLOAD/DELETE.
			if(rs != null) {
				if (isAutoDeleteHD()) {
					rs.setStoreHDFileLocally(LocalStoragePosition.DELETE);
					rs.setStoreHDFileRemotely(RemoteStoragePosition.NO_UPLOAD);
				}
				
				// Drops the HD file, index and leak-suspect files both remotely and locally;
				// fields not set here keep the values chosen above.
				boolean isOnlyPerformanceReport = HelperUtil.isOnlyPerformanceReport();
				if (isOnlyPerformanceReport) {
					rs.setStoreHDFileRemotely(RemoteStoragePosition.NO_UPLOAD);
					rs.setStoreHDFileLocally(LocalStoragePosition.DELETE);
					rs.setStoreIndexRemotely(RemoteStoragePosition.NO_UPLOAD);
					rs.setStoreIndexLocally(LocalStoragePosition.DELETE);
					rs.setStoreLeakSuspectRemotely(RemoteStoragePosition.NO_UPLOAD);
					rs.setStoreLeakSuspectLocally(LocalStoragePosition.DELETE);
				}
			}
		}
		if (metaData != null) {
			metaData.setHdFilesRemoteStatus(rs);
		}
		return rs;
	}

	@Deprecated
	public static void uploadAndCleanup(HDMetaData metaData, HttpServletRequest request) {
		// The bucket comes from the heap-analysis app and the organisation taken from the request.
		String bucketName = S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request));
		uploadAndCleanup(bucketName, metaData, request);
	}
	
	@Deprecated
	private static void uploadAndCleanup(String bucket, HDMetaData metaData, HttpServletRequest request) {
		try {
			HDStorageThread storageThread = new HDStorageThread(bucket, metaData);
			// Tests and synchronous receiver calls run the upload on the caller's thread, so it
			// finishes before this returns. Otherwise a new thread runs it and this method returns
			// at once.
			if (TContext.isTest() || YCReceiverServletHeap.isSynchCall(request)) {
				storageThread.execute();
			} else {
				s_logger.info("Upload started: " + metaData.getLocalFilePath());
				Thread thread = new Thread(storageThread);
				thread.start();
			}
		} catch (Exception e) {
			// Failures, including ones from building the thread, are only logged; the caller gets
			// no signal.
			UserErrorUtil.s_logger
					.error("Failed to upload file to S3. Failed to delete file: " + ExceptionUtil.getDetails(e));
		}
	}
}
