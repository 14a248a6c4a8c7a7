/*
 * Seeds a user's dashboard with sample report rows: init inserts six garbage-collection report
 * rows, and initFastThread inserts four thread-dump report rows, each set only when the user has
 * no reports of that kind yet. Timestamps are staggered by subtractDays, which shifts one shared
 * Calendar in place, so the order of the insert calls decides each row's date. Any exception is
 * logged through ExceptionUtil.getDetails and not rethrown, so callers never see a failure.
 */
package com.renvalor.diamondgc.dashboard;

import com.renvalor.common.entity.User;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardInitializer {
	private static final Logger s_logger = LogManager.getLogger(DashboardInitializer.class);

	/**
	 * Inserts the sample GC reports for the user's id; a repeat call finds the rows from the first
	 * call and returns early, so samples are added once.
	 */
	public static void init(User user) {
		try {
			GCReportDAO dao = new GCReportDAO();
			List<GCReport> gcReports = dao.selectAllReportsByUserId(user.getUserId());
			// A null result is handled the same as existing rows, so nothing is inserted when the
			// lookup returns null.
			if (gcReports == null || gcReports.size() > 0) {
				s_logger.info("Records already exist for this user. Not creating sample records");
				return;
			}
			// This single Calendar starts at the current time and is moved backwards by each
			// subtractDays call below, so each later shift adds to the earlier ones.
			Calendar calendar = Calendar.getInstance();
			// Dated at the current time, because the calendar has not been shifted yet; the
			// problem list is null because the row's status is GOOD.
			dao.insert(user.getUserId(), "Sample_G1_GC.log",
					"shared/2017/11/4/----perf_seda_141_G1_400mb_gc.zip--4-32-13-ALL_PRIVILEAGES",
					ReportType.WEB, ReportStatus.GOOD.getCode(), 99.919f, 35f, 990f, GCLogType.G1, null, null,
					calendar.getTime(), Boolean.TRUE);

			List<GCProblemType> problems = new ArrayList<GCProblemType>();
			problems.add(GCProblemType.MEMORY_LEAK);
			problems.add(GCProblemType.LONG_PAUSE);
			// subtractDays moves the shared calendar back 2 days and 1024 seconds, so this row is
			// dated now minus 2 d 1024 s.
			dao.insert(user.getUserId(), "Sample_memory_leak_GC.log",
					"shared/2017/01/28/--3.perfectMemorLeak-1--19-33-13-ALL_PRIVILEAGES", ReportType.WEB,
					ReportStatus.DETECTED_PROBLEMS.getCode(), 99.303f, 2350f, 19030f, GCLogType.OTHER, problems, null,
					subtractDays(calendar, 2, 1024), Boolean.TRUE);

			// A further shift of 1 day 1807 s puts this date at now minus 3 d 2831 s; the next two
			// rows both reuse this value.
			Date secondDate = subtractDays(calendar, 1, 1807);
			// A fresh list for each row keeps one row's problems apart from the list handed to the
			// previous insert.
			problems = new ArrayList<GCProblemType>();
			problems.add(GCProblemType.LONG_PAUSE);
			dao.insert(user.getUserId(), "Sample_CMS_GC.log",
					"shared/2017/11/4/--northwind-casey--23-6-14-ALL_PRIVILEAGES", ReportType.WEB,
					ReportStatus.DETECTED_PROBLEMS.getCode(), 98.984f, 483f, 74090f, GCLogType.CMS, problems, null,
					secondDate, Boolean.TRUE);

			problems = new ArrayList<GCProblemType>();
			problems.add(GCProblemType.LONG_PAUSE);
			dao.insert(user.getUserId(), "Sample_long_GC.log",
					"shared/2017/12/23/--enclosed_snapshot_no_queries_less_threads6.log-15-49-24--18-45-38-ALL_PRIVILEAGES", 
					ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 49.688f, 2587f, 50300f, GCLogType.G1, problems, null,
					secondDate, Boolean.TRUE);

			// Shifts the calendar again by 2 d 267 s, giving now minus 5 d 3098 s, the oldest
			// sample row.
			dao.insert(user.getUserId(), "Sample_Serial_GC.log",
					"shared/2016/12/12/--serialGC.log.txt--0-8-34-ALL_PRIVILEAGES", ReportType.WEB,
					ReportStatus.GOOD.getCode(), 96.861f, 261f, 6550f, GCLogType.OTHER, null, null,
					subtractDays(calendar, 2, 267), Boolean.TRUE);

			problems = new ArrayList<GCProblemType>();
			problems.add(GCProblemType.CONS_FULL_GC);
			problems.add(GCProblemType.LONG_PAUSE);
			// Takes a new Calendar instance instead of the shifted one, so this row carries the
			// current time.
			dao.insert(user.getUserId(), "Sample_consecutive_GC.log",
					"shared/2017/12/23/--gcEasyNoMemoryLeak.zip--16-11-34-ALL_PRIVILEAGES", ReportType.WEB,
					ReportStatus.DETECTED_PROBLEMS.getCode(), 99.769f, 1264f, 16460f, GCLogType.G1, problems, null,
					Calendar.getInstance().getTime(), Boolean.TRUE);

			s_logger.info("Sample GC Log reports inserted");
			
		} catch (Exception e) {
			s_logger.error("Failed to insert records in to Database: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Same pattern as init, applied to FTReportDAO: the samples are inserted only when the user
	 * has no thread-dump reports, and a null lookup result also skips them.
	 */
	public static void initFastThread(User user) {
		try {
			FTReportDAO dao = new FTReportDAO();
			List<FTReport> ftReports = dao.selectAllReportsByUserId(user.getUserId());
			if (ftReports == null || ftReports.size() > 0) {
				s_logger.info("Records already exist for this user. Not creating sample records");
				return;
			}
			Calendar calendar = Calendar.getInstance();
			dao.insert(user.getUserId(), "Transitive blocks", 
					"shared/2017/03/14/--transitive-blocks-1.zip--11-55-30-ALL_PRIVILEAGES", ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 2, 2899, 11, 1, null, calendar.getTime(), Boolean.TRUE);
			
			dao.insert(user.getUserId(), "Unresponsive JVM", 
					"shared/2017/03/14/--blocked-threads.zip--12-25-1-ALL_PRIVILEAGES", ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 750, 11, 1, null, subtractDays(calendar, 2, 1024), Boolean.TRUE);
			
			// As in init, secondDate is now minus 3 d 2831 s after the earlier 2 d 1024 s shift,
			// and it is shared by the last two rows.
			Date secondDate = subtractDays(calendar, 1, 1807);
			dao.insert(user.getUserId(), "Sudden CPU spike", 
					"shared/2017/03/14/--theraeddump_QC2-031214.txt--12-23-11;;--threaddump_QC1-031214.txt--12-23-11-ALL_PRIVILEAGES", ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 363, 9, 1, null, secondDate, Boolean.TRUE);
			dao.insert(user.getUserId(), "Thread Leaks", 
					"shared/2017/03/14/--threadDump-2.txt--12-28-33-ALL_PRIVILEAGES", ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 1859, 11, 1, null, secondDate, Boolean.TRUE);

			s_logger.info("Sample thread dump reports inserted");
			
		} catch (Exception e) {
			s_logger.error("Failed to insert fastThread reports in to Database: " + ExceptionUtil.getDetails(e));
		}
	}
	public static void initHeapHero(User user) {

	}
	
	/**
	 * Mutates the given calendar by subtracting days then seconds and returns its new time; e.g.
	 * days 2, seconds 1024 from a noon time gives 11:42:56 two days earlier. A null calendar
	 * yields null.
	 */
	private static Date subtractDays(Calendar cal, int days, int seconds) {
		if (cal == null) {
			return null;
		}
		cal.add(Calendar.DAY_OF_MONTH, days * -1);
		cal.add(Calendar.SECOND, seconds * -1);
		return cal.getTime();
	}
}
