/*
 * Records one database row per finished analysis report: garbage-collection reports go through
 * GCReportDAO, and thread-dump reports go through FTReportDAO. Web callers pass a User. API
 * callers pass AuthData, from which a User holding only the id is built before reaching the same
 * save paths. Each path writes nothing when the user is null or has id 0, and the web paths also
 * skip when isNewReport is false. Failures are logged rather than thrown. The tail builds a SELECT
 * over report_upload_tracker and maps an App and ReportType to the four column-group flags that
 * query takes.
 */
package com.renvalor.util;

import com.renvalor.common.entity.User;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.reporter.dashboard.FTReportHTMLBuilder;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.ReportStatus;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportSaver {

	public static final Logger s_logger = LogManager.getLogger(ReportSaver.class);

	/**
	 * Saves a parsed GC report: the status comes from hbs.isHappyFace, and throughput, average and
	 * max pause, log type and problem list come from the builders and result. A null hbs or result
	 * throws inside the try and is only logged.
	 */
	public static void save(User user,
			HTMLBuilders hbs,
			GCAnalysisResult result,
			String filePath,
			String originalFileName,
			ReportType reportType,
			Boolean isNewReport,
			String origin) {
		try {

			// A null isNewReport throws NullPointerException on unboxing; the catch below logs it
			// and nothing is stored.
			if ( !isNewReport ) { return; }
			if ( user == null  || user.getUserId() == 0 ) {
				s_logger.error("Failed to retrieve the user Id. Report will not be saved");
				return;
			}

			// SHORT_DURATION applies only when isHappyFace is null; true gives GOOD and false
			// gives DETECTED_PROBLEMS.
			ReportStatus status = ReportStatus.SHORT_DURATION;
			if ( hbs.isHappyFace != null ) { status = hbs.isHappyFace ? ReportStatus.GOOD : ReportStatus.DETECTED_PROBLEMS; }

			Float throughput = KPIHTMLBuilder.calculateThroughputFloat(hbs.throughputHTMLBuilder);
			Float avgPauseTime = KPIHTMLBuilder.computeAvgLatency(result);
			Float maxPauseTime = KPIHTMLBuilder.computeMaxLatency(result);
			GCLogType gcLogType = GCLogType.getGCLogType(result.getGcLog());
			List<GCProblemType> gcProblems = hbs.gcProblems;

			GCReportDAO dao = new GCReportDAO();
			dao.insert(user.getUserId(),
					originalFileName,
					filePath,
					reportType,
					status.getCode(),
					throughput,
					avgPauseTime,
					maxPauseTime,
					gcLogType,
					gcProblems,
					origin,
					Boolean.TRUE);
			s_logger.info("Saved the report: " + filePath);
		} catch (Exception e) {
			s_logger.error("Failed to store the report: " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Same guards as save, but stores FAILED_TO_PARSE with null KPIs, log type and problem list,
	 * since there is no analysis to read them from.
	 */
	public static void saveError(User user,
			String filePath,
			String originalFileName,
			ReportType reportType,
			Boolean isNewReport,
			String origin) {
		try {

			if ( !isNewReport ) { return; }
			if ( user == null  || user.getUserId() == 0 ) {
				s_logger.error("Failed to retrieve the user Id. Report will not be saved");
				return;
			}

			GCReportDAO dao = new GCReportDAO();
			dao.insert(user.getUserId(),
					originalFileName,
					filePath,
					reportType,
					ReportStatus.FAILED_TO_PARSE.getCode(),
					null,
					null,
					null,
					null,
					null,
					origin,
					Boolean.TRUE);
			s_logger.info("Saved the report: " + filePath);
		} catch (Exception e) {
			s_logger.error("Failed to store the report: " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Passing a null hbs makes the other overload build the HTML builders itself from result and
	 * threshold.
	 */
	public static void saveAPIReport(GCAnalysisResult result,
			String filePath,
			String fileName,
			Boolean isErrorReport,
			AuthData authData,
			String origin,
			GCThreshold threshold) {
		saveAPIReport(null, result, filePath, fileName, isErrorReport, authData, origin, threshold);
	}


	public static void saveAPIReport(HTMLBuilders hbs,
			GCAnalysisResult result,
			String filePath,
			String fileName,
			Boolean isErrorReport,
			AuthData authData,
			String origin,
			GCThreshold threshold) {
		try {

			User user = null;
			// When authData or its API data is missing, user stays null; save or saveError then
			// logs and skips the insert.
			if ( authData != null && authData.getApiAccessData() != null ) {
				user = new User();
				user.setUserId(authData.getApiAccessData().getUserId());
			}
			// A null isErrorReport fails on unboxing here and ends in the catch below.
			if ( isErrorReport == false ) {
				// Builders are built only if the caller did not supply them, because save reads
				// isHappyFace, throughputHTMLBuilder and gcProblems from them.
				if( hbs == null ) {
					hbs = new HTMLBuilders();
					hbs.build(result, threshold);
				}
				ReportSaver.save(user,
						hbs,
						result,
						filePath,
						fileName,
						ReportType.API,
						Boolean.TRUE,
						origin);
			} else {	
				ReportSaver.saveError(user,
						filePath,
						fileName,
						ReportType.API,
						Boolean.TRUE,
						origin);
			}
		} catch (Exception e) {
			s_logger.error("Failed to save the report: " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Sums problem, thread and thread-group counts over every dump in results and stores one WEB
	 * row with a null origin. The status is DETECTED_PROBLEMS if any dump has a problem, else
	 * GOOD.
	 */
	public static void saveFTWEBReports(HttpServletRequest request, User user, List<AnalysisResult> results, String filePath, String fileName, boolean isNewReport) {

		try {
			int totalThreadDumps = 0;
			int totalProblemCount = 0;
			int totalThreadCount = 0;
			int totalThreadGroups = 0;

			if ( !isNewReport ) { return; }

			if ( user == null  || user.getUserId() == 0 ) {
				s_logger.error("Failed to retrieve the user Id. Report will not be saved");
				return;
			}

			// Example: two dumps with 3 and 0 problems and 40 and 35 threads give 3 problems, 75
			// threads, 2 dumps and DETECTED_PROBLEMS. An empty list stores zeros with GOOD, and a
			// null list throws into the catch.
			for (AnalysisResult analysisResult : results) {
				totalProblemCount += getProblemCount(analysisResult, request ); 
				totalThreadCount += getThreadCount(analysisResult); 
				totalThreadGroups += getThreadGroups(analysisResult);
				// Set to the list size on each pass, so it stays 0 only when results is empty.
				totalThreadDumps = results.size();
			}

			ReportStatus status = totalProblemCount > 0 ? ReportStatus.DETECTED_PROBLEMS : ReportStatus.GOOD;

			FTReportDAO ftReportDAO = new FTReportDAO();
			ftReportDAO.insert(user.getUserId(), 
					fileName,
					filePath, 
					ReportType.WEB, 
					status.getCode(),
					totalProblemCount,
					totalThreadCount,
					totalThreadGroups,
					totalThreadDumps,
					null,
					Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to save the fastThread WEB report in ft_report table - " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Adds the seven per-category problem counts from FTReportHTMLBuilder for one dump. Any
	 * exception yields 0 for that dump, so one bad dump does not stop the totals of the others.
	 */
	public static int getProblemCount(AnalysisResult analysisResult, HttpServletRequest request) {
		try {

			int circularDeadlockProblemCount = FTReportHTMLBuilder.getCircularDeadLockProblemCount(analysisResult);
			int deadLockProblemCount = FTReportHTMLBuilder.getDeadLockProblemCount(analysisResult);
			int leprechaunTrapProblemCount = FTReportHTMLBuilder.getLeprechaunTrapProblemCount(analysisResult);
			int gcThreadCount = FTReportHTMLBuilder.getGCThreadProblemCount(analysisResult);
			int lenghtyProblemCount = FTReportHTMLBuilder.getLengthyThreadsProblemCount(analysisResult);
			int transitiveProblemCount = FTReportHTMLBuilder.getTransitiveNodeProblemCount(analysisResult);
			int repratingStacktraceCount = FTReportHTMLBuilder.getRepeatingStackTraceProblemCount(analysisResult);

			int count = circularDeadlockProblemCount 
					+ deadLockProblemCount 
					+ leprechaunTrapProblemCount 
					+ gcThreadCount 
					+ lenghtyProblemCount
					+ transitiveProblemCount
					+ repratingStacktraceCount;

			return count;

		} catch (Exception e) {
			s_logger.error("Failed to get problem count to save fastThread report in ft_report table - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}


	/**
	 * A missing thread dump or thread list throws here and counts as 0 threads.
	 */
	public static int getThreadCount(AnalysisResult analysisResult) {
		try {
			return analysisResult.getThreadDump().getThreads().size();
		} catch (Exception e) {
			s_logger.error("Failed to get total thread count to save fastThread report in ft_report table - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}


	/**
	 * Counts groups by building them through buildThreadGroups, which already returns an empty
	 * list on a null or empty source.
	 */
	public static int getThreadGroups(AnalysisResult analysisResult) {
		try {
			List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroups = buildThreadGroups(analysisResult);
			return threadGroups.size();
		} catch (Exception e) {
			s_logger.error("Failed to get thread groups count to save fastThread report in ft_report table - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}


	/**
	 * Converts each SameTypeThreads into an API ThreadGroup carrying its type and thread count. If
	 * one source group fails mid-loop, the groups built before it are still returned.
	 */
	private static List<com.renvalor.fastthread.api.pojo.ThreadGroup> buildThreadGroups(AnalysisResult analysisResult) {
		List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroupList = new ArrayList<com.renvalor.fastthread.api.pojo.ThreadGroup>();
		try {
			List<SameTypeThreads> sourceThreadGroups = analysisResult.getThreadGroups();
			if ( sourceThreadGroups == null || sourceThreadGroups.size() == 0 ) {
				return threadGroupList;
			}

			for (SameTypeThreads sourceThreadGroup : sourceThreadGroups) {
				int targetSize = sourceThreadGroup.getThreads().size();
				com.renvalor.fastthread.api.pojo.ThreadGroup threadGroup = new com.renvalor.fastthread.api.pojo.ThreadGroup();
				threadGroup.setThreadCount(targetSize);
				threadGroup.setGroup(sourceThreadGroup.getType());	
				threadGroupList.add(threadGroup);
			}

		} catch (Exception e) {
			s_logger.error("Failed to build thread groups to save fastThread report in ft_report table - " + ExceptionUtil.getDetails(e));
		}
		return threadGroupList;
	}



	/**
	 * Same aggregation as saveFTWEBReports but stored as type API with the caller's origin. Error
	 * reports go to saveFTError, which repeats the user check.
	 */
	public static void saveFTAPIReport(HttpServletRequest request, List<AnalysisResult> results, String filePath, String fileName, String origin, AuthData authData, Boolean isErrorReport) {

		try {
			User user = null;
			if ( authData != null && authData.getApiAccessData() != null ) {
				user = new User();
				user.setUserId(authData.getApiAccessData().getUserId());
			}

			if ( isErrorReport == false ) {
				// Checked here because this branch inserts directly instead of going through a
				// method that checks the user.
				if ( user == null  || user.getUserId() == 0 ) {
					s_logger.error("Failed to retrieve the user Id. fastThread report will not be saved in ft_report table");
					return;
				}
				int totalThreadDumps = 0;
				int totalProblemCount = 0;
				int totalThreadCount = 0;
				int totalThreadGroups = 0;
				// Empty results store zero counts with GOOD; a null list throws into the catch.
				for (AnalysisResult analysisResult : results) {
					totalProblemCount += getProblemCount(analysisResult, request); 
					totalThreadCount += getThreadCount(analysisResult); 
					totalThreadGroups += getThreadGroups(analysisResult);
					totalThreadDumps = results.size();
				}

				ReportStatus status = totalProblemCount > 0 ? ReportStatus.DETECTED_PROBLEMS : ReportStatus.GOOD;

				FTReportDAO ftReportDAO = new FTReportDAO();
				ftReportDAO.insert(user.getUserId(), 
						fileName,
						filePath, 
						ReportType.API, 
						status.getCode(),
						totalProblemCount,
						totalThreadCount,
						totalThreadGroups,
						totalThreadDumps,
						origin,
						Boolean.TRUE);
			} else {	
				saveFTError(user, filePath, fileName, ReportType.API, Boolean.TRUE, origin);
			}
		} catch (Exception e) {
			s_logger.error("Failed to save fastThread API report in ft_report table - " + ExceptionUtil.getDetails(e));
		}
	}

	
	/**
	 * Stores a FAILED_TO_PARSE row with zero counts, where the GC saveError stores nulls.
	 */
	public static void saveFTError(User user, String filePath, String fileName, ReportType reportType, Boolean isNewReport, String origin) {
		try {

			FTReportDAO ftReportDAO = new FTReportDAO();

			// A null isNewReport throws on unboxing and ends in the catch.
			if ( !isNewReport ) { return; }

			if ( user == null  || user.getUserId() == 0 ) {
				s_logger.error("Failed to retrieve the user Id. fastThread report will not be saved in ft_report table");
				return;
			} 

			ftReportDAO.insert(user.getUserId(), 
					fileName,
					filePath, 
					reportType, 
					ReportStatus.FAILED_TO_PARSE.getCode(),
					0,
					0,
					0,
					0,
					origin,
					Boolean.TRUE);
					
		} catch (Exception e) {
			s_logger.error("Failed to insert error in ft_report table - " + ExceptionUtil.getDetails(e));
		}		
	}

	/**
	 * Appends one column pair per true flag, then binds the user id as a parameter. With flags
	 * from the four helpers below, at most one is true for a given app and type. For example, only
	 * isFtApiReport gives "SELECT ft_api_upload_count, ft_api_last_updated FROM
	 * report_upload_tracker WHERE user_id = ?".
	 */
	public static String buildSelectQuery(boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport,
			boolean isFtApiReport) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		if (isGCWebReport) {
			builder.append("gc_web_upload_count, gc_web_last_updated");
		}
		if (isGCApiReport) {
			builder.append("gc_api_upload_count, gc_api_last_updated");
		}
		if (isFtWebReport) {
			builder.append("ft_web_upload_count, ft_web_last_updated");
		}
		if (isFtApiReport) {
			builder.append("ft_api_upload_count, ft_api_last_updated");
		}

		builder.append(" FROM report_upload_tracker WHERE user_id = ?");

		return builder.toString();
	}

	/**
	 * True only for GC_EASY with WEB. The next three helpers follow the same pattern for their app
	 * and type, and a null app throws NullPointerException from the switch.
	 */
	public static boolean getGcWebReportType(App app, ReportType reportType) {
		switch (app) {
		case GC_EASY:
			return ReportType.WEB == reportType ? Boolean.TRUE : Boolean.FALSE;
		default:
			return Boolean.FALSE;
		}
	}

	public static boolean getGcApiReportType(App app, ReportType reportType) {
		switch (app) {
		case GC_EASY:
			return ReportType.API == reportType ? Boolean.TRUE : Boolean.FALSE;
		default:
			return Boolean.FALSE;
		}
	}

	public static boolean getFtWebReportType(App app, ReportType reportType) {
		switch (app) {
		case FAST_THREAD:
			return ReportType.WEB == reportType ? Boolean.TRUE : Boolean.FALSE;
		default:
			return Boolean.FALSE;
		}
	}

	public static boolean getFtApiReportType(App app, ReportType reportType) {
		switch (app) {
		case FAST_THREAD:
			return ReportType.API == reportType ? Boolean.TRUE : Boolean.FALSE;
		default:
			return Boolean.FALSE;
		}
	}

}
