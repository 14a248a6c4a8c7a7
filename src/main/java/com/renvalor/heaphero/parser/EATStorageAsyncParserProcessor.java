/*
 * Packages the EAT index files (top-level .index and .threads files) into one zip, stores it
 * through StoreMan, sets isIndexFileUploaded in the stored hd-metadata.json, and then clears local
 * copies. storeSynchronously runs the whole sequence on the caller's thread: metadata notes, then
 * a fresh hd-metadata.json with the flag false, then storeIndexFiles, then removal of the
 * in-progress marker. doWork runs only storeIndexFiles as a job. Each path helper picks the S3
 * path when StoreMan reports remote storage and the local path otherwise, and the shared
 * HDMetaData supplies every path and storage policy flag.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class EATStorageAsyncParserProcessor extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(EATStorageAsyncParserProcessor.class);

	/**
	 * Supplies every local and S3 path and the policy flags checked before each write; the
	 * no-argument constructor leaves it null, so it must come from the two-argument constructor
	 * before any method runs.
	 */
	private HDMetaData metaData;

	private HttpServletRequest request;

	public EATStorageAsyncParserProcessor() {}

	public EATStorageAsyncParserProcessor(HDMetaData metaData, HttpServletRequest request) {
		this.metaData = metaData;
		this.request = request;
	}

	@Override
	public Object doWork() throws Exception {
		s_logger.info("Started storing index files asynchronously");
		storeIndexFiles();
		s_logger.info("Completed storing index files asynchronously");
		return Boolean.TRUE;
	}

	/**
	 * Runs only when the index remote policy is UPLOAD; otherwise it returns before zipping, so
	 * local index files are left in place. Failures in zipping, storing or rewriting the metadata
	 * all land in the single catch, which also skips deleteIndexFiles.
	 */
	public void storeIndexFiles() {
		int indexFileCount = 0;
		try {
			s_logger.info("Storing index files to storage...");
			if (RemoteStoragePosition.UPLOAD != metaData.getHdFilesRemoteStatus().getStoreIndexRemotely()) {
				s_logger.info("index.zip file upload to remote storage is not allowed.");
				return ;
			}

			StoreMan storeMan = StoreMan.getInstance(request);
			File zipFile = new File(metaData.getLocalIndexFilePath());

			HelperUtil.writeEATBgProgress(metaData.getEatBgProgressFilePath(), "Archiving index files...", request);

			s_logger.info("Started to archive index files...");
			// Throws IllegalStateException if zipping fails, which sends control to the catch
			// before anything is stored.
			indexFileCount = indexZipArchive(metaData.getLocalEATFolderPath(), zipFile);
			s_logger.info("Archived index files successfully " + metaData.getLocalIndexFilePath() + ", index file count - " + indexFileCount);

			HelperUtil.writeEATBgProgress(metaData.getEatBgProgressFilePath(), "Archived index files...", request);

			String indexStoragePath = getIndexStoragePath(metaData, storeMan);
			storeMan.create(indexStoragePath, zipFile);
			s_logger.info("Stored index.zip successfully to " + indexStoragePath);

			HelperUtil.writeEATBgProgress(metaData.getEatBgProgressFilePath(), "Stored index files to storage...", request);

			String hdMetadataStoragePath = getHDMetaDataStoragePath(metaData, storeMan);
			s_logger.info("Reading hd-metadata.json from " + hdMetadataStoragePath + " to update the isIndexFileUploaded flag.");
			// Re-reads the stored metadata so that only isIndexFileUploaded changes and the other
			// fields keep their stored values.
			List<String> hdMetadataContent = storeMan.read(hdMetadataStoragePath);
			s_logger.info("The hd-metadata.json content - " + hdMetadataContent);
			// A null read skips the flag update but still goes on to delete local files.
			if (hdMetadataContent != null) {
				StringBuilder hdMetadataContentBuilder = new StringBuilder();
				// Lines are joined with no separator, which keeps valid JSON valid because raw
				// line breaks can only be whitespace between tokens.
				for (String hdMeta : hdMetadataContent) {
					hdMetadataContentBuilder.append(hdMeta);
				}
				JSONObject obj = new JSONObject(hdMetadataContentBuilder.toString());
				obj.put("isIndexFileUploaded", true);
				List<String> data = new ArrayList<>(1);
				data.add(obj.toString());
				s_logger.info("Storing hd-metadata.json to " + hdMetadataStoragePath + " with isIndexFileUploaded flag.");
				storeMan.create(hdMetadataStoragePath, data);
				s_logger.info("Stored hd-metadata.json file successfully.");
			}

			// Reached only after the zip store and the metadata steps finish without throwing, so
			// local index files are never removed before the zip is stored.
			deleteIndexFiles();
		} catch (Exception e) {
			s_logger.error("Failed to store index.zip file to storage - "+ ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Blocks this thread, polling every 5 seconds, until the upload status is no longer STARTED.
	 * An interrupt ends the wait through the catch and skips all deletion.
	 */
	private void deleteIndexFiles() {

		try {

			while(shouldWaitForLeakSuspect()) {
				s_logger.info("Sleeping for 5 seconds...");
				Thread.sleep(5000);
				s_logger.info("Thread woke up from sleep...");
			}

			File file = new File(metaData.getLocalEATFolderPath());
			// listFiles returns null when the folder is missing; the loop then throws, and the
			// catch also skips removing index.zip.
			File[] fileEntries = file.listFiles();
			for (File entry : fileEntries) {
				if (entry.isDirectory()) {
					continue;
				}
				// The .index and .threads files are removed only under the DELETE local policy,
				// whereas index.zip below is removed regardless of that policy.
				if ((entry.getName().endsWith(".index") || entry.getName().endsWith(".threads")) && metaData.getHdFilesRemoteStatus().getStoreIndexLocally() == LocalStoragePosition.DELETE) {
					s_logger.info("Deleting index file from local disk - " + entry.getName());
					entry.delete();
				}
			}
			FileUtil.delete(metaData.getLocalIndexFilePath());
			s_logger.info("Deleted index.zip form locla disk successfully - " + metaData.getLocalIndexFilePath());
		} catch (Exception e) {
			s_logger.info("Failed to delete index file from the local disk - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Returns true only while the reported status is STARTED; any other value, including null,
	 * ends the wait.
	 */
	private boolean shouldWaitForLeakSuspect() {
		s_logger.info("Checking if leak suspect position...");
		UploadPosition lsUplaodStatus = metaData.getHdFilesRemoteStatus().isHDFileStoredRemotely();
		s_logger.info("Leak suspect file upload status before deleting index files - " + lsUplaodStatus);
		if (lsUplaodStatus == UploadPosition.STARTED) {
			s_logger.info("leak-suspect.json file is not uploaded yet...");
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * The order matters: hd-metadata.json is written with isIndexFileUploaded false before
	 * storeIndexFiles sets it true, so the flag becomes true only once the zip is stored.
	 * uploadHDMetaData and storeIndexFiles catch their own errors, so only an exception from the
	 * notes upload or the final delete reaches this catch.
	 */
	public void storeSynchronously(boolean isEATParsed, boolean isSuperPowerParsed, int problemsCount, StoreMan storeMan) {
		try {
			CalendarIncidentBuilder.uploadMetaDataNotes(request, metaData, problemsCount, storeMan);

			// Counted before storeIndexFiles runs, because deleteIndexFiles may remove these files
			// afterwards.
			int indexFileCount = isEATParsed ? getIndexFileCount() : 0;
			s_logger.info("Total EAT index file count - " + indexFileCount);
			uploadHDMetaData(storeMan, isEATParsed, isSuperPowerParsed, indexFileCount);

			if (isEATParsed) {
				storeIndexFiles();
			}

			storeMan.delete(getHDAnalysisProgessFilePath(metaData, storeMan));
			s_logger.info("Deleted hd-analysis-in-progress.txt file...");
		} catch (Exception e) {
			s_logger.error("Failed to store EAT data synchronously - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The root path is joined to the file name with no separator added, so it must already end in
	 * one.
	 */
	public String getHDAnalysisProgessFilePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3StorageRootPath() +"hd-analysis-in-progress.txt" : metaData.getLocalStorageRootPath() + "hd-analysis-in-progress.txt";
	}

	/**
	 * Counts top-level .index and .threads files and skips directories and other names. Any error,
	 * including a missing folder, is logged and gives 0.
	 */
	public int getIndexFileCount() {
		try {
			int count = 0;
			File zipFile = new File(metaData.getLocalIndexFilePath());
			try (FileOutputStream fos = new FileOutputStream(zipFile);
				 ZipOutputStream zos = new ZipOutputStream(fos)) {
				File file = new File(metaData.getLocalEATFolderPath());
				File[] fileEntries = file.listFiles();
				for (File entry : fileEntries) {
					if (!entry.isDirectory() && (entry.getName().endsWith(".index") || entry.getName().endsWith(".threads"))) {
						count++;
					}
				}
			}
			return count;
		} catch (Exception e) {
			s_logger.error("Failed to get the index files count before storing index files asynchronously - "+ ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	/**
	 * Zips top-level .index and .threads files under their bare names, so the archive is flat and
	 * subfolders are ignored. On failure the error is logged and rethrown, so the caller does not
	 * use a partial archive.
	 */
	private int indexZipArchive(String localFilePath, File zipFile) {
		int fileCount = 0;
		try {
			try (FileOutputStream fos = new FileOutputStream(zipFile);
				 ZipOutputStream zos = new ZipOutputStream(fos)) {

				byte[] buf = new byte[1024];
				File file = new File(localFilePath);
				File[] fileEntries = file.listFiles();
				for (File entry : fileEntries) {
					if (entry.isDirectory()) {
						continue;
					}
					if (entry.getName().endsWith(".index") || entry.getName().endsWith(".threads")) {

						try (FileInputStream fis = new FileInputStream(entry)) {
							s_logger.info("Adding " + entry.getName() + " into index.zip.");
							zos.putNextEntry(new ZipEntry(entry.getName()));
							int len;
							// read returns -1 at end of stream, so looping while the count is
							// above 0 copies every byte through the 1024-byte buffer.
							while ((len = fis.read(buf)) > 0) {
								zos.write(buf, 0, len);
							}
							zos.closeEntry();
							// Incremented only after the entry is closed, so the returned count
							// matches fully written entries.
							fileCount++;
						}
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to zip index files - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to zip index files", e);
		}
		return fileCount;
	}

	public String getIndexStoragePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3IndexFilePath() : metaData.getLocalIndexFilePath();
	}

	/**
	 * Builds one JSON line describing the dump and this run. isIndexFileUploaded always starts
	 * false here, and only storeIndexFiles sets it true. The local copy and the storage copy are
	 * gated by separate policies, so either, both or neither may be written, and failures are
	 * logged, not thrown.
	 */
	public void uploadHDMetaData(StoreMan storeMan, boolean isEATParsed, boolean isSuperPowerParsed, int indexFileCount) {
		try {
			s_logger.info("Uploading hd-metadata.json file...");
			List<String> data = new ArrayList<>();
			JSONObject object = new JSONObject();
			object.put("fileName", metaData.getHDFileName());
			object.put("compressedFileName", metaData.getHDCompressedFileName());
			object.put("displayName", metaData.getDisplayFileName());
			object.put("indexFileCount", indexFileCount);
			object.put("isEATParse", isEATParsed);
			object.put("isSuperPowerParse", isSuperPowerParsed);
			// Any non-null content encoding marks the dump as compressed.
			object.put("isCompressedFile", metaData.getContentEncoding() != null);
			object.put("isIndexFileUploaded", false);
			data.add(object.toString());

			if (LocalStoragePosition.SAVE == metaData.getHdFilesRemoteStatus().getStoreHDMetaDataLocally()) {
				s_logger.info("Started to save hd-metadata.json to local disk - " + metaData.getLocalHDMetaDataFilePath());
				StoreMan localStoreMan = StoreMan.getLocalDisk();
				localStoreMan.create(metaData.getLocalHDMetaDataFilePath(), data);
				s_logger.info("Completed saving hd-metadata.json file - " + metaData.getLocalHDMetaDataFilePath());
			}

			// Gated by the HD-file remote policy. The target comes from getHDMetaDataStoragePath,
			// which is the local path again when StoreMan is not remote.
			if (RemoteStoragePosition.UPLOAD == metaData.getHdFilesRemoteStatus().getStoreHDFileRemotely()) {
				String hdMetadataStoragePath = getHDMetaDataStoragePath(metaData, storeMan);
				s_logger.info("Started to upload hd-metadata.json to storage - "+hdMetadataStoragePath);
				storeMan.create(hdMetadataStoragePath, data);
				s_logger.info("Completed uploading hd-metadata.json file - "+hdMetadataStoragePath);
			}
		} catch (Exception e) {
			s_logger.error("Failed to upload hd-metadata.json to storage - " + ExceptionUtil.getDetails(e));
		}
	}

	public String getHDMetaDataStoragePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3HDMetaDataFilePath() : metaData.getLocalHDMetaDataFilePath();
	}
}
