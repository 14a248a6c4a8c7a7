package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Storage of incidents (RCA) and monitoring data (M3) through a StorageHandler, in the layout
 * root/ou/yyyy/mm/dd/de/app/ts/ (as StorageUtil).
 */
public class StoreMan {

	public static final String PATH = "path";

	private StorageHandler storageHandler;

	public StoreMan(StorageHandler storageHandler) {
		this.storageHandler = storageHandler;
	}

	/**
	 * The organisation's storage: the local disk, like StorageUtil's.
	 */
	public StoreMan(Org org) {
		this(LocalDiskHandler.getInstance());
	}

	public static StoreMan getInstance(HttpServletRequest request) {
		return new StoreMan(CloudUtil.getOrg(request));
	}

	public static StoreMan getLocalDisk() {
		return new StoreMan(LocalDiskHandler.getInstance());
	}

	public StorageHandler getStorageHandler() {
		return storageHandler;
	}

	public boolean isRemoteStorage() {
		return !(storageHandler instanceof LocalDiskHandler);
	}

	public String separator() {
		return storageHandler.separator();
	}

	public String m3RootDir() {
		return storageHandler.m3RootDir();
	}

	/**
	 * m3 mode: the request carries the m3 agent's app token (M3FinServlet.M3_APP_TOKENS), as every
	 * packet of an m3 cycle does; its data then belongs to the m3 tree.
	 */
	public boolean isM3Mode(HttpServletRequest request) {
		return StringUtil.isValid(request.getParameter(M3FinServlet.M3_APP_TOKENS));
	}

