/*
 * Builds an incident report from the analysis files stored in one directory per request. process
 * resolves that directory once through computeDirPath, then runs each analysis step in a fixed
 * order against one shared YCrashResult and one ProblemPrinter that collects root-cause items.
 * Each step checks for its own file, reads it (often deserializing JSON from the first line) and
 * stores its result; each step catches and logs its own exceptions, so a failing step leaves only
 * its field unset and later steps still run. Single-type entry points build a fresh result for one
 * data type, and the does*Exist methods only probe for files.
 */
package com.renvalor.ycrash.orchestrator;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.analyzer.DFAnalyzer;
import com.renvalor.ycrash.analyzer.NetstatAnalyzer;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;
import com.renvalor.ycrash.parser.NetstatParser;
import com.renvalor.ycrash.parser.PSParser;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.parser.VMStatParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StorageUtil;
import com.renvalor.ycrash.ui.ReportLoaderFTServlet;
import com.renvalor.ycrash.ui.ReportLoaderServlet;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.CyriZoView;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static and the only fields are static finals, so concurrent requests share no
 * mutable state here.
 */
public class ReportBuilder {

	private static final Logger s_logger = LogManager.getLogger(ReportBuilder.class);

	/**
	 * Only the DF, top, GC, thread and heap steps receive rcaReport, so VMStat, netstat, metadata
	 * and notes add no root-cause items. Because every step swallows its own errors, the outer
	 * catch is reached mainly when computeDirPath fails; the result is still returned after
	 * routing to the error page, holding only the rcaReport in that case.
	 */
	public static YCrashResult process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		YCrashResult result = new YCrashResult();
		try {
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			// Every file path below is built by plain concatenation of dirPath and a file name,
			// with no separator added here.
			String dirPath = computeDirPath(request);
			doDFAnalysis(result, rcaReport, dirPath, request);
			doVMStatAnalysis(result, dirPath);
			doTopAnalysis(result, rcaReport, dirPath, request);
			doGCAnalysis(result, rcaReport, dirPath, request);
			doTDAnalysis(result, rcaReport, dirPath, request);
			doHDAnalysis(result, rcaReport, dirPath, request);
			doNetstatAnalysis(result, dirPath);
			readMetadata(result, dirPath);
			readNotes(result, dirPath);
		} catch (Exception e) {
			s_logger.error("Failed to process yc report request: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Failed to handle your request", request, response, App.YC);
		}
		return result;
	}

	/**
	 * Auto-unboxes to a primitive boolean; a failure while resolving the directory is logged and
	 * reported as false, the same answer as a missing file.
	 */
	public static boolean doesTDFileExist(HttpServletRequest request) {
		try {
			String dirPath = computeDirPath(request);
			if (FileUtil.exists(dirPath + YCrashDataType.THREAD_DUMP.fileName())) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doTDAnalysis: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * The stored file holds a FastThread JSON response on its first line only. The request is
	 * populated with that response before the session load and the report-parameter lookup, both
	 * of which take only the request. An empty file makes content.get(0) throw, which is logged
	 * and leaves threadResult unset.
	 */
	public static void doTDAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			if (!FileUtil.exists(dirPath + YCrashDataType.THREAD_DUMP.fileName())) {
				return;
			}
			List<String> content = FileUtil.readFileContents(dirPath + YCrashDataType.THREAD_DUMP.fileName());
			// Lines after the first are ignored; if Gson returns null for the first line, the next
			// call throws and the step is abandoned.
			FastThreadJSONResponse ftResponse = new Gson().fromJson(content.get(0), FastThreadJSONResponse.class);
			ReportLoaderServlet.populateORequest(request, ftResponse);
			ReportLoaderFTServlet.loadFTAnalysisResultToSession(request);
			String ycParameters = ReportURL.getReportParameters(request);
			// The computed report parameters become the link data for every thread item added to
			// the RCA report.
			addThreadAnalysisToRCAReport(rcaReport, ycParameters, ftResponse);

			// Root-cause additions catch their own errors, so the thread result is still stored
			// even if they fail.
			YCrashThreadResult threadResult = new YCrashThreadResult(ftResponse.getThreadDumpReport());
			result.setThreadResult(threadResult);

		} catch (Exception e) {
			s_logger.error("Failed to read thread analysis data, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * A missing or unreadable metadata file only leaves metaData unset; other steps are
	 * unaffected.
	 */
	public static void readMetadata(YCrashResult result, String dirPath) {
		try {
			MetaData metaData = StorageUtil.readMetaData(dirPath);
			result.setMetaData(metaData);
		} catch (Exception e) {
			s_logger.error("Failed to do readMetadata: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void readNotes(YCrashResult result, String dirPath) {
		try {
			Notes notes = StorageUtil.readNotes(dirPath);
			result.setNotes(notes);
		} catch (Exception e) {
			s_logger.error("Failed to do readMetadata: " + ExceptionUtil.getDetails(e));
		}
	}

	public static boolean doesHDFileExist(HttpServletRequest request) {
		try {
			String dirPath = computeDirPath(request);
			if (FileUtil.exists(dirPath + YCrashDataType.HEAP_DUMP.fileName())) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doHDAnalysis: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * The in-progress marker uses a literal file name rather than a YCrashDataType entry.
	 */
	public static boolean doesHDAnalysisInProgressFileExist(HttpServletRequest request) {
		try {
			String dirPath = computeDirPath(request);
			if (FileUtil.exists(dirPath + "hd-analysis-in-progress.txt")) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doesHDAnalysisInProgressFileExist: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Same first-line JSON pattern as the thread step; heap problems are added to the RCA report
	 * before the heap result is stored, and that addition catches its own errors.
	 */
	public static void doHDAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			if (!FileUtil.exists(dirPath + YCrashDataType.HEAP_DUMP.fileName())) {
				return;
			}
			List<String> content = FileUtil.readFileContents(dirPath + YCrashDataType.HEAP_DUMP.fileName());
			HeapHeroJSONResponse hdResponse = new Gson().fromJson(content.get(0), HeapHeroJSONResponse.class);
			addHDProblemsToRCAReport(rcaReport, hdResponse, request);
			YCrashHeapResult heapResult = new YCrashHeapResult(hdResponse);
			result.setHeapResult(heapResult);
		} catch (Exception e) {
			s_logger.error("Failed to read HeapDump analysis data, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Each large object with a valid problem text yields one heap item linking to the heap-dump
	 * report URL; objects without one are skipped. A null list throws inside the loop and is
	 * logged, and items added before an exception stay in the report.
	 */
	public static void addHDProblemsToRCAReport(ProblemPrinter rcaReport, HeapHeroJSONResponse hdResponse,
			HttpServletRequest request) {
		try {
			String url = ReportURL.heapDump.get(request);
			List<ObjectType> largeObjects = hdResponse.getLargeObjects();
			for (ObjectType largeObject : largeObjects) {
				if (StringUtil.isValid(largeObject.getProblem())) {
					// Joins name and problem with one space, e.g. object "java.util.HashMap" and
					// problem "occupies 40% of heap" give "java.util.HashMap occupies 40% of
					// heap".
					String problemStatement = largeObject.getObjectName() + " " + largeObject.getProblem();
					RCAReportItemFactoryYC.buildHDItem(rcaReport, problemStatement, url);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to add HD Problems to RCA Report: " + ExceptionUtil.getDetails(e));
		}

	}

	public static final String PATH_EQUALS = "p=";

	/**
	 * Precomputed length of PATH_EQUALS, which is 2 for "p=".
	 */
	public static final int PATH_EQUALS_LEN = PATH_EQUALS.length();

	public static boolean doesGCFileExist(HttpServletRequest request) {
		try {
			String dirPath = computeDirPath(request);
			if (FileUtil.exists(dirPath + YCrashDataType.GC.fileName())) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doesGCFileExist: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Problems go into the RCA report before the GC result is built, so if a later getter such as
	 * getGcKPI() returns null and throws, those items remain while gcResult stays unset.
	 */
	public static void doGCAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			if (!FileUtil.exists(dirPath + YCrashDataType.GC.fileName())) {
				return;
			}
			List<String> content = FileUtil.readFileContents(dirPath + YCrashDataType.GC.fileName());
			GCEasyJSONResponse gcResponse = new Gson().fromJson(content.get(0), GCEasyJSONResponse.class);
			addToRCAReport(rcaReport, gcResponse.getProblem(), request);
			// Missing graphs give a null graph URL instead of an exception.
			String graphURL = gcResponse.getGraphs() != null ? gcResponse.getGraphs().getHeapAfterGCGraph() : null;
			// The web report URL gets "&y=t" appended as an extra query parameter; the three KPI
			// numbers are converted to strings.
			YCrashGCResult gcResult = new YCrashGCResult(gcResponse.getWebReport() + "&y=t",
					String.valueOf(gcResponse.getGcKPI().getThroughputPercentage()),
					String.valueOf(gcResponse.getGcKPI().getAveragePauseTime()),
					String.valueOf(gcResponse.getGcKPI().getMaxPauseTime()),
					gcResponse.getProblem(), graphURL);
			result.setGcResult(gcResult);
		} catch (Exception e) {
			s_logger.error("Failed to doGCAnalysis, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Null or empty problem lists return before the request is touched; otherwise each string
	 * becomes one GC item, all sharing the same GC report URL.
	 */
	private static void addToRCAReport(ProblemPrinter rcaReport, List<String> problems, HttpServletRequest request) {
		try {
			if (problems == null || problems.size() == 0) {
				return;
			}
			String url = ReportURL.gc.get(request);
			Iterator<String> iterator = problems.iterator();
			while (iterator.hasNext()) {
				RCAReportItemFactoryYC.buildGCItem(rcaReport, iterator.next(), url);
			}
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReport, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Response-level problems are added first, then each dump's problems in list order. A null
	 * dump list stops after the response-level problems, and a null dump entry throws and skips
	 * the remaining dumps.
	 */
	private static void addThreadAnalysisToRCAReport(ProblemPrinter rcaReport, String ycParameters,
			FastThreadJSONResponse response) {
		try {
			addToRCAReportFTProblems(rcaReport, ycParameters, response.getProblem());
			List<ThreadDumpReport> threadDumpReports = response.getThreadDumpReport();
			if (threadDumpReports == null) {
				return;
			}
			for (ThreadDumpReport threadDumpReport : threadDumpReports) {
				addToRCAReportFTProblems(rcaReport, ycParameters, threadDumpReport.getProblem());
			}
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReportThreadAnalysis, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Each Problem becomes one thread item carrying its level and description; an exception
	 * partway through keeps the items already added.
	 */
	private static void addToRCAReportFTProblems(ProblemPrinter rcaReport, String ycParameters,
			List<Problem> problems) {
		try {
			if (problems == null || problems.size() == 0) {
				return;
			}
			for (Problem problem : problems) {
				RCAReportItemFactoryYC.buildThreadItem(rcaReport, problem.getLevel(), ycParameters,
						problem.getDescription());
			}
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReportFTProblems, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/* ----------------------------------------------------------------------------------
	 * 									Top Analysis
	 * ---------------------------------------------------------------------------------- */

	public static YCrashResult doTopAnalysis(HttpServletRequest request) {
		// Standalone top analysis with its own result and report. null is returned only when
		// something outside the inner step throws, such as computeDirPath, because the inner step
		// logs its own failures.
		try {
			YCrashResult result = new YCrashResult();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			String dirPath = computeDirPath(request);
			doTopAnalysis(result, rcaReport, dirPath, request);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doTopAnalysis: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * The ps file is optional: without it the top data is analyzed with a null psData.
	 */
	public static void doTopAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			if (FileUtil.exists(dirPath + YCrashDataType.TOP.fileName())) {
				PSTable psData = null;
				if (FileUtil.exists(dirPath + YCrashDataType.PS.fileName())) {
					List<String> psContent = FileUtil.readFileContents(dirPath + YCrashDataType.PS.fileName());
					psData = PSParser.parse(psContent);
				}
				List<String> content = FileUtil.readFileContents(dirPath + YCrashDataType.TOP.fileName());
				List<TopData> topDatas = TopParser.parse(content);
				TopAnalysisResult topResult = TopAnalyzer.analyze(topDatas, psData, rcaReport, request);
				result.setTopResult(topResult);
			} else {
				// An absent top file explicitly clears topResult rather than leaving any earlier
				// value.
				result.setTopResult(null);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do top analysis, because: " + ExceptionUtil.getDetails(e));
		}
	}
	/* ----------------------------------------------------------------------------------
	 * 									VMStat Analysis
	 * ---------------------------------------------------------------------------------- */

	public static YCrashResult doVMStatAnalysis(HttpServletRequest request) {
		// No ProblemPrinter is created here, because the VMStat step adds no RCA items.
		try {
			YCrashResult result = new YCrashResult();
			String dirPath = computeDirPath(request);
			doVMStatAnalysis(result, dirPath);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doVMStatAnalysis: " + ExceptionUtil.getDetails(e));
			return null;
		}

	}

	public static void doVMStatAnalysis(YCrashResult result, String dirPath) {
		try {
			if (!FileUtil.exists(dirPath + YCrashDataType.VMSTAT.fileName())) {
				return;
			}
			List<String> content = FileUtil.readFileContents(dirPath + YCrashDataType.VMSTAT.fileName());
			VMStatData data = VMStatParser.parse(content);
			// The parser may yield null, in which case no analysis runs and vmStatResult stays
			// unset.
			if(data != null) {
				VMStatAnalysisResult vmStatResult = VMStatAnalyzer.analyze(data);
				result.setVmStatResult(vmStatResult);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do VMStatAnalysis, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/* ----------------------------------------------------------------------------------
	 * 									DF Analysis
	 * ---------------------------------------------------------------------------------- */

	public static YCrashResult doDFAnalysis(HttpServletRequest request) {
		// Standalone DF analysis, following the same pattern and null-on-failure rule as the
		// standalone top analysis.
		try {
			YCrashResult result = new YCrashResult();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			String dirPath = computeDirPath(request);
			doDFAnalysis(result, rcaReport, dirPath, request);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doDFAnalysis: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public static void doDFAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			if (FileUtil.exists(dirPath + YCrashDataType.DF.fileName())) {
				List<String> content = FileUtil.readFileContents(dirPath + YCrashDataType.DF.fileName());
				// The factory picks a parser by inspecting the content itself; the analyzer's
				// returned list replaces the parsed one and may add items to rcaReport.
				DiskUsageParser diskUsageParser = DiskUsageParserFactory.chooseDiskUsageParser(content);
				List<DFData> dfDatas = diskUsageParser.parse(content);
				dfDatas = DFAnalyzer.analyze(dfDatas, rcaReport, request);
				result.setDfDatas(dfDatas);
			} else {
				// As with top, an absent file explicitly stores null for the disk data.
				result.setDfDatas(null);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do DFAnalysis, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/* ----------------------------------------------------------------------------------
	 * 									App Log Analysis
	 * ---------------------------------------------------------------------------------- */

	/**
	 * Analyses the incident's app log: the named file in its directory, else the stored app log.
	 * An absent log leaves cyriZo unset.
	 */
	public static YCrashResult doAppLogAnalysis(HttpServletRequest request, String fileName, CyriZoView cyriZoView) {
		YCrashResult result = new YCrashResult();
		try {
			// FilenameUtils.getName keeps only the last path segment, e.g. "logs/server.log"
			// becomes "server.log", so only files directly inside the incident directory are read;
			// a blank or null name falls back to the stored app log.
			String filePath = computeDirPath(request) + (StringUtil.isValid(fileName) ? FilenameUtils.getName(fileName) : YCrashDataType.APP_LOG.fileName());
			if (FileUtil.exists(filePath)) {
				// Parse failures are logged and still return the result object, with cyriZo unset.
				result.setCyriZo(CyriZoOrchestrator.analyze(FileUtil.readFileContents(filePath), cyriZoView));
			}
		} catch (Exception e) {
			s_logger.error("Failed to do AppLogAnalysis, because: " + ExceptionUtil.getDetails(e));
		}
		return result;
	}

	/* ----------------------------------------------------------------------------------
	 * 									Netstat Analysis
	 * ---------------------------------------------------------------------------------- */

	public static void doNetstatAnalysis(YCrashResult result, String dirPath) {
		try {
			// Netstat results add nothing to the RCA report; parser or analyzer failures are
			// logged and leave netstatResult unset.
			if (FileUtil.exists(dirPath + YCrashDataType.NETSTAT.fileName())) {
				List<String> content = FileUtil.readFileContents(dirPath + YCrashDataType.NETSTAT.fileName());
				NetstatData netstatData = NetstatParser.parse(content);
				NetstatAnalysisResult netstatAnalysisResult = NetstatAnalyzer.analyze(netstatData);
				result.setNetstatResult(netstatAnalysisResult);
			}
		} catch (Exception e) {
			s_logger.error("Failed to read thread analysis data, because: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * A valid TContext.storagePath() takes precedence over the request-derived storage directory.
	 * The returned string is used as a raw prefix for file names, and existence is not checked
	 * here.
	 */
	public static String computeDirPath(HttpServletRequest request) {
		String dirPath = null;
		if (StringUtil.isValid(TContext.storagePath())) {
			dirPath = TContext.storagePath();
		} else {
			dirPath = StorageUtil.computeStorageDir(request).toString();
		}
		return dirPath;
	}
}
