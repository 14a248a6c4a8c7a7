/*
 * Maps between HTTP request parameters, storage directory paths and report URLs for the layout
 * {org unit}/{year}/{month}/{day}/{de}/{app}/{ts}/ under the storage root. computeStorageDir
 * builds a directory path from a request, generateWWW splits such a path back into its seven
 * fields, and computeCrashReportURL turns those fields into a yc-report.jsp link. All three must
 * agree on field order and separator. Every storage call goes through getStorageMan, which returns
 * a LocalDiskStorage.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageUtil {
	private static final Logger s_logger = LogManager.getLogger(StorageUtil.class);

	public static final String PATH = "path";

	public static StringBuilder computeStorageDir(HttpServletRequest request) {
		StorageMan storeMan = getStorageMan();
		// A "path" parameter takes precedence over the individual fields and is appended to the
		// root unchanged once requireWithinRoot accepts it.
		if(request.getParameter(PATH) != null) {
			return new StringBuilder().append(storeMan.rootDir())
					 .append(storeMan.separator())
					 .append(requireWithinRoot(request.getParameter(PATH)));			
		}
		// The "ou" parameter is used only when StringUtil.isValid rejects the value from
		// YCReceiverServlet.computeOU.
		String ou = YCReceiverServlet.computeOU(request);
		if(!StringUtil.isValid(ou)) {
			ou = request.getParameter("ou");
		}
		String de = request.getParameter("de");
		String ts = request.getParameter("ts");
		// app is optional; defaults to "yc" when not provided.
		String appName = request.getParameter("app");
		appName = (appName != null) ? appName : "yc";

		// ts must look like year-month-dayTrest. For example, "Y-M-DTrest" gives tsTokens
		// ["Y-M-D", "rest"] and dateTokens ["Y", "M", "D"]. A missing ts throws
		// NullPointerException, and a ts without "T" or with fewer than three date parts throws
		// ArrayIndexOutOfBoundsException; neither is caught here.
		String[] tsTokens = ts.split("T");
		String[] dateTokens = tsTokens[0].split("-");  
		StringBuilder relativePath = new StringBuilder()
							.append(ou)
							.append(storeMan.separator())
							.append(dateTokens[0])
							.append(storeMan.separator())
							.append(dateTokens[1])
							.append(storeMan.separator())
							.append(dateTokens[2])
							.append(storeMan.separator())
							.append(de)
							.append(storeMan.separator())
							.append(appName)
							.append(storeMan.separator())
							.append(tsTokens[1])
							.append(storeMan.separator());
		return new StringBuilder().append(storeMan.rootDir())
							.append(storeMan.separator())
							.append(requireWithinRoot(relativePath.toString()));
	}

	private static String requireWithinRoot(String relativePath) {
		// Normalizing resolves "." and "x/.." first, so "a/../b" becomes "b" and passes, while
		// "a/../../c" becomes "../c" and is rejected. The unnormalized input is what gets
		// returned.
		Path rel = Paths.get(relativePath).normalize();
		if(rel.getRoot() != null || rel.isAbsolute() || rel.startsWith("..")) {
			throw new IllegalArgumentException("Storage path is outside of the root directory: " + relativePath);
		}
		return relativePath;
	}

	/*
	{org unit}/{year}/{month}/{day}/{de}/{app}/{ts}/
	*/
	public static WhereWhenWho generateWWW(String storagePath) {
		StorageMan storeMan = getStorageMan();
		String ycrashDir = storeMan.rootDir() + storeMan.separator();
		try {
			int ycrashDirLength = ycrashDir.length();
			String dirPath = ParserUtil.plough(storagePath, ycrashDir, ycrashDirLength);
			String[] dirPathTokens = null;
			// String.split takes a regex, so a lone backslash separator throws
			// PatternSyntaxException. Doubling it gives a regex that matches one backslash.
			try {
				dirPathTokens = dirPath.split(storeMan.separator());
			} catch (PatternSyntaxException e) {
				dirPathTokens = dirPath.split(storeMan.separator() + storeMan.separator());
			}

			// Fields are read by position per the layout above. A path with fewer than seven parts
			// throws, and the catch below turns that into a logged error and a null result.
			String ou = dirPathTokens[0];
			String yy = dirPathTokens[1];
			String mm = dirPathTokens[2];
			String dd = dirPathTokens[3];
			String de = dirPathTokens[4];
			String app = dirPathTokens[5];
			String ts = dirPathTokens[6];
			return new WhereWhenWho(ou, yy, mm, dd, de, app, ts);
		} catch (Exception e) {
			s_logger.error("Failed to generateWWW: " + storagePath + ", ycrashDir: " + ycrashDir +", exception: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String getParentDir(String ou, YearMonth ym) {
		StorageMan storeMan = getStorageMan();
		int month = ym.getMonth();
		// Pads to two digits, so 3 gives "03" and 11 stays "11".
		String monthString = month < 10 ? "0"+month : String.valueOf(month); 
		String parentDir = storeMan.rootDir()+storeMan.separator()+
							ou+storeMan.separator()+
							ym.getYear()+storeMan.separator()+
							(monthString);
		if(!storeMan.doesExist(parentDir)) {
			return null;
		}

		return parentDir;
	}

	public static String computeCrashReportURL(WhereWhenWho www) {
		try {
			// Rebuilds ts as year-month-dayTtime, the reverse of the split in computeStorageDir. A
			// null www throws inside the try, so the method returns null.
			StringBuilder yyyymmdd = new StringBuilder().append(www.yy).append("-").append(www.mm).append("-").append(www.dd);
			StringBuilder ycrashReport = new StringBuilder("yc-report.jsp?")
												.append("ou").append("=").append(www.ou).append("&")
												.append("de").append("=").append(www.de).append("&")
												.append("app").append("=").append(www.app).append("&")
												.append("ts").append("=").append(yyyymmdd).append("T").append(www.ts);
			return ycrashReport.toString();
		} catch (Exception e) {
			s_logger.error("Failed to compute Crash Report URL: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String computeCrashReportURL(HttpServletRequest request) {
		getStorageMan();
		// The URL fields come from the same generateWWW parsing that stored directories go
		// through.
		StringBuilder storageDirPath = computeStorageDir(request);
		WhereWhenWho www = generateWWW(storageDirPath.toString());
		return computeCrashReportURL(www);
	}	

	public static Incident transformToIncident(String oDirPath) {
		Incident incident = new Incident();
		// www is null when the path does not fit the layout. The incident is still returned, with
		// a null URL.
		WhereWhenWho www = generateWWW(oDirPath);
		incident.setwww(www);
		incident.setStoragePath(oDirPath);
		incident.setIncidentURL(computeCrashReportURL(www));
		return incident;		
	}

	public static MetaData readMetaData(String storagePath) {
		try {
			StorageMan storage = getStorageMan();
			String metadataFilePath = storagePath + File.separator + YCrashDataType.META_DATA.fileName();
			List<String> metadataFileContent = storage.read(metadataFilePath);
			if(metadataFileContent == null) {
				return null;
			}
			MetaData metaData = MetaDataParser.parse(metadataFileContent);
			return metaData;
		} catch (Exception e) {
			s_logger.error("Failed to readMetaData(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static Notes readNotes(String storagePath) {
		try {
			StorageMan storage = getStorageMan();
			String notesFilePath = storagePath + File.separator + YCrashDataType.NOTES.fileName();
			List<String> notesFileContent = storage.read(notesFilePath);
			if(notesFileContent == null) {
				return null;
			}
			return NotesParser.parse(notesFileContent);
		} catch (Exception e) {
			s_logger.error("Failed to readNotes(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static StorageMan getStorageMan() {
        // Each call creates a new LocalDiskStorage, so every path and read in this class uses the
        // local root and platform separator.
        return new LocalDiskStorage();
	}
}
