/*
 * Works out where one heap dump and its derived files (zip, JSON analysis, index zip,
 * hd-metadata.json, Eclipse reports) live on local disk and in remote storage. The request
 * constructor builds a local root and a remote root, then appends fixed folder names ("eat",
 * "superpower") and file names to each root. The path-based constructor starts from a known local
 * file and fills in the remote paths by trying, in order, the WhereWhenWho record, StoreMan, and
 * then StorageUtil's default mapping. Most branches depend on whether App.getApp() is HEAP_HERO.
 * Building the child request used for StoreMan paths also records the timestamp and stores that
 * request on the incoming request as an attribute.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.heaphero.api.HeapHeroServlet;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class HDMetaData {

	private static final Logger s_logger = LogManager.getLogger(HDMetaData.class);

	// Storage local paths
	private String localFilePath;
	private String localJSONFilePath;
	private String localCompressedFilePath;
	private String localEclipseFilePath;
	private String localSuperPowerStoragePath;

	// Storage cloud path
	private String s3FilePath;
	private String s3JSONFilePath;
	private String s3CompressedFilePath;
	private String s3EclipseFilePath;

	// File Paths
	private String hdFileName;
	/**
	 * Despite its name, this holds the HD file name of the HDMetaData passed to the request
	 * constructor, or null when none was passed.
	 */
	private String hdCompressedFileName;
	private String localIndexFilePath;
	private String s3IndexFilePath;

	// To store local/s3 path of hd-metadata.json file
	private String s3HDMetaDataFilePath;
	private String localHDMetaDataFilePath;

	// Storage Root
	private String localStorageRootPath;
	private String localEATFolderPath;
	private String s3EATFolderPath;

	private String s3StorageRootPath;
	private String s3SuperPowerStoragePath;
	/**
	 * Set only by buildRequestForYCStoragePath, so it stays null on paths that never build a child
	 * request, such as HEAP_HERO with no earlier metadata.
	 */
	private String timestamp;
	
	/**
	 * Only set through its setter; toString reports it.
	 */
	private HDFilesStorageStatus hdFilesRemoteStatus;

	private String localEclipseLeakSuspectsFilePath;
	private String localEclipseTopComponentsFilePath;
	private String localEclipseSystemOverviewFilePath;

	public static final String ZIP_EXTENISION = ".zip";
	public static final String JSON_EXTENSION = ".json";
	/**
	 * Length of ".json", which is 5; displayName uses it to cut the extension off JSON file names.
	 */
	public static final int JSON_EXTENSION_LEN = JSON_EXTENSION.length();

	/**
	 * Returned by displayName when neither local path is usable or name parsing fails.
	 */
	public static final String DEFAULT_FILE_NAME = "n/a";

	/**
	 * Leaves every path null; callers fill fields through setters.
	 */
	public HDMetaData() {
	}

	/**
	 * The field order matters here: the file name comes first because the HEAP_HERO local root
	 * embeds it, and the remote root comes after the local root because HEAP_HERO derives it from
	 * the local one.
	 */
	public HDMetaData(HttpServletRequest request, HDMetaData hdMetaData) {
		App app = App.getApp();

		this.hdFileName = this.getHDFileName(request, app, hdMetaData);

		// Reusing the roots of an earlier HDMetaData places the new files under the same folders,
		// so no new StoreMan storage dir or timestamp folder is computed.
		this.localStorageRootPath = (hdMetaData != null && hdMetaData.getLocalStorageRootPath() != null)
				? hdMetaData.getLocalStorageRootPath()
				: getLocalStoragePathRoot(request, this.hdFileName, app);
		this.s3StorageRootPath = (hdMetaData != null && hdMetaData.getS3StorageRootPath() != null)
				? hdMetaData.getS3StorageRootPath()
				: getS3StorageRootPath(request, this.localStorageRootPath, app);

		// The local EAT path is relative to the root; getLocalEATFolderPath prefixes the upload
		// dir only for HEAP_HERO.
		String eatFolderPath = getEATStoragePath(this.localStorageRootPath);
		this.localSuperPowerStoragePath = getSuperPowerStoragePath(this.localStorageRootPath);

		this.localEATFolderPath = getLocalEATFolderPath(eatFolderPath, app);
		this.localFilePath = getLocalFilePath(localEATFolderPath, hdFileName);
		// The zip sits next to the dump, e.g. ".../eat/heap.hprof" becomes
		// "<absolute>/eat/heap.hprof.zip".
		this.localCompressedFilePath = new File(this.localFilePath).getAbsolutePath() + ZIP_EXTENISION;
		this.localJSONFilePath = getLocalJSONFilePath(this.localSuperPowerStoragePath, app);
		this.localIndexFilePath = getLocalIndexFilePath(this.localEATFolderPath);
		this.localHDMetaDataFilePath = getLocalHDMetaDataFilePath(this.localStorageRootPath, app);

		// The remote root is passed in here and getS3EATFolderPath adds "eat" itself; the local
		// eatFolderPath is not reused for remote paths.
		this.s3EATFolderPath = getS3EATFolderPath(this.s3StorageRootPath, app, request);
		this.s3SuperPowerStoragePath = getS3SuperPowerStoragePath(this.s3StorageRootPath, app, request);
		this.s3FilePath = getS3FilePath(this.s3EATFolderPath, hdFileName);
		this.s3CompressedFilePath = this.s3EATFolderPath + hdFileName + ZIP_EXTENISION;
		this.s3JSONFilePath = getS3JSONFilePath(this.s3SuperPowerStoragePath, app);
		this.s3EclipseFilePath = StorageUtil.buildS3FilePath(this.localEclipseFilePath);
		this.s3IndexFilePath = getS3IndexFilePath(this.s3EATFolderPath);
		this.s3HDMetaDataFilePath = getS3HDMetaDataFilePath(this.s3StorageRootPath);
	
		// Runs after the paths are built; it does not feed into any path.
		this.hdCompressedFileName = this.getCompressedHDFileName(hdMetaData);
	}
	
	/**
	 * Returns the earlier metadata's HD file name, or null when there is none.
	 */
	private String getCompressedHDFileName(HDMetaData hdMetaData) {
		String compressedFileName;
		if(hdMetaData != null) {
			compressedFileName = hdMetaData.getHDFileName();
		}else {
			compressedFileName = null;
		}
		return compressedFileName;
	}

	/**
	 * An invalid path returns at once and leaves every field null. Otherwise the zip and JSON
	 * names are chained from the file: "/d/heap.hprof" gives "/d/heap.hprof.zip" and then
	 * "/d/heap.hprof.zip.json".
	 */
	public HDMetaData(String localFilePath, HttpServletRequest request) {
		if (!StringUtil.isValid(localFilePath)) {
			return;
		}
		// Local Storage
		this.localFilePath = localFilePath;
		this.localCompressedFilePath = new File(localFilePath).getAbsolutePath() + ZIP_EXTENISION;
		this.localJSONFilePath = new File(localCompressedFilePath).getAbsolutePath() + JSON_EXTENSION;

		// S3 Storage
		App app = App.getApp();
		// HEAP_HERO skips the StoreMan lookups and always takes the default mapping.
		if (app == App.HEAP_HERO) {
			this.initS3PathsDefault();
			s_logger.info("HH PE: initialized remote storage paths successfullly from defaults");
			return;
		}

		// Each fallback runs only when the previous one returned false; each one catches its own
		// exceptions, so the chain always ends with some remote paths set.
		boolean isSuccess = this.initS3PathsFromWWW(request);
		if (isSuccess) {
			s_logger.info("initialized remote storage paths successfullly from WWW");
			return;
		}

		isSuccess = this.initS3PathsFromStoreMan(request);
		if (isSuccess) {
			s_logger.info("initialized remote storage paths successfullly from StoreMan");
			return;
		}

		this.initS3PathsDefault();
		s_logger.info("initialized remote storage paths successfullly from defaults");

	}

	/**
	 * Sets only these three paths; the JSON, Eclipse, index and root fields stay null.
	 */
	public HDMetaData(String compressedFilePath, String localFilePath, String s3FilePath) {
		this.localCompressedFilePath = compressedFilePath;
		this.s3FilePath = s3FilePath;
		this.localFilePath = localFilePath;
	}

	/**
	 * Looks up the WhereWhenWho record for the dump's folder and asks StoreMan for the RCA storage
	 * dir built from it. It returns false when there is no record or when any step throws.
	 */
	public boolean initS3PathsFromWWW(HttpServletRequest request) {
		try {
			// A null localFilePath makes the File constructor throw, which lands in the catch and
			// returns false.
			String storageLocalDir = new File(this.localFilePath).getParent();
			WhereWhenWho www = StoreMan.getLocalDisk().generateWWW(storageLocalDir, false);
			if (www == null) {
				return Boolean.FALSE;
			}

			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder storageRemoteDir = storeMan.computeStorageDir(www, Workflow.RCA, false, false);
			return this.initS3PathsFromStoreDir(storageRemoteDir);

		} catch (Exception e) {
			s_logger.error("Failed to compute initS3PathsFromWWW: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Maps each local path one by one through StorageUtil.buildS3FilePath and overwrites any
	 * remote paths already set.
	 */
	public boolean initS3PathsDefault() {
		try {
			this.s3FilePath = StorageUtil.buildS3FilePath(this.localFilePath);
			this.s3JSONFilePath = StorageUtil.buildS3FilePath(this.localJSONFilePath);
			this.s3CompressedFilePath = StorageUtil.buildS3FilePath(this.localCompressedFilePath);
			this.s3EclipseFilePath = StorageUtil.buildS3FilePath(this.localEclipseFilePath);
			return Boolean.TRUE;

		} catch (Exception e) {
			s_logger.error("Failed to compute initS3PathsDefault: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Differs from initS3PathsFromWWW in that StoreMan computes the storage dir straight from the
	 * request, not from a WhereWhenWho record.
	 */
	public boolean initS3PathsFromStoreMan(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder storageRemoteDir = storeMan.computeStorageDir(request, Workflow.RCA);
			return this.initS3PathsFromStoreDir(storageRemoteDir);

		} catch (Exception e) {
			s_logger.error("Failed to compute initS3PathsFromStoreMan: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Keeps only the base name of each local file and puts it under the remote dir. A null dir
	 * returns false without changing any field.
	 */
	public boolean initS3PathsFromStoreDir(StringBuilder storageRemoteDir) {
		if (storageRemoteDir == null) {
			return Boolean.FALSE;
		}

		// The StringBuilder is concatenated as-is, so it must already end with a separator:
		// "org/rca/" plus "heap.hprof" gives "org/rca/heap.hprof".
		this.s3FilePath = storageRemoteDir + new File(this.localFilePath).getName();
		this.s3JSONFilePath = storageRemoteDir + new File(this.localJSONFilePath).getName();
		this.s3CompressedFilePath = storageRemoteDir + new File(this.localCompressedFilePath).getName();
		// The Eclipse path is rebuilt only when a remote Eclipse path was already set; otherwise
		// it stays null.
		this.s3EclipseFilePath = (this.s3EclipseFilePath != null)
				? storageRemoteDir + new File(this.localEclipseFilePath).getName()
				: null;
		return Boolean.TRUE;
	}

	/**
	 * Prefers the dump file name and falls back to the JSON file name. Names that contain "--" are
	 * passed through ParserUtil.plough with that delimiter and FileUtil.NAME_DELIMITER_LEN.
	 */
	public String displayName() {
		try {
			if (StringUtil.isValid(this.localFilePath)) {
				String fileName = new File(this.localFilePath).getName();
				return fileName.contains("--")
						? ParserUtil.plough(fileName, "--", FileUtil.NAME_DELIMITER_LEN)
						: fileName;

			} else if (StringUtil.isValid(this.localJSONFilePath)) {
				String fileName = new File(this.localJSONFilePath).getName();
				String jsonFileName = fileName.contains("--")
						? ParserUtil.plough(fileName, "--", FileUtil.NAME_DELIMITER_LEN)
						: fileName;
				// Removes the ".json" suffix at its last occurrence, so "heap.hprof.zip.json"
				// gives "heap.hprof.zip".
				return ParserUtil.ploughBeforeLastIndex(jsonFileName, JSON_EXTENSION, JSON_EXTENSION_LEN);
			} else {
				return DEFAULT_FILE_NAME;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute oriignal file name: " + ExceptionUtil.getDetails(e));
			return DEFAULT_FILE_NAME;
		}
	}

	@Override
	public String toString() {
		// Lists the file paths and the status only; the name, root, index and metadata-file paths
		// are left out.
		return "HDMetaData [localFilePath=" + this.localFilePath + ", localJSONFilePath=" + this.localJSONFilePath
				+ ", localCompressedFilePath=" + this.localCompressedFilePath + ", localEclipseFilePath="
				+ this.localEclipseFilePath + ", s3FilePath=" + this.s3FilePath + ", s3JSONFilePath="
				+ this.s3JSONFilePath + ", s3CompressedFilePath=" + this.s3CompressedFilePath + ", s3EclipseFilePath="
				+ this.s3EclipseFilePath + ", hdFilesRemoteStatus=" + this.hdFilesRemoteStatus
				+ ", localEclipseLeakSuspectsFilePath=" + this.localEclipseLeakSuspectsFilePath
				+ ", localEclipseTopComponentsFilePath=" + this.localEclipseTopComponentsFilePath
				+ ", localEclipseSystemOverviewFilePath=" + this.localEclipseSystemOverviewFilePath + "]";
	}

	/**
	 * HEAP_HERO, or a first call with no earlier metadata, takes the name from HeapHeroServlet.
	 * Otherwise the name comes from a child request, which also overwrites timestamp and the
	 * "childRequest" attribute.
	 */
	private String getHDFileName(HttpServletRequest request, App app, HDMetaData hdMetaData) {
		if (App.HEAP_HERO == app || hdMetaData == null) {
			return HeapHeroServlet.getFileName(request);
		}

		// Build MockRequest
		MockHttpServletRequest mockRequest = buildRequestForYCStoragePath(request);

		StringBuilder ycHDFileName = YCReceiverServletHeap.computeHDFileName(mockRequest);

		return ycHDFileName.toString();
		

	}

	/**
	 * Outside HEAP_HERO, the root is the RCA storage dir computed by a StoreMan over
	 * LocalDiskHandler, plus "hd" and that StoreMan's separator.
	 */
	private String getLocalStoragePathRoot(HttpServletRequest request, String hdFileName, App app) {
		if(App.HEAP_HERO != app) {
			StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
			
			// Build MockRequest
			StringBuilder ycStoragePath = getYCStoragePath(request, storeMan);

			ycStoragePath.append("hd").append(storeMan.separator());

			return ycStoragePath.toString();
		}
		else {
			// For HEAP_HERO, the root is the dated upload dir, then the segment from getTimeStamp
			// (which already ends in File.separator), then "hd" and File.separator.
			String archivedPath = StorageUtil.getLocalUploadDir(Calendar.getInstance());
			StringBuilder pathBuilder = new StringBuilder(archivedPath);
			pathBuilder.append(this.getTimeStamp(request, hdFileName)).append("hd")
					.append(File.separator);
			return pathBuilder.toString();
		}

	}

	/**
	 * Returns "<root>eat<sep>"; the root must already end with a separator.
	 */
	private String getEATStoragePath(String storageRootPath) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(storageRootPath).append("eat").append(File.separator);
		return pathBuilder.toString();
	}

	/**
	 * Outside HEAP_HERO the StoreMan path is used as-is. HEAP_HERO roots are relative, so the
	 * absolute upload dir and a separator go in front.
	 */
	private String getLocalEATFolderPath(String eatStoragePath, App app) {
		if (App.HEAP_HERO != app)
			return eatStoragePath;
		StringBuilder pathBuilder = new StringBuilder();
		String uploadDir = FileUtil.getUploadDirAbsFilePath();
		pathBuilder.append(uploadDir).append(File.separator).append(eatStoragePath);
		return pathBuilder.toString();
	}
	
	/**
	 * Follows the same rule as getLocalEATFolderPath: the upload dir is prefixed only for
	 * HEAP_HERO.
	 */
	private String getLocalHDMetaDataFilePath(String storageRootPath, App app) {
		StringBuilder pathBuilder = new StringBuilder();
		if (App.HEAP_HERO != app) {
			pathBuilder.append(storageRootPath).append("hd-metadata.json");
			return pathBuilder.toString();
		}
		String uploadDir = FileUtil.getUploadDirAbsFilePath();
		pathBuilder.append(uploadDir).append(File.separator).append(storageRootPath).append("hd-metadata.json");
		return pathBuilder.toString();
	}

	private String getLocalIndexFilePath(String eatStoragePath) {
		StringBuilder indexFileBuilder = new StringBuilder();
		indexFileBuilder.append(eatStoragePath).append("index.zip");
		return indexFileBuilder.toString();
	}

	private String getLocalFilePath(String eatStoragePath, String hdFileName) {
		StringBuilder hdFilePathBuilder = new StringBuilder();
		hdFilePathBuilder.append(eatStoragePath).append(hdFileName);
		return hdFilePathBuilder.toString();
	}

	/**
	 * The file name comes from YCrashDataType.HEAP_DUMP, under the "superpower" folder. For
	 * HEAP_HERO the upload dir is prefixed, as with the other local paths.
	 */
	private String getLocalJSONFilePath(String superPowerStoragePath, App app) {
		StringBuilder jsonFilePathBuilder = new StringBuilder();
		if (App.HEAP_HERO != app) {
			jsonFilePathBuilder.append(superPowerStoragePath).append(YCrashDataType.HEAP_DUMP.fileName());
			return jsonFilePathBuilder.toString();
		}
		String uploadDir = FileUtil.getUploadDirAbsFilePath();
		jsonFilePathBuilder.append(uploadDir).append(File.separator).append(superPowerStoragePath)
				.append(YCrashDataType.HEAP_DUMP.fileName());
		return jsonFilePathBuilder.toString();
	}

	/**
	 * Outside HEAP_HERO, the same StoreMan computation is run, but with the request-scoped
	 * instance instead of the local-disk one.
	 */
	private String getS3StorageRootPath(HttpServletRequest request, String rootPath, App app) {
		if (App.HEAP_HERO != app) {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder ycStoragePath = getYCStoragePath(request, storeMan);

			ycStoragePath.append("hd").append(storeMan.separator());

			return ycStoragePath.toString();
		}
		// For HEAP_HERO the remote root mirrors the local root with forward slashes, e.g.
		// "up\\x\\hd\\" becomes "up/x/hd/".
		return rootPath.replace("\\", "/");
	}

	private String getS3HDMetaDataFilePath(String storageRootPath) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(storageRootPath).append("hd-metadata.json");
		return pathBuilder.toString();
	}

	private String getSuperPowerStoragePath(String storageRootPath) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(storageRootPath).append("superpower").append(File.separator);
		return pathBuilder.toString();
	}

	/**
	 * Uses StoreMan's separator outside HEAP_HERO and "/" for HEAP_HERO, whereas the local form
	 * uses File.separator.
	 */
	private String getS3SuperPowerStoragePath(String storageRootPath, App app, HttpServletRequest request) {
		StringBuilder pathBuilder = new StringBuilder();
		if (App.HEAP_HERO != app) {
			StoreMan storeMan = StoreMan.getInstance(request);
			pathBuilder.append(storageRootPath).append("superpower").append(storeMan.separator());
			return pathBuilder.toString();
		}
		pathBuilder.append(storageRootPath).append("superpower").append("/");
		return pathBuilder.toString();
	}

	/**
	 * The parameter receives the remote storage root, not an EAT folder.
	 */
	private String getS3EATFolderPath(String eatFolderPath, App app, HttpServletRequest request) {
		StringBuilder pathBuilder = new StringBuilder();
		if (App.HEAP_HERO != app) {
			StoreMan storeMan = StoreMan.getInstance(request);
			pathBuilder.append(eatFolderPath).append("eat").append(storeMan.separator());
			return pathBuilder.toString();
		}
		// For HEAP_HERO, backslashes are normalised before "eat/" is appended.
		pathBuilder.append(eatFolderPath.replace("\\", "/")).append("eat").append("/");
		return pathBuilder.toString();
	}

	private String getS3IndexFilePath(String eatStoragePath) {
		StringBuilder indexFileBuilder = new StringBuilder();
		indexFileBuilder.append(eatStoragePath).append("index.zip");
		return indexFileBuilder.toString();
	}

	private String getS3FilePath(String eatStoragePath, String hdFileName) {
		StringBuilder hdFilePathBuilder = new StringBuilder();
		hdFilePathBuilder.append(eatStoragePath).append(hdFileName);
		return hdFilePathBuilder.toString();
	}
	
	/**
	 * Only the HEAP_HERO branch replaces backslashes; the other branch trusts the separator
	 * StoreMan has already used.
	 */
	private String getS3JSONFilePath(String superPowerStoragePath, App app) {
		StringBuilder jsonFilePathBuilder = new StringBuilder();
		if (App.HEAP_HERO != app) {
			jsonFilePathBuilder.append(superPowerStoragePath).append(YCrashDataType.HEAP_DUMP.fileName());
			return jsonFilePathBuilder.toString();
		}

		jsonFilePathBuilder.append(superPowerStoragePath.replace("\\", "/")).append(YCrashDataType.HEAP_DUMP.fileName());
		return jsonFilePathBuilder.toString();
	}

	/**
	 * Builds one folder segment: for HEAP_HERO the alphanumeric-only file name and FILE_DELIMITER,
	 * then the time part of ts, then File.separator.
	 */
	public String getTimeStamp(HttpServletRequest request, String hdFileName) {
		StringBuilder tsBuider = new StringBuilder();
		try {
			boolean isWebRequest = HeapHeroServlet.isWebRequest(request);
			String ts = request.getParameter("ts");
			// A web request that has no valid ts keeps ts as it is; only non-web requests get the
			// current time.
			if (!StringUtil.isValid(ts) && !isWebRequest) {
				ts = getCurrentTimeStamp();
			}
			// Takes the part after "T": "…T10-15-30-042" gives "10-15-30-042". A ts without "T"
			// throws here, before anything is appended, so the method returns an empty string.
			String time = ((ts != null) ? toPathSegment(ts.split("T")[1]) : null);

			App app = App.getApp();
			if (app == App.HEAP_HERO) {
				tsBuider.append(TextUtil.removeNonAlphanumeric(hdFileName)).append(StorageUtil.FILE_DELIMITER);
			}

			// A null time is appended as the text "null" by StringBuilder.
			tsBuider.append(time).append(File.separator);
		} catch (Exception e) {
			s_logger.error("Failed to append timestamp directory in storage path - " + ExceptionUtil.getDetails(e));
		}
		return tsBuider.toString();
	}

	/**
	 * Strips both slash kinds and turns "." or ".." into an empty string, so the value forms one
	 * segment, e.g. "10/15" becomes "1015".
	 */
	private static String toPathSegment(String value) {
		String segment = value.replace("/", "").replace("\\", "");
		return (".".equals(segment) || "..".equals(segment)) ? "" : segment;
	}

	/**
	 * Produces a zero-padded "YYYY-MM-DDTHH-MM-SS" string whose "T" getTimeStamp relies on.
	 * HEAP_HERO adds three-digit milliseconds.
	 */
	public static String getCurrentTimeStamp() {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH starts at 0, so 1 is added.
		int month = now.get(Calendar.MONTH) +1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		StringBuilder tsBuilder = new StringBuilder();
		tsBuilder.append(year).append("-").append(month >= 10 ? month : "0" + month).append("-")
				.append(day >= 10 ? day : "0" + day).append("T").append(hour >= 10 ? hour : "0" + hour).append("-")
				.append(minute >= 10 ? minute : "0" + minute).append("-").append(second >= 10 ? second : "0" + second);

		App app = App.getApp();
		if (app == App.HEAP_HERO) {
			int millis = now.get(Calendar.MILLISECOND);
			String ms = null;
			// Pads to three digits: 0 gives "000", 7 gives "007", 42 gives "042", and 123 stays
			// "123".
			if (millis < 1) {
				ms = "00" + String.valueOf(millis);
			} 
			else if (millis < 10) {
				ms = "00" + String.valueOf(millis);
			}
			else if (millis < 100) {
				ms = "0" + String.valueOf(millis);	
			}
			else {
				ms = String.valueOf(millis);
			}
			tsBuilder.append("-").append(ms);
		}
		return tsBuilder.toString();
	}

	/**
	 * Each call builds a new child request, so timestamp and the "childRequest" attribute are
	 * overwritten each time.
	 */
	private StringBuilder getYCStoragePath(HttpServletRequest request, StoreMan storeMan) {
		// Build MockRequest
		MockHttpServletRequest mockRequest = buildRequestForYCStoragePath(request);
		
		StringBuilder storageDir = storeMan.computeStorageDir(mockRequest, Workflow.RCA);
		return storageDir;
	}

	/**
	 * Copies the timestamp, device and API key of the incoming request into a fresh mock request,
	 * marked with dt "meta". StoreMan and YCReceiverServletHeap then compute paths from it.
	 */
	public MockHttpServletRequest buildRequestForYCStoragePath(HttpServletRequest request) {
		MockHttpServletRequest childRequest = new MockHttpServletRequest();
		String ts = CalendarIncidentBuilder.getTimestamp(request);
		this.timestamp= ts; // Initialize at the time of Storage initialization
		childRequest.setParameter("ts", ts);
		childRequest.setParameter("de", CalendarIncidentBuilder.getDevice(request));
		childRequest.setParameter("dt", "meta");
		childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
		// The child request is left on the original request, where later code can read it under
		// this attribute name.
		request.setAttribute("childRequest", childRequest);
		
		CloudUtil.setOrgInChildRequest(request, childRequest);
		
		return childRequest;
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

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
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

	public HDFilesStorageStatus getHdFilesRemoteStatus() {
		return hdFilesRemoteStatus;
	}

	public void setHdFilesRemoteStatus(HDFilesStorageStatus hdFilesRemoteStatus) {
		this.hdFilesRemoteStatus = hdFilesRemoteStatus;
	}

	public String getLocalEclipseLeakSuspectsFilePath() {
		return localEclipseLeakSuspectsFilePath;
	}

	public void setLocalEclipseLeakSuspectsFilePath(String localEclipseLeakSuspectsFilePath) {
		this.localEclipseLeakSuspectsFilePath = localEclipseLeakSuspectsFilePath;
	}

	public String getLocalEclipseTopComponentsFilePath() {
		return localEclipseTopComponentsFilePath;
	}

	public void setLocalEclipseTopComponentsFilePath(String localEclipseTopComponentsFilePath) {
		this.localEclipseTopComponentsFilePath = localEclipseTopComponentsFilePath;
	}

	public String getLocalEclipseFilePath() {
		return localEclipseFilePath;
	}

	public void setLocalEclipseFilePath(String localEclipseFilePath) {
		this.localEclipseFilePath = localEclipseFilePath;
	}

	public String getS3EclipseFilePath() {
		return s3EclipseFilePath;
	}

	public void setS3EclipseFilePath(String s3EclipseFilePath) {
		this.s3EclipseFilePath = s3EclipseFilePath;
	}

	public String getLocalEclipseSystemOverviewFilePath() {
		return localEclipseSystemOverviewFilePath;
	}

	public void setLocalEclipseSystemOverviewFilePath(String localEclipseSystemOverviewFilePath) {
		this.localEclipseSystemOverviewFilePath = localEclipseSystemOverviewFilePath;
	}

	/**
	 * Either the name from HeapHeroServlet or the YCReceiverServletHeap-computed name; null for
	 * objects built by the other constructors.
	 */
	public String getHDFileName() {
		return this.hdFileName;
	}
	
	public String getHDCompressedFileName() {
		return this.hdCompressedFileName;
	}

	public String getLocalIndexFilePath() {
		return this.localIndexFilePath;
	}
	public String getS3IndexFilePath() {
		return this.s3IndexFilePath;
	}

	public String getS3HDMetaDataFilePath() {
		return this.s3HDMetaDataFilePath;
	}

	public String getLocalHDMetaDataFilePath() {
		return this.localHDMetaDataFilePath;
	}
	
	public String getLocalStorageRootPath() {
		return localStorageRootPath;
	}

	public String getS3StorageRootPath() {
		return s3StorageRootPath;
	}

	public String getLocalEATFolderPath() {
		return localEATFolderPath;
	}

	public String getS3EATFolderPath() {
		return s3EATFolderPath;
	}

	public String getLocalSuperPowerStoragePath() {
		return localSuperPowerStoragePath;
	}

	public String getS3SuperPowerStoragePath() {
		return s3SuperPowerStoragePath;
	}

	/**
	 * The ts value of the last child request this object built, or null if none was built.
	 */
	public String getTimestamp() {
		return timestamp;
	}
}