	/**
	 * The request's incident directory under the workflow's root, ending with the separator: the
	 * "path" parameter, else ou/yyyy/mm/dd/de/app/hh-mm-ss from ou (or the part of "apiKey"
	 * before "@"), de, app (default "yc") and ts (yyyy-mm-ddThh-mm-ss).
	 */
	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow) {
		String sep = separator();
		StringBuilder dir = new StringBuilder(workflow == Workflow.M3 ? storageHandler.m3RootDir() : storageHandler.ycRootDir()).append(sep);
		String relativePath = request.getParameter(PATH);
		if (relativePath == null) {
			String apiKey = request.getParameter("apiKey");
			String ou = apiKey != null && apiKey.indexOf('@') > 0 ? apiKey.substring(0, apiKey.indexOf('@')) : request.getParameter("ou");
			String app = appName(request.getParameter("app"));
			String[] ts = request.getParameter("ts").split("T");
			relativePath = String.join(sep, ou, ts[0].replace("-", sep), request.getParameter("de"), app, ts[1]) + sep;
		}
		Path path = Paths.get(relativePath).normalize();
		if (path.isAbsolute() || path.startsWith("..")) {
			throw new IllegalArgumentException("Storage path is outside of the root directory: " + relativePath);
		}
		return dir.append(relativePath);
	}

	/**
	 * A part of the request's directory: upToDevice gives root/ou/yyyy/mm/dd/de/ (ending with the
	 * separator), else dayOnly gives root/ou/yyyy/mm/dd (without it), else the whole directory.
	 */
	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, Boolean upToDevice, Boolean dayOnly) {
		StringBuilder dir = computeStorageDir(request, workflow);
		if (!upToDevice && !dayOnly) {
			return dir;
		}
		String sep = separator();
		int end = dir.length() - sep.length();
		for (int i = 0; i < (upToDevice ? 2 : 3); i++) {
			end = dir.lastIndexOf(sep, end - 1);
		}
		return new StringBuilder(dir.substring(0, upToDevice ? end + sep.length() : end));
	}

	/**
	 * The app name of an incident: the given one, else the default "yc".
	 */
	public static String appName(String app) {
		return app != null ? app : "yc";
	}

	public String defaultOU(Org org) {
		return storageHandler.defaultOU();
	}

	/**
	 * The day directories (parentDir/yyyy/mm/dd) from startDate to endDate (yyyy-mm-dd) that exist.
	 */
	public List<String> filterFiles(String parentDir, String startDate, String endDate) {
		List<String> dirs = new ArrayList<>();
		for (LocalDate day = LocalDate.parse(startDate); !day.isAfter(LocalDate.parse(endDate)); day = day.plusDays(1)) {
			String dir = String.join(separator(), parentDir, day.toString().replace("-", separator()));
			if (storageHandler.doesFolderExist(dir)) {
				dirs.add(dir);
			}
		}
		return dirs;
	}

	/**
	 * An m3 metrics file's records by date: each "Date:yyyy-mm-dd" line starts a day, whose
	 * "hh-mm-ss=..." records are returned as "yyyy-mm-ddThh-mm-ss=..."; "OSType:" lines are kept
	 * as they are.
	 */
	public Map<String, List<String>> readM3Metrics(String storagePath) {
		Map<String, List<String>> metrics = new LinkedHashMap<>();
		List<String> day = null;
		String date = null;
		for (String line : read(storagePath)) {
			if (line.startsWith("Date:")) {
				date = line.substring("Date:".length()).trim();
				day = metrics.computeIfAbsent(date, k -> new ArrayList<>());
			} else if (day != null && !line.trim().isEmpty()) {
				day.add(line.startsWith("OSType:") ? line : date + "T" + line);
			}
		}
		return metrics;
	}

	public String buildFilePath(String dirPath, String fileName) {
		return dirPath.endsWith(separator()) ? dirPath + fileName : dirPath + separator() + fileName;
	}

	public boolean doesFileExist(String filePath) {
		return storageHandler.doesFileExist(filePath);
	}

	public List<String> read(String storagePath) {
		return storageHandler.read(storagePath);
	}

	public void create(String storagePath, List<String> content) {
		storageHandler.create(storagePath, content);
	}

	public void create(String storagePath, File file) {
		storageHandler.create(storagePath, file);
	}

	public void create(String storagePath, InputStream is) {
		storageHandler.create(storagePath, is);
	}

	public void createOrAppend(String storagePath, List<String> content) {
		storageHandler.createOrAppend(storagePath, content);
	}

	public void delete(String storagePath) {
		storageHandler.delete(storagePath);
	}

	public void deleteFolder(String storagePath) {
		storageHandler.deleteFolder(storagePath);
	}

	public List<String> listFiles(String storagePath) {
		return storageHandler.listFiles(storagePath);
	}

	public List<String> filterFiles(String parentDir, String filterToken) {
		return storageHandler.filterFiles(parentDir, filterToken);
	}

	public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
		return storageHandler.filterFilesByPrefix(parentDir, filterToken);
	}

	public MetaData readMetaData(String storagePath) {
		List<String> content = read(buildFilePath(storagePath, YCrashDataType.META_DATA.fileName()));
		return content != null ? MetaDataParser.parse(content) : null;
	}

	public Notes readNotes(String storagePath) {
		List<String> content = read(buildFilePath(storagePath, YCrashDataType.NOTES.fileName()));
		return content != null ? NotesParser.parse(content) : null;
	}

	/**
	 * The incident of a directory below the RCA root (ou/yyyy/mm/dd/de/app/ts).
	 */
	public Incident transformToIncident(String storagePath) {
		String[] tokens = storagePath.substring(storageHandler.ycRootDir().length() + separator().length()).split(Pattern.quote(separator()));
		WhereWhenWho www = new WhereWhenWho(tokens[0], tokens[1], tokens[2], tokens[3], tokens[4], tokens[5], tokens[6]);
		Incident incident = new Incident();
		incident.setwww(www);
		incident.setStoragePath(storagePath);
		incident.setIncidentURL(computeCrashReportURL(www));
		return incident;
	}

	public static String computeCrashReportURL(WhereWhenWho www) {
		return "yc-report.jsp?ou=" + www.ou + "&de=" + www.de + "&app=" + www.app + "&ts=" + www.yy + "-" + www.mm + "-" + www.dd + "T" + www.ts;
	}
}
