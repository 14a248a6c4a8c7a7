/*
 * Builds a side-by-side comparison of two yCrash reports named by the request parameters
 * "baseline" and "benchmark". Each parameter holds a URL whose query string is copied into a mock
 * request and run through ReportBuilder.process, giving a YCrashResult, or null if that fails.
 * doProcess then runs six static comparisons: netstat, processes, storage, GC, thread and heap.
 * Each takes one section from both results and stores the comparator's output on one shared
 * CompareReport. That report is set as the "result" request attribute and forwarded to the compare
 * JSP, except in test mode.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.comparator.GCComparator;
import com.renvalor.ycrash.comparator.HeapComparator;
import com.renvalor.ycrash.comparator.NetstatComparator;
import com.renvalor.ycrash.comparator.ProcessesComparator;
import com.renvalor.ycrash.comparator.StorageComparator;
import com.renvalor.ycrash.comparator.ThreadComparator;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.compare.CompareReport;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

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

    private static final Logger s_logger = LogManager.getLogger(CompareToolServlet.class);

    public static final String RESULT = "result";
    public static final String BASELINE = "baseline";
    public static final String BENCHMARK = "benchmark";
    /**
     * Marker that buildHttpRequest passes to ParserUtil.plough to find the parameters in a report
     * URL; its one-character length is cached in QUERY_STRING_START_LEN.
     */
    public static final String QUERY_STRING_START = "?";

    /**
     * GET and POST go through the same doProcess path, so a comparison link works with either
     * method.
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
            ServletException {
        doProcess(request, response);
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
            ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // Any exception is logged and not rethrown, and the finally block still forwards. If a
        // failure happens before the attribute is set, the JSP gets a request with no "result"
        // attribute.
        try {
            //Build Both the yC Results.
            YCrashResult baselineResult = buildYCResult(request, BASELINE);
            YCrashResult benchmarkResult = buildYCResult(request, BENCHMARK);

            CompareReport cReport = new CompareReport();

            //Compare YCReport for Netstat
            doNetstatComparison(cReport, baselineResult, benchmarkResult);

            //process Comparison
            doProcessComparison(cReport, baselineResult, benchmarkResult);

            //Comparing Storage
            doStorageComparison(cReport, baselineResult, benchmarkResult);

            //Comparing GC
            doGCComparison(cReport, baselineResult, benchmarkResult);

            //Compare thread report
            doThreadComparison(cReport, baselineResult, benchmarkResult);

            //Compare Heap Report
            doHeapComparison(cReport, baselineResult, benchmarkResult);

            // Set only after all six comparisons finish, so the JSP never sees a partly filled
            // report.
            request.setAttribute("result", cReport);
        } catch (final Exception e) {
            s_logger.error("Failed to process CompareTool request: " + ExceptionUtil.getDetails(e));
        } finally {
            // In test mode the forward is skipped, so the request attribute is the only output a
            // caller can inspect.
            if (!TContext.isTest()) {
                getServletConfig().getServletContext().getRequestDispatcher("/yc-dashboard-compare-report.jsp").
                        forward(request, response);
            }
        }
    }


    /**
     * Every do*Comparison method follows the same pattern: take one section from each result, or
     * null when that result is null, and store the comparator's output on the matching
     * CompareReport setter. Any of them can be called alone on a report.
     */
    public static void doNetstatComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
        NetstatAnalysisResult baselineNetstatResult = baselineResult != null ? baselineResult.getNetstatResult() : null;
        NetstatAnalysisResult benchmarkNetstatResult = benchmarkResult != null ? benchmarkResult.getNetstatResult() : null;

        CompareReportNetstat crNetwork = NetstatComparator.compare(baselineNetstatResult, benchmarkNetstatResult);
        cReport.setCompareReportNetwork(crNetwork);
    }

    public static void doProcessComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
        TopAnalysisResult baselineTopResult = baselineResult != null ? baselineResult.getTopResult() : null;
        TopAnalysisResult benchmarkTopResult = benchmarkResult != null ? benchmarkResult.getTopResult() : null;

        CompareTable process = ProcessesComparator.compare(baselineTopResult, benchmarkTopResult);
        cReport.setCompareReportProcess(process);
    }

    public static void doStorageComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
        // Storage is compared from the lists of DFData entries held by each result.
        List<DFData> baselineStorageResult = baselineResult != null ? baselineResult.getDfDatas() : null;
        List<DFData> benchmarkStorageResult = benchmarkResult != null ? benchmarkResult.getDfDatas() : null;

        CompareTable storage = StorageComparator.compare(baselineStorageResult, benchmarkStorageResult);
        cReport.setCompareReportStorage(storage);
    }

    public static void doGCComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
        YCrashGCResult baselineGCResult = baselineResult != null ? baselineResult.getGcResult() : null;
        YCrashGCResult benchmarkGCResult = benchmarkResult != null ? benchmarkResult.getGcResult() : null;

        CompareTable compareGCReport = GCComparator.compare(baselineGCResult, benchmarkGCResult);
        cReport.setCompareReportGC(compareGCReport);
    }

    public static void doThreadComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
        YCrashThreadResult baselineThreadResult = baselineResult != null ? baselineResult.getThreadResult() : null;
        YCrashThreadResult benchmarkThreadResult = benchmarkResult != null ? benchmarkResult.getThreadResult() : null;

        CompareTable compareThreadReport = ThreadComparator.compare(baselineThreadResult, benchmarkThreadResult);
        cReport.setCompareReportThread(compareThreadReport);
    }

    public static void doHeapComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
        YCrashHeapResult baselineThreadResult = baselineResult != null ? baselineResult.getHeapResult() : null;

        YCrashHeapResult benchmarkThreadResult = benchmarkResult != null ? benchmarkResult.getHeapResult() : null;

        CompareTable compareReportHeap = HeapComparator.compare(baselineThreadResult, benchmarkThreadResult);
        cReport.setCompareReportHeap(compareReportHeap);
    }

    /**
     * reportType is the name of the request parameter, BASELINE or BENCHMARK, whose value is
     * expected to be a report URL. That URL's parameters are replayed through ReportBuilder
     * against a throwaway mock response, and only the returned YCrashResult is kept. Any exception
     * is logged and yields null.
     */
    protected static YCrashResult buildYCResult(HttpServletRequest oRequest, String reportType) {
        try {
            String baselineURL = oRequest.getParameter(reportType);
            MockHttpServletRequest request = buildHttpRequest(baselineURL);
            MockHttpServletResponse response = new MockHttpServletResponse();
            return ReportBuilder.process(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to buildBaselineYCResult: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static final int QUERY_STRING_START_LEN = QUERY_STRING_START.length();

    protected static MockHttpServletRequest buildHttpRequest(String baselineURL) {
        MockHttpServletRequest newRequest = new MockHttpServletRequest();
        try {
            // The parameter string is taken relative to the "?" marker and its length. If
            // StringUtil.isValid rejects the result, the mock request is returned with no
            // parameters.
            String parametersString = ParserUtil.plough(baselineURL, QUERY_STRING_START, QUERY_STRING_START_LEN);
            if (!StringUtil.isValid(parametersString)) {
                return newRequest;
            }
            // Pairs are split on "&", and each is split on "=" with limit -1 so that an empty
            // value is kept. For example, "ou=x&id=" gives ou="x" and id="". Values are stored as
            // they appear, without URL decoding, and setParameter replaces any earlier value, so
            // for a repeated key the last one wins.
            String[] parameters = parametersString.split("&");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=", -1);
                // A pair with no "=" yields a one-element array, so keyValue[1] throws. The catch
                // below logs it and returns the request with only the pairs set before that one.
                newRequest.setParameter(keyValue[0], keyValue[1]);
            }
        } catch (final Exception e) {
            s_logger.error("Failed to buildHttpRequest: " + ExceptionUtil.getDetails(e));
        }
        return newRequest;
    }

}
