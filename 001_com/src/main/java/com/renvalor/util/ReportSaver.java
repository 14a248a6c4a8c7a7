/*
 * Records finished garbage-collection and thread-dump analyses as report rows and keeps a per-user
 * monthly upload counter for each app and report type. GC analyses go through save or saveError
 * into GCReportDAO, and saveAPIReport first builds an HTMLBuilders from the result when the caller
 * supplies none. Thread-dump analyses go through saveFTWEBReports or saveFTAPIReport, which add up
 * per-dump problem, thread and group counts before inserting through FTReportDAO. After a
 * successful non-error insert, trackUploadCount reads the user's tracker row and either inserts a
 * fresh row or rewrites one counter column. Every public method catches and logs its own
 * exceptions instead of throwing them to the caller.
 */
package com.renvalor.util;

import com.renvalor.common.dao.ReportUploadTrackerDAO;
import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.User;
import com.renvalor.fastthread.api.pojo.ThreadGroup;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.reporter.dashboard.FTReportHTMLBuilder;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.ReportStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportSaver {

    public static final Logger s_logger  =  LogManager.getLogger(ReportSaver.class);

    /**
     * Inserts one GC report row for a newly uploaded log, then bumps the GC_EASY upload counter
     * for the given report type. It returns silently in three cases: the report is not new, the
     * user or user id is missing (id 0 counts as missing, and this case is logged), or the process
     * is a dashboard or receiver instance. isNewReport is auto-unboxed, so a null value throws a
     * NullPointerException, which the catch block logs.
     */
    public static void save(User user, HTMLBuilders hbs, GCAnalysisResult result, String filePath,
            String originalFileName, ReportType reportType, Boolean isNewReport, String origin) {
        try {
            if (!isNewReport) {
                return;
            }

            if (user == null || user.getUserId() == 0) {
                s_logger.error("Failed to retrieve the user Id. Report will not be saved");
                return;
            }

            if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
                return;
            }

            // SHORT_DURATION is kept only when hbs.isHappyFace is null. True maps to GOOD and
            // false maps to DETECTED_PROBLEMS.
            ReportStatus status = ReportStatus.SHORT_DURATION;
            if (hbs.isHappyFace != null) {
                status = hbs.isHappyFace ? ReportStatus.GOOD : ReportStatus.DETECTED_PROBLEMS;
            }

            // These metrics come from hbs and result, so hbs must already be built. saveAPIReport
            // ensures this by calling build before it calls this method.
            Float throughput = KPIHTMLBuilder.calculateThroughputFloat(hbs.throughputHTMLBuilder);
            Float avgPauseTime = KPIHTMLBuilder.computeAvgLatency(result);
            Float maxPauseTime =  KPIHTMLBuilder.computeMaxLatency(result);
            GCLogType gcLogType = GCLogType.getGCLogType(result.getGcLog());
            List<GCProblemType> gcProblems = hbs.gcProblems;

            GCReportDAO dao = new GCReportDAO();

            dao.insert(user.getUserId(), originalFileName, filePath, reportType, status.getCode(),
                    throughput, avgPauseTime, maxPauseTime, gcLogType, gcProblems, origin, Boolean.TRUE);
            // Counting happens only after the insert succeeds, because an exception from
            // dao.insert jumps straight to the catch and skips trackUploadCount.
            s_logger.info("Saved the report: " + filePath);
            //To track the upload count
            trackUploadCount(user, reportType, App.GC_EASY);
        } catch (Exception e) {
            s_logger.error("Failed to store the report: " + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Turns the app and report type into four flags, of which at most one can be true. For
     * example, App.GC_EASY with ReportType.API sets only isGCApiReport and produces "SELECT
     * gc_api_upload_count, gc_api_last_updated FROM report_upload_tracker WHERE user_id = ?". The
     * user's id is bound to that placeholder by the DAO. The method dereferences user, so a null
     * user ends in the catch block and is logged.
     */
    public static void trackUploadCount(User user, ReportType reportType, App app) {
        try {
            boolean isGCWebReport = getGcWebReportType(app, reportType);
            boolean isGCApiReport = getGcApiReportType(app, reportType);
            boolean isFtWebReport = getFtWebReportType(app, reportType);
            boolean isFtApiReport = getFtApiReportType(app, reportType);
            String selectQuery = buildSelectQuery(isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport);
            ReportUploadTrackerDAO dao = new ReportUploadTrackerDAO();
            // To check whether is there any data available in db table for user
            ReportUploadTrackerData reportUploadTracker = dao.selectReportsByLastUpdatedDate(selectQuery, user.getUserId());
            // if there is no entry for user in table, new entry made
            if (reportUploadTracker == null) {
                // With no row for the user yet, the new row starts the matched counter at 1,
                // stamped with the current time.
                ReportUploadTrackerData reportUploadTrackerData = setReportData(isGCWebReport, isGCApiReport,
                        isFtWebReport, isFtApiReport, user);
                dao.insert(reportUploadTrackerData);
                return;
            }
            // if the user already have a data in same table, method to update the user data
            updateCount(isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport, user, reportUploadTracker);

        } catch (Exception e) {
            s_logger.error("Failed to track upload count: " + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
    }

    /**
     *
     * This method is to update the report count
     * @param isGCWebReport
     * @param isGCApiReport
     * @param isFtWebReport
     * @param isFtApiReport
     * @param user
     * @param reportUploadTracker
     */
    private static void updateCount(boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport,
            User user, ReportUploadTrackerData reportUploadTracker) {
        // Builds an UPDATE that rewrites one counter column and its last-updated column. The
        // timestamp is written into the SQL text, and the count is bound to the single ?
        // placeholder. The count becomes stored+1 when the stored last-updated date is in the
        // current calendar month, and 1 otherwise, so counters restart each month. For example, a
        // stored gc_web_upload_count of 4 with a last-updated date in this month becomes 5. If
        // that date is in an earlier month, the count becomes 1.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date lastUpdatedDate = null;
            int uploadCount = 0;

            StringBuilder querryBuilder = new StringBuilder();
            // In a test context, TContext.getDate() replaces the wall clock. That string must
            // follow the yyyy-MM-dd HH:mm:ss pattern, because it is parsed with the same format
            // further down.
            String formattedDate = TContext.isTest() ? TContext.getDate() : dateFormat.format(new Date());
            querryBuilder.append("UPDATE report_upload_tracker SET ");

            if (isGCWebReport) {
                querryBuilder.append("gc_web_upload_count = ?").append(", gc_web_last_updated = ").append("'")
                        .append(formattedDate).append("'");
                // A null stored date falls back to now, which always counts as the current month,
                // so the count becomes stored+1 rather than restarting at 1.
                lastUpdatedDate = reportUploadTracker.getGcWebLastUpdated() != null ? reportUploadTracker.getGcWebLastUpdated()
                        : new Date();
                uploadCount = reportUploadTracker.getGcWebUploadCount() + 1;
            }
            if (isGCApiReport) {
                querryBuilder.append("gc_api_upload_count = ?").append(", gc_api_last_updated = ").append("'")
                        .append(formattedDate).append("'");
                lastUpdatedDate = reportUploadTracker.getGcApiLastUpdated() != null ? reportUploadTracker.getGcApiLastUpdated()
                        : new Date();
                uploadCount = reportUploadTracker.getGcAPIUploadCount() + 1;
            }
            if (isFtWebReport) {
                querryBuilder.append("ft_web_upload_count = ?").append(", ft_web_last_updated = ").append("'")
                        .append(formattedDate).append("'");
                lastUpdatedDate = reportUploadTracker.getFtWebLastUpdated() != null ? reportUploadTracker.getFtWebLastUpdated()
                        : new Date();
                uploadCount = reportUploadTracker.getFtWebUploadCount() + 1;
            }
            if (isFtApiReport) {
                querryBuilder.append("ft_api_upload_count = ?").append(", ft_api_last_updated = ").append("'")
                        .append(formattedDate).append("'");
                lastUpdatedDate = reportUploadTracker.getFtApiLastUpdated() != null ? reportUploadTracker.getFtApiLastUpdated()
                        : new Date();
                uploadCount = reportUploadTracker.getFtAPIUploadCount() + 1;
            }
            // The user id is concatenated into the WHERE clause, so only that user's row is
            // changed.
            querryBuilder.append(" WHERE user_id = ").append(user.getUserId());

            // In tests, the month decision uses the TContext date instead of the stored
            // last-updated date. This lets a test force either the increment branch or the reset
            // branch.
            Date lastUpdatedDateMonth = TContext.isTest() ? dateFormat.parse(TContext.getDate()) : lastUpdatedDate;

            boolean isCurrentMonthUpload = isCurrentMonthUpload(lastUpdatedDateMonth);
            if (isCurrentMonthUpload) {
                new ReportUploadTrackerDAO().updateReportUploadCount(querryBuilder.toString(), uploadCount);
            } else {
                new ReportUploadTrackerDAO().updateReportUploadCount(querryBuilder.toString(), 1);
            }

        } catch (Exception e) {
            s_logger.error("Failed to update report upload count: " + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
    }

    /**
     *
     * isCurrentMonthUpload method to check the @param lastUpdatedDate falls in cureent month or a different month
     *
     * @param lastUpdatedDate
     * @return
     */
    public static boolean isCurrentMonthUpload(Date lastUpdatedDate) {
        // Compares only the year and month of the given date with the current moment, using the
        // default time zone for both sides. Calendar.MONTH is zero-based, but both values come
        // from Calendar, so the comparison holds. The same month one year earlier returns false
        // because the years differ. A null date makes setTime throw.
        Calendar lastUpdatedCalendar = Calendar.getInstance();
        lastUpdatedCalendar.setTime(lastUpdatedDate);

        int lastUpdatedYear = lastUpdatedCalendar.get(Calendar.YEAR);
        int lastUpdatedMonth = lastUpdatedCalendar.get(Calendar.MONTH);

        Calendar currentCalendar = Calendar.getInstance();
        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH);

        if (lastUpdatedYear == currentYear && lastUpdatedMonth == currentMonth) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the first tracker row for a user. It fills only the counter and timestamp for the
     * flagged app and type, and leaves the other columns as the entity's defaults. Unlike
     * updateCount, it always uses the wall clock and never the TContext date.
     */
    private static ReportUploadTrackerData setReportData(boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport,
            boolean isFtApiReport, User user) {

        ReportUploadTrackerData reportUploadTrackerData = new ReportUploadTrackerData();
        reportUploadTrackerData.setUserId(user.getUserId());

        if (isGCWebReport) {
            reportUploadTrackerData.setGcWebUploadCount(1);
            reportUploadTrackerData.setGcWebLastUpdated(new Date());
        }
        if (isGCApiReport) {
            reportUploadTrackerData.setGcAPIUploadCount(1);
            reportUploadTrackerData.setGcApiLastUpdated(new Date());
        }
        if (isFtWebReport) {
            reportUploadTrackerData.setFtWebUploadCount(1);
            reportUploadTrackerData.setFtWebLastUpdated(new Date());
        }
        if (isFtApiReport) {
            reportUploadTrackerData.setFtAPIUploadCount(1);
            reportUploadTrackerData.setFtApiLastUpdated(new Date());
        }
        return reportUploadTrackerData;
    }

    /**
     * Appends one column pair per true flag. The callers derive the flags from a single app and
     * report type, so at most one pair is added and no separator is needed between pairs.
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
     * True only for App.GC_EASY with ReportType.WEB; every other app falls to the default branch.
     * A null app makes the enum switch throw a NullPointerException, which the caller's catch
     * handles.
     */
    public static boolean getGcWebReportType(App app, ReportType reportType) {
        switch (app) {
        case GC_EASY:
            return ReportType.WEB == reportType ? Boolean.TRUE : Boolean.FALSE;
        default:
            return Boolean.FALSE;
        }
    }

    /**
     * True only for App.GC_EASY with ReportType.API; any other app returns false.
     */
    public static boolean getGcApiReportType(App app, ReportType reportType) {
        switch (app) {
        case GC_EASY:
            return ReportType.API == reportType ? Boolean.TRUE : Boolean.FALSE;
        default:
            return Boolean.FALSE;
        }
    }

    /**
     * True only for App.FAST_THREAD with ReportType.WEB; any other app returns false.
     */
    public static boolean getFtWebReportType(App app, ReportType reportType) {
        switch (app) {
        case FAST_THREAD:
            return ReportType.WEB == reportType ? Boolean.TRUE : Boolean.FALSE;
        default:
            return Boolean.FALSE;
        }
    }

    /**
     * True only for App.FAST_THREAD with ReportType.API; any other app returns false.
     */
    public static boolean getFtApiReportType(App app, ReportType reportType) {
        switch (app) {
        case FAST_THREAD:
            return ReportType.API == reportType ? Boolean.TRUE : Boolean.FALSE;
        default:
            return Boolean.FALSE;
        }
    }

    /**
     * Records a GC log that could not be parsed. It stores the FAILED_TO_PARSE status and nulls in
     * every metric column. Unlike save, it does not skip dashboard or receiver instances and does
     * not touch the upload counters.
     */
    public static void saveError(User user, String filePath,
            String originalFileName, ReportType reportType, Boolean isNewReport, String origin) {
        try {
            if (!isNewReport) {
                return;
            }

            if (user == null || user.getUserId() == 0) {
                s_logger.error("Failed to retrieve the user Id. Report will not be saved");
                return;
            }

            GCReportDAO dao = new GCReportDAO();

            dao.insert(user.getUserId(), originalFileName, filePath, reportType,
                    ReportStatus.FAILED_TO_PARSE.getCode(),
                    null, null, null, null, null, origin, Boolean.TRUE);
            s_logger.info("Saved the report: " + filePath);
        } catch (Exception e) {
            s_logger.error("Failed to store the report: " + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Passes a null HTMLBuilders, so the full overload builds one from result before saving.
     */
    public static void saveAPIReport(GCAnalysisResult result, String filePath, String fileName, Boolean isErrorReport,
            AuthData authData, String origin, GCThreshold threshold, HttpServletRequest request) {
        saveAPIReport(null, result, filePath, fileName, isErrorReport, authData, origin, threshold, request);
    }

    /**
     * Saves an API-submitted GC analysis. The user is taken from authData's API access data only.
     * When that data is absent, user stays null, and save or saveError then logs the problem and
     * stores nothing.
     */
    public static void saveAPIReport(HTMLBuilders hbs, GCAnalysisResult result, String filePath, String fileName,
            Boolean isErrorReport, AuthData authData, String origin, GCThreshold threshold,
            HttpServletRequest request) {
        try {
            User user = null;
            if (authData != null && authData.getApiAccessData() != null) {
                user = new User();
                user.setUserId(authData.getApiAccessData().getUserId());
            }

            // For a successful analysis, hbs is built here when missing, because save reads
            // isHappyFace, throughputHTMLBuilder and gcProblems from it. The error path does not
            // need hbs.
            if (!isErrorReport) {
                if (hbs == null) {
                    hbs = new HTMLBuilders();
                    hbs.build(result, threshold, request);
                }
                save(user, hbs, result, filePath, fileName, ReportType.API, Boolean.TRUE, origin);
                return;
            }
            saveError(user, filePath, fileName, ReportType.API, Boolean.TRUE, origin);

        } catch (Exception e) {
            s_logger.error("Failed to save the report: " + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
    }

    /**
     * save FTWEBReports method used to save fastThread WEB reports in ft_report table
     *
     * @param request
     * @param user
     * @param results
     * @param filePath
     * @param fileName
     * @param isNewReport
     */
    public static void saveFTWEBReports(HttpServletRequest request, User user, List<AnalysisResult> results, String filePath,
            String fileName, boolean isNewReport) {
        // Adds up the metrics of every thread dump in one upload into a single ft_report row with
        // ReportType.WEB, then bumps the App.FAST_THREAD web counter. It uses the same early
        // returns as save: not new, missing user id, or dashboard/receiver instance.
        try {
            int totalThreadDumps = 0;
            int totalProblemCount = 0;
            int totalThreadCount = 0;
            int totalThreadGroups = 0;

            if (!isNewReport) {
                return;
            }

            if (user == null || user.getUserId() == 0) {
                s_logger.error("Failed to retrieve the user Id. Report will not be saved");
                return;
            }

            if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
                return;
            }

            // totalThreadDumps is set inside the loop, so an empty results list leaves every total
            // at 0 and the status becomes GOOD. For example, two dumps with problem counts 0 and 3
            // give a total of 3 and DETECTED_PROBLEMS.
            for (AnalysisResult analysisResult : results) {
                totalProblemCount += getProblemCount(analysisResult, request);
                totalThreadCount += getThreadCount(analysisResult);
                totalThreadGroups += getThreadGroups(analysisResult);
                totalThreadDumps = results.size();
            }

            ReportStatus status = totalProblemCount > 0 ? ReportStatus.DETECTED_PROBLEMS
                    : ReportStatus.GOOD;

            FTReportDAO ftReportDAO = new FTReportDAO();
            // The web path stores null as the origin; the API path stores its origin argument.
            ftReportDAO.insert(user.getUserId(), fileName, filePath, ReportType.WEB, status.getCode(),
                    totalProblemCount, totalThreadCount, totalThreadGroups, totalThreadDumps, null, Boolean.TRUE);

            // To track the upload count
            trackUploadCount(user, ReportType.WEB, App.FAST_THREAD);
        } catch (Exception e) {
            s_logger.error("Failed to save the fastThread WEB report in ft_report table - "
                    + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
    }

    /**
     * getProblemCount method to get a problem count to save fastThread report in ft_report table
     *
     * @param analysisResult
     * @param request
     * @return
     */
    public static int getProblemCount(AnalysisResult analysisResult, HttpServletRequest request) {
        // Adds up seven problem categories reported by FTReportHTMLBuilder for one dump. If any
        // one of these calls throws, the whole dump counts as 0 problems, even when the other
        // categories had findings.
        try {
            int circularDeadlockProblemCount = FTReportHTMLBuilder.getCircularDeadLockProblemCount(analysisResult);
            int deadLockProblemCount = FTReportHTMLBuilder.getDeadLockProblemCount(analysisResult);
            int leprechaunTrapProblemCount = FTReportHTMLBuilder.getLeprechaunTrapProblemCount(analysisResult);
            int gcThreadCount = FTReportHTMLBuilder.getGCThreadProblemCount(analysisResult);
            int lenghtyProblemCount = FTReportHTMLBuilder.getLengthyThreadsProblemCount(analysisResult);
            int transitiveProblemCount = FTReportHTMLBuilder.getTransitiveNodeProblemCount(analysisResult);
            int repratingStacktraceCount = FTReportHTMLBuilder.getRepeatingStackTraceProblemCount(analysisResult);

            int count = circularDeadlockProblemCount + deadLockProblemCount + leprechaunTrapProblemCount
                    + gcThreadCount + lenghtyProblemCount + transitiveProblemCount + repratingStacktraceCount;
            return count;
        } catch (Exception e) {
            s_logger.error("Failed to get problem count to save fastThread report in ft_report table - "
                    + com.renvalor.util.ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    /**
     * getThreadCount method to get total thread count to save fastThread report in ft_report table
     *
     * @param analysisResult
     * @return
     */
    public static int getThreadCount(AnalysisResult analysisResult) {
        // The number of threads in the dump. If any step of the chain is null or throws, the
        // result is 0, so a bad dump adds nothing to the total.
        try {
            return analysisResult.getThreadDump().getThreads().size();
        } catch (Exception e) {
            s_logger.error("Failed to get total thread count to save fastThread report in ft_report table - "
                    + com.renvalor.util.ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    /**
     * getThreadGroups method to get thread group count to save fastThread report in ft_report table
     *
     * @param analysisResult
     * @return
     */
    public static int getThreadGroups(AnalysisResult analysisResult) {
        // Counts the groups produced by buildThreadGroups, with 0 as the fallback on failure.
        try {
            List<ThreadGroup> threadGroups = buildThreadGroups(analysisResult);
            return threadGroups.size();
        } catch (Exception e) {
            s_logger.error("Failed to get thread groups count to save fastThread report in ft_report table - "
                    + com.renvalor.util.ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    /**
     * Turns each SameTypeThreads entry into a ThreadGroup that holds its type and thread count. A
     * null or empty source gives an empty list. If an exception happens partway through, the
     * groups built so far are still returned, so the count can be partial.
     */
    private static List<ThreadGroup> buildThreadGroups(AnalysisResult analysisResult) {
        List<ThreadGroup> threadGroupList = new ArrayList<ThreadGroup>();
        try {
            List<SameTypeThreads> sourceThreadGroups = analysisResult.getThreadGroups();
            if (sourceThreadGroups == null || sourceThreadGroups.size() == 0) {
                return threadGroupList;
            }
            for (SameTypeThreads sourceThreadGroup : sourceThreadGroups) {
                int targetSize = sourceThreadGroup.getThreads().size();
                ThreadGroup threadStateCount = new ThreadGroup();
                threadStateCount.setThreadCount(targetSize);
                threadStateCount.setGroup(sourceThreadGroup.getType());
                threadGroupList.add(threadStateCount);
            }
        } catch (Exception e) {
            s_logger.error("Failed to build thread groups to save fastThread report in ft_report table - "
                    + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
        return threadGroupList;
    }

    public static void saveFTAPIReport(HttpServletRequest request, List<AnalysisResult> results, String filePath,
            String fileName, String origin, AuthData authData, Boolean isErrorReport) {
        // Same aggregation as saveFTWEBReports, but tagged ReportType.API and stored with the
        // caller's origin. Unlike the web path, it does not check for dashboard or receiver
        // instances before inserting. The user id comes only from authData's API access data.
        try {
            User user = null;
            if (authData != null && authData.getApiAccessData() != null) {
                user = new User();
                user.setUserId(authData.getApiAccessData().getUserId());
            }

            // isErrorReport is auto-unboxed, so a null value throws a NullPointerException here,
            // which the catch block logs.
            if (!isErrorReport) {
                int totalThreadDumps = 0;
                int totalProblemCount = 0;
                int totalThreadCount = 0;
                int totalThreadGroups = 0;

                for (AnalysisResult analysisResult : results) {
                    totalProblemCount += getProblemCount(analysisResult, request);
                    totalThreadCount += getThreadCount(analysisResult);
                    totalThreadGroups += getThreadGroups(analysisResult);
                    totalThreadDumps = results.size();
                }

                ReportStatus status = totalProblemCount > 0 ? ReportStatus.DETECTED_PROBLEMS
                        : ReportStatus.GOOD;

                FTReportDAO ftReportDAO = new FTReportDAO();
                ftReportDAO.insert(user.getUserId(), fileName, filePath, ReportType.API, status.getCode(),
                        totalProblemCount, totalThreadCount, totalThreadGroups, totalThreadDumps,
                        origin, Boolean.TRUE);

                // Track the upload count
                trackUploadCount(user, ReportType.API, App.FAST_THREAD);
            }else {
                // The error path does its own checks for a new report and a missing user inside
                // saveFTError, and does not update the upload counters.
                saveFTError(user, filePath, fileName, ReportType.API, Boolean.TRUE, origin);
            }

        } catch (Exception e) {
            s_logger.error("Failed to save fastThread API report in ft_report table - "
                    + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
    }

    /**
     * saveFTError method to insert fastThread error in ft_report table
     *
     * @param user
     * @param filePath
     * @param fileName
     * @param reportType
     * @param isNewReport
     * @param origin
     */
    public static void saveFTError(User user, String filePath,
            String fileName, ReportType reportType, Boolean isNewReport, String origin) {
        // Inserts an ft_report row with FAILED_TO_PARSE and zero in all four counts. It stores
        // nothing when the report is not new or the user id is missing (null user or id 0).
        // Creating the DAO before these checks has no effect on the outcome.
        try {
            FTReportDAO ftReportDAO = new FTReportDAO();
            if (!isNewReport) {
                return;
            }

            if (user == null || user.getUserId() == 0) {
                s_logger.error
                ("Failed to retrieve the user Id. fastThread report will not be saved in ft_report table");
                return;
            }
            ftReportDAO.insert(user.getUserId(), fileName, filePath, reportType,
                    ReportStatus.FAILED_TO_PARSE.getCode(), 0, 0, 0, 0, origin, Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to insert error in ft_report table - "
                    + com.renvalor.util.ExceptionUtil.getDetails(e));
        }
    }


}
