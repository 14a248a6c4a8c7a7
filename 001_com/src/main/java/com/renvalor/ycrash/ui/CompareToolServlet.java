/*
 * Serves a page comparing two captured reports whose URLs arrive in the baseline and benchmark
 * request parameters. doProcess first screens both URLs. It then replays each URL's query string
 * as a mock request through ReportBuilder and passes matching sections of the two results to
 * per-area comparators, collecting their tables in one CompareReport. Header text and raw query
 * strings for each side are added last, and the report is stored as a request attribute for the
 * compare JSP. Each stage catches its own failures and leaves null, '-' or an unset field, so a
 * side that fails still yields a partial page.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.comparator.GCComparator;
import com.renvalor.ycrash.comparator.HDSubComparator;
import com.renvalor.ycrash.comparator.HeapComparator;
import com.renvalor.ycrash.comparator.KernelComparator;
import com.renvalor.ycrash.comparator.NetstatComparator;
import com.renvalor.ycrash.comparator.ProcessesComparator;
import com.renvalor.ycrash.comparator.StorageComparator;
import com.renvalor.ycrash.comparator.ThreadComparator;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareReport;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.DashboardCalendarHTMLBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CompareToolServlet extends HttpServlet {

    private final static Logger s_logger = LogManager.getLogger(CompareToolServlet.class);
    /**
     * RESULT is the attribute name under which the JSP finds the CompareReport. BASELINE and
     * BENCHMARK are the request parameter names that hold the report URLs, and they also select
     * which side of the report a helper fills.
     */
    public static final String RESULT = "result", BASELINE = "baseline", BENCHMARK = "benchmark", QUERY_STRING_START = "?";

    /**
     * GET and POST are handled identically.
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {

        try {

            // Rejected input is forwarded to the error page. The finally block still runs, but a
            // forward commits the response, so the isCommitted check there prevents a second
            // forward.
            if (!isValidateInput(request, response)) {
                UserErrorUtil.setErrorMsgInRequest("Sorry! This page is disabled for security reasons.", request);
                request.getRequestDispatcher("/yc-error.jsp").forward(request, response);
                return;
            }

            final StringBuilder hdBaselineReportURL = new StringBuilder();
            final StringBuilder hdBenchmarkReportURL = new StringBuilder();

            // Each call also appends that side's heap-dump report link to its builder. A null
            // result here means that side failed, and every comparator below then receives null
            // for it.
            final YCrashResult baselineResult = buildYCResult(request, BASELINE, hdBaselineReportURL);
            final YCrashResult benchmarkResult = buildYCResult(request, BENCHMARK, hdBenchmarkReportURL);


            // Call the compare section
            final CompareReport cReport = new CompareReport();

            cReport.setHdBaselineReportURL(hdBaselineReportURL.toString());
            cReport.setHdBenchmarkReportURL(hdBenchmarkReportURL.toString());



            // Each helper below reads one section from both results, tolerating a null result, and
            // stores the comparator's table in its own field of cReport.
            doNetstatComparison(cReport, baselineResult, benchmarkResult);

            doProcessComparison(cReport, baselineResult, benchmarkResult);

            doStorageComparison(cReport, baselineResult, benchmarkResult);

            doGCComparison(cReport, baselineResult, benchmarkResult);

            doThreadComparison(cReport, baselineResult, benchmarkResult);

            doHeapComparison(cReport, baselineResult, benchmarkResult);

            doHDSubComparison(cReport, baselineResult, benchmarkResult);

            doKernelComparison(cReport, baselineResult, benchmarkResult);

            // Header text and raw parameters are derived again from the request parameters rather
            // than from the results above. They can therefore succeed when a result is null, and
            // fail when it is not.
            buildHyperlinks(cReport, request, BASELINE);

            buildHyperlinks(cReport, request, BENCHMARK);
            getParameters(cReport, request, BASELINE);
            getParameters(cReport, request, BENCHMARK);

            request.setAttribute(RESULT, cReport);

        } catch (final Exception e) {
            // Exceptions are only logged. The finally block still forwards to the compare page,
            // which may then find no result attribute.
            s_logger.error("Failed to process CompareTool request: " + ExceptionUtil.getDetails(e));
        } finally {
            // Under TContext.isTest() no forward happens. Otherwise the compare page is rendered
            // unless the response is already committed, as it is after the error-page forward.
            if (!TContext.isTest() && !response.isCommitted()) {
                getServletConfig().getServletContext().getRequestDispatcher("/yc-dashboard-compare-report.jsp")
                        .forward(request, response);
            }
        }
    }

    /**
     * A missing side passes null to NetstatComparator. Besides the network table, a one-row ping
     * table is built with a null label and the two ping values side by side.
     */
    public static void doNetstatComparison(final CompareReport cReport, final YCrashResult baselineResult, final YCrashResult benchmarkResult) {
        final NetstatAnalysisResult baselineNetstatResult = baselineResult != null ? baselineResult.getNetstatResult() : null;
        final NetstatAnalysisResult benchmarkNetstatResult = benchmarkResult != null ? benchmarkResult.getNetstatResult() : null;
        final CompareTable crNetwork = NetstatComparator.compare(baselineNetstatResult, benchmarkNetstatResult);
        cReport.setCompareReportNetwork(crNetwork);

        final CompareTable table = new CompareTable();
        table.addRow(new CompareRow(null,new CompareData(baselineResult != null ? baselineResult.getPing() : null,
                benchmarkResult != null ? benchmarkResult.getPing() : null)));
        cReport.setCompareReportPing(table);
    }

    /**
     * Uses the top analysis of each side; a null result becomes a null argument.
     */
    public static void doProcessComparison(final CompareReport cReport, final YCrashResult baselineResult, final YCrashResult benchmarkResult) {
        final TopAnalysisResult baselineTopResult = baselineResult != null ? baselineResult.getTopResult() : null;
        final TopAnalysisResult benchmarkTopResult = benchmarkResult != null ? benchmarkResult.getTopResult() : null;
        final CompareTable process = ProcessesComparator.compare(baselineTopResult, benchmarkTopResult);
        cReport.setCompareReportProcess(process);
    }

    /**
     * Compares the DFData lists of both sides, either of which may be null.
     */
    public static void doStorageComparison(final CompareReport cReport, final YCrashResult baselineResult, final YCrashResult benchmarkResult) {
        final List<DFData> baselineStorageResult = baselineResult != null ? baselineResult.getDfDatas() : null;
        final List<DFData> benchmarkStorageResult = benchmarkResult != null ? benchmarkResult.getDfDatas() : null;
        final CompareTable storage = StorageComparator.compare(baselineStorageResult, benchmarkStorageResult);
        cReport.setCompareReportStorage(storage);
    }

    public static void doGCComparison(final CompareReport cReport, final YCrashResult baselineResult, final YCrashResult benchmarkResult) {
        final GCEasyJSONResponse baselineGCResult = baselineResult != null ? baselineResult.getGcResult() : null;
        final GCEasyJSONResponse benchmarkGCResult = benchmarkResult != null ? benchmarkResult.getGcResult() : null;
        final CompareTable compareGCReport = GCComparator.compare(baselineGCResult, benchmarkGCResult);
        cReport.setCompareReportGC(compareGCReport);
    }

    public static void doThreadComparison(final CompareReport cReport, final YCrashResult baselineResult, final YCrashResult benchmarkResult) {
        final YCrashThreadResult baselineThreadResult = baselineResult != null ? baselineResult.getThreadResult() : null;
        final YCrashThreadResult benchmarkThreadResult = benchmarkResult != null ? benchmarkResult.getThreadResult() : null;
        final CompareTable compareThreadReport = ThreadComparator.compare(baselineThreadResult, benchmarkThreadResult);
        cReport.setCompareReportThread(compareThreadReport);
    }

    public static void doHeapComparison(final CompareReport cReport, final YCrashResult baselineResult, final YCrashResult benchmarkResult) {
        final YCrashHeapResult baselineHeapResult = baselineResult != null ? baselineResult.getHeapResult() : null;
        final YCrashHeapResult benchmarkHeapResult = benchmarkResult != null ? benchmarkResult.getHeapResult() : null;
        final CompareTable compareReportHeap = HeapComparator.compare(baselineHeapResult, benchmarkHeapResult);
        cReport.setCompareReportHeap(compareReportHeap);
    }

    /**
     * Compares the HDSub sections taken from each side's result.
     */
    public static void doHDSubComparison(final CompareReport cReport, final YCrashResult baselineResult, final YCrashResult benchmarkResult) {
        final HDSub baselineHDSubResult = baselineResult != null ? baselineResult.getHdSub() : null ;
        final HDSub benchmarkHDSubResult = benchmarkResult != null ? benchmarkResult.getHdSub() : null;
        final CompareTable compareReportHDSub = HDSubComparator.compare(baselineHDSubResult, benchmarkHDSubResult);
        cReport.setCompareReportHDSub(compareReportHDSub);
    }

    public static void doKernelComparison(final CompareReport cReport, final YCrashResult baselineResult, final YCrashResult benchmarkResult) {
        final KernelData baselineKernelResult = baselineResult != null ? baselineResult.getKernel() : null ;
        final KernelData benchmarkKernelResult = benchmarkResult != null ? benchmarkResult.getKernel() : null;
        final CompareTable compareReportKernel = KernelComparator.compare(baselineKernelResult, benchmarkKernelResult);
        cReport.setCompareReportKernel(compareReportKernel);
    }

    /**
     * Parses the URL held in parameter reportType into a mock request and runs the full report
     * pipeline on it with a separate mock response. It then appends that report's heap-dump link
     * to hdReportURL. Any exception is logged and returns null, including one raised while
     * building the link after the result already exists, and hdReportURL may then stay empty.
     */
    protected static YCrashResult buildYCResult(final HttpServletRequest oRequest, final String reportType, final StringBuilder hdReportURL) {
        try {
            final String baselineURL = oRequest.getParameter(reportType);
            final MockHttpServletRequest request = buildHttpRequest(baselineURL, oRequest);
            final MockHttpServletResponse response = new MockHttpServletResponse();
            final YCrashResult result = ReportBuilder.process(request, response);

            // Building hyperlink for Heap Dump
            hdReportURL.append(ReportURL.heapDump.get(result, request));

            return result;
        } catch (final Exception e) {
            s_logger.error("Failed to buildBaselineYCResult: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Fills one side's header as 'time | app | device', or 'time | device' when the incident has
     * no valid app name. For example, app 'orders' gives the time, ' | orders | ' and the device
     * name. The incident is located through the RCA storage directory, computed from a fresh mock
     * request for the same URL. Any failure, such as an absent parameter, sets that side's header
     * to '-'.
     */
    public static void buildHyperlinks(final CompareReport cReport,final HttpServletRequest request, final String reportType) {
        final Incident incident;
        try {
            final StoreMan storeMan = StoreMan.getInstance(request);
            final StringBuilder storageDir = storeMan.computeStorageDir(buildHttpRequest(request.getParameter(reportType),
                    request), Workflow.RCA);
            incident = storeMan.transformToIncident(storageDir.toString());
            incident.setMetaData(storeMan.readMetaData(storageDir.toString()));
            incident.setNotes(storeMan.readNotes(storageDir.toString()));

            final String appName = incident.appName();
            final String appHostName = (StringUtil.isValid(appName) ? appName + " | " : "") +
                    DashboardCalendarHTMLBuilder.computeDeviceName(incident);
            // The capture timestamp comes from incident.getwww().ts and is formatted as absolute
            // time.
            final String time = DashboardRecentHTMLBuilder.buildAbsoluteTime(incident.getwww().ts);
            final String tags = incident.getNotes() != null && StringUtil.isValid(incident.getNotes().getTags()) ? " (" + incident.getNotes().getTags() + ")" : "";

            final StringBuilder builder = new StringBuilder();
            builder.append(time).append(" | ").append(appHostName);

            if (reportType.equals(BASELINE)) {
                cReport.setBaseLineFields(builder.toString());
            } else {
                cReport.setBenchMarkFields(builder.toString());
            }
        } catch (final Exception e) {
            s_logger.error("Failed to buildHyperlinks: " + ExceptionUtil.getDetails(e));
            if (reportType.equals(BASELINE)) {
                cReport.setBaseLineFields("-");
            } else {
                cReport.setBenchMarkFields("-");
            }
        }
    }

    /**
     * Stores each side's URL with every occurrence of 'yc-report.jsp?' removed; for example,
     * 'yc-report.jsp?a=1&b=2' becomes 'a=1&b=2'. An absent parameter throws on replace, which is
     * logged, and that side's field is left unset.
     */
    public static void getParameters(final CompareReport cReport, final HttpServletRequest request, final String reportType) {
        try {
            if (reportType.equals(BASELINE)) {
                cReport.setBaseLineParameters(request.getParameter(reportType).replace("yc-report.jsp?", ""));
            } else {
                cReport.setBenchMarkParameters(request.getParameter(reportType).replace("yc-report.jsp?", ""));
            }
        } catch (final Exception e) {
            s_logger.error("Failed to get report parameters: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Length of the '?' marker, which is 1; it is passed to ParserUtil.plough together with the
     * marker.
     */
    public static final int QUERY_STRING_START_LEN = QUERY_STRING_START.length();
    /**
     * Builds a mock request whose parameters come from the query-string part of baselineURL, and
     * is used for both sides. A null or empty query string returns an empty request without
     * copying the organisation. Any exception stops parsing; parameters set so far are kept, and
     * the organisation is not copied.
     */
    protected static MockHttpServletRequest buildHttpRequest(final String baselineURL, final HttpServletRequest parentRequest) {

        final MockHttpServletRequest newRequest = new MockHttpServletRequest();
        try {

            final String parametersString = ParserUtil.plough(baselineURL, QUERY_STRING_START, QUERY_STRING_START_LEN);
            if (!StringUtil.isValid(parametersString)) {
                return newRequest;
            }
            // Pairs are split on '&'. A later duplicate key replaces the earlier value through
            // setParameter.
            final String[] parameters = parametersString.split("&");
            for (final String parameter : parameters) {
                // Limit -1 keeps a trailing empty value, so 'k=' maps k to an empty string, while
                // 'k=a=b' maps k to 'a' only. A pair with no '=' has no second element, and
                // parsing ends in the catch below.
                final String[] keyValue = parameter.split("=", -1);
                newRequest.setParameter(keyValue[0], keyValue[1]);
            }

            // Copies the parent request's organisation into the child request's session. This is
            // reached only when parsing finished without an exception.
            CloudUtil.setOrgInChildRequestSession(parentRequest, newRequest);

        } catch (final Exception e) {
            s_logger.error("Failed to buildHttpRequest: " + ExceptionUtil.getDetails(e));
        }
        return newRequest;

    }

    /**
     * Only parameters that are present and pass StringUtil.isValid are screened by
     * SecurityUtil.isSecureInput. Absent or empty ones pass here, and later stages treat them as
     * missing.
     */
    private static boolean isValidateInput(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String baselineURL = request.getParameter(BASELINE);
        final String benchMarkURL = request.getParameter(BENCHMARK);
        if (StringUtil.isValid(baselineURL) && !SecurityUtil.isSecureInput(baselineURL)) {
            return Boolean.FALSE;
        }
        if (StringUtil.isValid(benchMarkURL) && !SecurityUtil.isSecureInput(benchMarkURL)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
