/*
 * Collects the file paths of one heap dump and its derived files: the dump, its zip, a JSON form,
 * an index zip, a metadata file, a leak-suspect file and two progress files. These are kept as a
 * local-disk set and a remote-storage set. The request constructor builds both sets under the
 * incident's storage directory, while the shorter constructors set only the dump, the zip, the
 * original name and at most one remote path, leaving the rest null. computeS3Paths rebuilds three
 * remote paths from their local ones through S3Util, and status, encoding and request flags are
 * carried alongside through getters and setters.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.util.ContentEncoding;
import com.renvalor.util.S3Util;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class HDMetaData {

	/**
	 * Read by getHdFileSize and, when no original name is set, by getDisplayFileName; both build a
	 * File from it.
	 */
	private String localFilePath;// hprof file
	private String localJSONFilePath;// JSON representation of hprof file
	private String localCompressedFilePath;// compressed hprof file

	private String s3FilePath;// hprof file
	private String s3JSONFilePath;// JSON representation of hprof file
	private String s3CompressedFilePath;// compressed hprof file

	private String originalFileName;// original name of the uploaded file

	// incident layout: <incident dir>hd/{eat/<dump>, eat/index.zip, superpower/, hd-metadata.json}
	private String hdFileName;
	private String timestamp;// the incident's "ts"
	/**
	 * Each root and folder path ends with its tree's separator, so child names are appended by
	 * plain concatenation.
	 */
	private String localStorageRootPath;
	private String s3StorageRootPath;
	private String localEATFolderPath;
	private String s3EATFolderPath;
	private String localSuperPowerStoragePath;
	private String s3SuperPowerStoragePath;
	private String localIndexFilePath;
	private String s3IndexFilePath;
	private String localHDMetaDataFilePath;
	private String s3HDMetaDataFilePath;
	private String localLeakSuspectFilePath;
	private String s3LeakSuspectFilePath;
	/**
	 * Both progress paths exist only in the remote tree; there are no local counterparts.
	 */
	private String spBgProgressFilePath;
	private String eatBgProgressFilePath;

	/**
	 * Set only through its setter and null until a caller assigns it.
	 */
	private HDFilesStorageStatus hdFilesRemoteStatus;
	private ContentEncoding contentEncoding;
	private boolean webRequest;
	private boolean apiPerformanceReportRequested;

	/**
	 * Leaves every path null and both flags false.
	 */
	public HDMetaData() {
	}

	/**
	 * A heap dump sent for an incident: every path lies under the incident's storage directory
	 * (computeStorageDir of the request) plus "hd", locally and in the request's storage.
	 */
	public HDMetaData(HttpServletRequest request, String hdFileName, boolean webRequest) {
		this.hdFileName = hdFileName;
		// For a request upload the dump name doubles as the original name, so getDisplayFileName
		// returns it unchanged.
		this.originalFileName = hdFileName;
		// Null when the request has no ts parameter.
		this.timestamp = request.getParameter("ts");
		this.webRequest = webRequest;
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing parameter
		// gives false.
		this.apiPerformanceReportRequested = Boolean.parseBoolean(request.getParameter("performanceReport"));
		// The local tree always uses the local disk handler, while the remote tree uses whatever
		// storage StoreMan.getInstance picks for the request.
		StoreMan local = new StoreMan(LocalDiskHandler.getInstance());
		StoreMan remote = StoreMan.getInstance(request);
		// The two trees can use different separators, so each path is joined with its own tree's
		// separator.
		String lSep = local.separator(), rSep = remote.separator();
		// The result of computeStorageDir gets "hd" and a separator appended directly, so a
		// directory D/ becomes D/hd/, with D/hd/eat/ and D/hd/superpower/ below it.
		this.localStorageRootPath = local.computeStorageDir(request, Workflow.RCA).append("hd").append(lSep).toString();
		this.s3StorageRootPath = remote.computeStorageDir(request, Workflow.RCA).append("hd").append(rSep).toString();
		this.localEATFolderPath = this.localStorageRootPath + "eat" + lSep;
		this.s3EATFolderPath = this.s3StorageRootPath + "eat" + rSep;
		this.localSuperPowerStoragePath = this.localStorageRootPath + "superpower" + lSep;
		this.s3SuperPowerStoragePath = this.s3StorageRootPath + "superpower" + rSep;
		// With hdFileName app.hprof the dump sits at D/hd/eat/app.hprof in both trees.
		this.localFilePath = this.localEATFolderPath + hdFileName;
		this.s3FilePath = this.s3EATFolderPath + hdFileName;
		// The local zip path is made absolute through File, while the remote one is plain
		// concatenation; for the example above both end in app.hprof.zip.
		this.localCompressedFilePath = new File(this.localFilePath).getAbsolutePath() + ".zip";
		this.s3CompressedFilePath = this.s3FilePath + ".zip";
		// The JSON form goes in the superpower folder, under the file name that
		// YCrashDataType.HEAP_DUMP gives.
		this.localJSONFilePath = this.localSuperPowerStoragePath + YCrashDataType.HEAP_DUMP.fileName();
		this.s3JSONFilePath = this.s3SuperPowerStoragePath + YCrashDataType.HEAP_DUMP.fileName();
		this.localIndexFilePath = this.localEATFolderPath + "index.zip";
		this.s3IndexFilePath = this.s3EATFolderPath + "index.zip";
		this.localHDMetaDataFilePath = this.localStorageRootPath + "hd-metadata.json";
		this.s3HDMetaDataFilePath = this.s3StorageRootPath + "hd-metadata.json";
		this.localLeakSuspectFilePath = this.localEATFolderPath + "hd-leak-suspect.json";
		this.s3LeakSuspectFilePath = this.s3EATFolderPath + "hd-leak-suspect.json";
		// read back by HDProgressListenerServlet through the request's storage
		this.spBgProgressFilePath = this.s3SuperPowerStoragePath + "hd-superpower-bg-progress.text";
		this.eatBgProgressFilePath = this.s3EATFolderPath + "hd-eat-bg-progress.text";
	}

	/**
	 * Sets only the dump path among the remote paths; the JSON, remote zip, storage-tree and
	 * request fields stay null.
	 */
	public HDMetaData(String compressedFilePath, String filePath, String s3FilePath, String oFileName) {
		this.localCompressedFilePath = compressedFilePath;
		this.s3FilePath = s3FilePath;
		this.localFilePath = filePath;
		this.originalFileName = oFileName;
	}

	public HDMetaData(String compressedFilePath, String filePath, String oFileName) {
		this.localCompressedFilePath = compressedFilePath;
		this.localFilePath = filePath;
		this.originalFileName = oFileName;
	}

	public HDMetaData(String filePath, String oFileName) {
		this.localFilePath = filePath;
		this.originalFileName = oFileName;
	}

	/**
	 * Returns null only when both local paths are null, as after the no-arg constructor.
	 */
	public String localShareFilePath() {
		// Prefer the compressed file, if available.
		return (this.localCompressedFilePath != null) ? this.localCompressedFilePath : this.localFilePath;
	}

	/**
	 * Computes the S3 paths from the local paths
	 */
	public void computeS3Paths() {
		// Needs the local paths set first; it overwrites any remote paths set by the request
		// constructor and leaves the index, metadata, leak-suspect and progress paths untouched.
		this.s3FilePath = S3Util.buildS3FilePath(this.localFilePath);
		this.s3JSONFilePath = S3Util.buildS3FilePath(this.localJSONFilePath);
		this.s3CompressedFilePath = S3Util.buildS3FilePath(this.localCompressedFilePath);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Prints only the seven dump, JSON, zip and name fields, not the storage-tree paths or the
		// flags.
		b.append("HDMetaData [localFilePath=").append(this.localFilePath).append(", localJSONFilePath=")
				.append(this.localJSONFilePath).append(", localCompressedFilePath=").append(this.localCompressedFilePath)
				.append(", s3FilePath=").append(this.s3FilePath).append(", s3JSONFilePath=").append(this.s3JSONFilePath)
				.append(", s3CompressedFilePath=").append(this.s3CompressedFilePath).append(", originalFileName=")
				.append(this.originalFileName).append("]");
		return b.toString();
	}

	public String getLocalCompressedFilePath() {
		return this.localCompressedFilePath;
	}

	public void setLocalCompressedFilePath(String compressedFilePath) {
		this.localCompressedFilePath = compressedFilePath;
	}

	public String getS3FilePath() {
		return this.s3FilePath;
	}

	public void setS3FilePath(String s3FilePath) {
		this.s3FilePath = s3FilePath;
	}

	public String getLocalFilePath() {
		return this.localFilePath;
	}

	public void setLocalFilePath(String filePath) {
		this.localFilePath = filePath;
	}

	public String getOriginalFileName() {
		return this.originalFileName;
	}

	public void setOriginalFileName(String oFileName) {
		this.originalFileName = oFileName;
	}

	public String getS3JSONFilePath() {
		return this.s3JSONFilePath;
	}

	public void setS3JSONFilePath(String s3jsonFilePath) {
		this.s3JSONFilePath = s3jsonFilePath;
	}

	public String getLocalJSONFilePath() {
		return this.localJSONFilePath;
	}

	public void setLocalJSONFilePath(String localJSONFilePath) {
		this.localJSONFilePath = localJSONFilePath;
	}

	public String getS3CompressedFilePath() {
		return this.s3CompressedFilePath;
	}

	public void setS3CompressedFilePath(String s3CompressedFilePath) {
		this.s3CompressedFilePath = s3CompressedFilePath;
	}

	public String getDisplayFileName() {
		// Falls back to the last path element of the local dump, e.g. app.hprof for
		// D/hd/eat/app.hprof.
		return (this.originalFileName != null) ? this.originalFileName : new File(this.localFilePath).getName();
	}

	public long getHdFileSize() {
		// File.length returns 0 when the file does not exist, so a missing dump reports a size of
		// zero rather than failing.
		return new File(this.localFilePath).length();
	}

	public String getHDFileName() {
		return this.hdFileName;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public String getHDCompressedFileName() {
		// Appends .zip the same way the request constructor does, giving app.hprof.zip for
		// app.hprof.
		return (this.hdFileName != null) ? this.hdFileName + ".zip" : null;
	}

	public String getLocalStorageRootPath() {
		return this.localStorageRootPath;
	}

	public String getS3StorageRootPath() {
		return this.s3StorageRootPath;
	}

	public String getLocalEATFolderPath() {
		return this.localEATFolderPath;
	}

	public String getS3EATFolderPath() {
		return this.s3EATFolderPath;
	}

	public String getLocalSuperPowerStoragePath() {
		return this.localSuperPowerStoragePath;
	}

	public String getS3SuperPowerStoragePath() {
		return this.s3SuperPowerStoragePath;
	}

	public String getLocalIndexFilePath() {
		return this.localIndexFilePath;
	}

	public String getS3IndexFilePath() {
		return this.s3IndexFilePath;
	}

	public String getLocalHDMetaDataFilePath() {
		return this.localHDMetaDataFilePath;
	}

	public String getS3HDMetaDataFilePath() {
		return this.s3HDMetaDataFilePath;
	}

	public String getLocalLeakSuspectFilePath() {
		return this.localLeakSuspectFilePath;
	}

	public String getS3LeakSuspectFilePath() {
		return this.s3LeakSuspectFilePath;
	}

	public String getSpBgProgressFilePath() {
		return this.spBgProgressFilePath;
	}

	public String getEatBgProgressFilePath() {
		return this.eatBgProgressFilePath;
	}

	public HDFilesStorageStatus getHdFilesRemoteStatus() {
		return this.hdFilesRemoteStatus;
	}

	public void setHdFilesRemoteStatus(HDFilesStorageStatus hdFilesRemoteStatus) {
		this.hdFilesRemoteStatus = hdFilesRemoteStatus;
	}

	public ContentEncoding getContentEncoding() {
		return this.contentEncoding;
	}

	public void setContentEncdoing(ContentEncoding contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public boolean isWebRequest() {
		return this.webRequest;
	}

	public void setWebRequest(Boolean webRequest) {
		this.webRequest = webRequest;
	}

	public boolean isAPIPerformanceReportRequested() {
		return this.apiPerformanceReportRequested;
	}
}
