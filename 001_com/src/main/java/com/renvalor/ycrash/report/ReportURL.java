/*
 * Maps each report page to the URL prefixes that identify it, and builds the links a page shows to
 * those reports. For gc, threadDump and heapDump, get checks the license and whether result data
 * or stored files exist, and picks the report page or a no-data or progress page. suffixURL then
 * appends query parameters that getReportParameters copies from the current request. A static set
 * of every prefix, with any query part cut off, backs isReportURL, while isActive compares the
 * current full URL with one constant's prefixes. It also renders the application log submenu as
 * HTML list items.
 */
package com.renvalor.ycrash.report;

import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.URLBuilder;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each constant holds one or more strings. The first is the link target, and all of them,
 * including bare query fragments such as dumpType=gc, are matched by isActive and registered in
 * the report URL set.
 */
public enum ReportURL {

    overview("yc-report.jsp?"),
    gc("yc-load-report-gc?", "diamondgc-report.jsp", "dumpType=gc"),
    threadDump("yc-load-report-ft?", "ft-thread-report-multi.jsp", "ft-thread-report.jsp", "dumpType=td"),
    top("yc-report-top.jsp?"),
    disk("yc-report-df.jsp?"),
    netStat("yc-report-netStat.jsp?"),
    vmStat("yc-report-vmstat.jsp?"),
    kernel("yc-report-kernel.jsp?"),
    applog("yc-report-applog.jsp?"),
    /**
     * Index 1 is a query fragment, not a page, and only index 0 builds the heap dump link; index 3
     * is also trimmedHeap's prefix.
     */
    heapDump("yc-load-report-hd?", "dumpType=hd","heap-report2_0.jsp", "yc-report-trimmed-heap.jsp?", "heap-report-wc.jsp"),
    trimmedHeap("yc-report-trimmed-heap.jsp?");
    private static final Logger s_logger = LogManager.getLogger(ReportURL.class);

    public static final String FAULT = "fault";
    public static final String FAULT_PARAM = "&fault=t";
    public static final String NO_DATA_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc";
    public static final String NO_DATA_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td";
    public static final String NO_DATA_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd";
    /**
     * Target while heap analysis is still running; get may add isWCReport=true when the request is
     * for a new heap report.
     */
    public static final String HD_ANALYSIS_TRACKER = "yc-hd-analysis-tracker.jsp?dumpType=hd&inProgress=t";
    public static final String NO_LICENSE_PARAM = "&noLicense=true";
    public static final String FAULT_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc&fault=t";
    public static final String FAULT_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td&fault=t";
    public static final String FAULT_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd&fault=t";

    /**
     * Built during class initialization, which runs after every constant above exists, so values()
     * inside initReportLinkList sees all of them.
     */
    private static Map<String,Boolean> reportUrls = initReportLinkList();
  
    public String[] getUrlPrefixes() {
        return this.urlPrefixes;
    }
    public String getUrlPrefix() {
        return this.urlPrefixes[0];
    }
    private String[] urlPrefixes;
    /**
     * Each constant passes at least one string, so index 0, read by getUrlPrefix and get, is
     * always present.
     */
    ReportURL(String ... baseURLs){
        this.urlPrefixes = baseURLs;
    }

    /**
     * Passes no result, so the gc, thread and heap existence checks rely only on files found for
     * this request.
     */
    public String get(HttpServletRequest request) {
        return get(null, request);
    }

    public String get(YCrashResult result, HttpServletRequest request) {
        // Any exception, including one rethrown by doesHDReportExist, is logged and turns into an
        // empty string instead of a link.
        try {
            String uPrefix = null;
            // Only the three dump types depend on license and data; every other constant links
            // straight to its first prefix.
            switch (this) {
                case gc:
                    if (!LCFilter.isGCLicense()) {
                        uPrefix = ReportURL.NO_DATA_GC_REPORT_URL + ReportURL.NO_LICENSE_PARAM;
                    } else {
                        uPrefix = (doesGCReportExist(result, request)? urlPrefixes[0]: ReportURL.NO_DATA_GC_REPORT_URL);
                    }
                    break;
                case threadDump:
                    if (!LCFilter.isFTLicense()) {
                        uPrefix = ReportURL.NO_DATA_FT_REPORT_URL + ReportURL.NO_LICENSE_PARAM;
                    } else {
                        uPrefix = (doesTDReportExist(result, request)? urlPrefixes[0]: ReportURL.NO_DATA_FT_REPORT_URL);
                    }
                    break;
                case heapDump:
                    if (!LCFilter.isHHLicense()) {
                        uPrefix = ReportURL.NO_DATA_HD_REPORT_URL + ReportURL.NO_LICENSE_PARAM;
                    } else if(doesHDReportExist(result, request, Boolean.FALSE) && ReportBuilder.isValidHDResponse(request)) {
                        uPrefix = urlPrefixes[0];
                    } else if (ReportBuilder.doesHDAnalysisInProgressFileExist(request)) {
                        StringBuilder urlPrefixBuilder = new StringBuilder(ReportURL.HD_ANALYSIS_TRACKER);
                        boolean isNewHDReport = ReportBuilder.isNewHDReport(request);
                        if (isNewHDReport) {
                            urlPrefixBuilder.append("&").append("isWCReport").append("=").append("true");
                        }
                        uPrefix = urlPrefixBuilder.toString();
                    } else if (ReportBuilder.doesIndexFilesExists(request, Boolean.FALSE)) {
                        StringBuilder urlPrefixBuilder = new StringBuilder(urlPrefixes[0]);
                        // The first prefix ends with '?', so this gives
                        // yc-load-report-hd?isWCReport=true, and suffixURL then adds '&' before
                        // the report parameters.
                        urlPrefixBuilder.append("isWCReport").append("=").append("true");
                        uPrefix = urlPrefixBuilder.toString();
                    }
                    else if (ReportBuilder.doesHDSubFileExist(request)) {
                        uPrefix = ReportURL.trimmedHeap.getUrlPrefix();
                    } else {
                        // Links the no-data page with errorRedirect=popup when thread dump data
                        // exists, otherwise with errorRedirect=docs.
                        uPrefix = ReportURL.NO_DATA_HD_REPORT_URL+(doesTDReportExist(result, request) ? "&errorRedirect=popup":"&errorRedirect=docs");
                    }
                    break;
                default:
                    uPrefix = urlPrefixes[0];
            }
            return suffixURL(uPrefix, request);
        } catch (Exception e){
            s_logger.error("Failed to build getOverviewURL: "+ExceptionUtil.getDetails(e));
          return "";
        }
    }

    public static boolean doesGCReportExist(YCrashResult result, HttpServletRequest request) {
        // Result data in memory wins; stored files are looked up for the request only when that
        // data is missing.
        if(result != null && result.getGcResult() != null) return Boolean.TRUE;
        return ReportBuilder.doesGCFileExist(request);
    }

    public static boolean doesTDReportExist(YCrashResult result, HttpServletRequest request) {
        if(result != null && result.getThreadResult() != null) return Boolean.TRUE;
        return ReportBuilder.doesTDFileExist(request);
    }

    public static boolean doesHDReportExist(YCrashResult result, HttpServletRequest request, boolean shouldThrowError) {
        try {
            if(result != null && result.getHeapResult() != null) return Boolean.TRUE;
            return ReportBuilder.doesHDFileExist(request, shouldThrowError);
        } catch (Exception e) {
            // Logged and rethrown, so get's catch turns the failure into an empty link.
            s_logger.error("Failed to check HDReportExist - " + ExceptionUtil.getDetails(e));
            throw e;
        }
    }

    public static String suffixURL(String uPrefix, HttpServletRequest request){
        // Adds '&' unless the prefix already ends with '?'. For example, yc-report.jsp? gives
        // yc-report.jsp?ou=..., while yc-report-no-data.jsp?dumpType=gc gives
        // ...dumpType=gc&ou=.... A null or invalid prefix yields an empty string.
        if(StringUtil.isValid(uPrefix)) {
            return new StringBuilder(uPrefix).
              append(uPrefix.endsWith("?") ? "" : "&").
              append(getReportParameters(request)).
              toString();
        } else {
            return "";
        }
    }
    /**
     * Empty strings returned by isActive, ycParam and getReportParameters when there is nothing to
     * add or a failure was logged.
     */
    public static final String NOT_ACTIVE="";
    public static final String ACTIVE="active";
    public static final String NONE="";
    public static final String NO_PARAM="";
    public String isActive(HttpServletRequest request){
        try {
            String url = getFullURL(request);

            // Plain substring match over every prefix. A URL containing dumpType=hd marks heapDump
            // active, and a trimmed heap page marks both heapDump and trimmedHeap active.
            for(String urlPrefix: urlPrefixes) {
                if(url.contains(urlPrefix)){
                    return ACTIVE;
                }
            }
            return NOT_ACTIVE;
        } catch (Exception e){
            s_logger.error("Failed to build isActive: "+ExceptionUtil.getDetails(e));
            return NONE;
        }
    }

    public static String getFullURL(HttpServletRequest request) {
        StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
        String queryString = request.getQueryString();
        // getRequestURL leaves out the query string, so it is rejoined with '?' when present.
        return queryString == null ? requestURL.toString() : requestURL.append('?').append(queryString).toString();
    }

    public static String getRCADownloadPDFURL(HttpServletRequest request) {
        StringBuilder requestURL = new StringBuilder(URLBuilder.urlPrefix(request))
          .append("/"+overview.getUrlPrefix());
        String queryString = request.getQueryString();
        // The query string goes straight after the overview prefix's '?', as in
        // base/yc-report.jsp?ou=a&isPrinterFriendly=true. Without a query string the result ends
        // at '?' and has no printer flag.
        return queryString == null ? requestURL.toString() : requestURL.append(queryString).append("&isPrinterFriendly=true").toString();
    }

    public static String ycParam(HttpServletRequest request){
        try {
            // Adds &y=t only when AppOffering says the request is a ycrash report; a failure is
            // logged and adds nothing.
            return !AppOffering.isYCrashReport(request) ? NO_PARAM : "&y=t";
        } catch (Exception e) {
            s_logger.error("Failed to compute ycParam: "+ExceptionUtil.getDetails(e));
            return NONE;
        }
    }

    public static String getReportParameters(HttpServletRequest request){
        try {
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = new StoreMan(org);
            String dumpType = request.getParameter("dumpType");
            boolean isHeapRequest = "hd".equalsIgnoreCase(dumpType);
            boolean isWCReport = AppOffering.isWorldClassReportRequest(request);
            String path = request.getParameter("path");
            // A path parameter replaces the ou, de, app and ts set entirely. In either form
            // isWCReport=true is added only when isWorldClassReportRequest is true and dumpType is
            // hd, ignoring case.
            if (path != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("path").append("=").append(URLEncoder.encode(path,"UTF-8"));
                if (isWCReport && isHeapRequest) {
                    builder.append("&").append("isWCReport").append("=").append("true");
                }
                return builder.toString();
            }
            StringBuilder builder =new StringBuilder();
            // ou falls back to the store's default OU for the org and app falls back to yc. A
            // missing de or ts passes through String.valueOf and is sent as the text null.
            builder.append("ou").append("=").append(URLEncoder.encode(String.valueOf(request.getParameter("ou")!=null?request.getParameter("ou"):storeMan.defaultOU(org)), "UTF-8")).
                    append("&").append("de").append("=").append(URLEncoder.encode(String.valueOf(request.getParameter("de")), "UTF-8")).
                    append("&").append("app").append("=").append(URLEncoder.encode(request.getParameter("app")!=null?request.getParameter("app"):"yc", "UTF-8")).
                    append("&").append("ts").append("=").append(URLEncoder.encode(String.valueOf(request.getParameter("ts")), "UTF-8"));
            if (isWCReport && isHeapRequest) {
                builder.append("&").append("isWCReport").append("=").append("true");
            }
            return builder.toString();
        } catch (Exception e){
            s_logger.error("Failed to get Report Parameters: "+ExceptionUtil.getDetails(e));
            return NONE;
        }
    }

    private static Map<String, Boolean> initReportLinkList() {
        // reportUrls is still null while its own initializer runs, so this guard returns early
        // only on a later call.
        if(null!=reportUrls) return reportUrls;
        reportUrls = new HashMap<String, Boolean>();
        ReportURL[] reportUrlsArray = ReportURL.values();
        for(ReportURL reportUrl:reportUrlsArray) {
            String[] urls =  reportUrl.getUrlPrefixes();
            for(String url:urls) {
                // Query parts are cut at '?', so yc-load-report-gc? is stored as
                // yc-load-report-gc; fragments without '?', such as dumpType=gc, are stored
                // unchanged.
                int index = url.indexOf("?");
                if(index != -1) {
                    url = url.substring(0, index);
                }
                reportUrls.put(url, Boolean.TRUE);
            }
        }
        return reportUrls;
    }

    public static boolean isReportURL(String path) {
        try {
            // Leading slashes are stripped, so /yc-report.jsp matches the key yc-report.jsp. A
            // query string left on path prevents a match, and a null path is logged and gives
            // false.
            path = path.replaceAll("^/+", "");
            return reportUrls.containsKey(path);
        } catch(Exception e) {
            s_logger.error("Failed to check report url - " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public static String buildAppLogSubMenus(HttpServletRequest request) {
        StringBuilder subMenus = new StringBuilder();
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            // Log files live in a logs subfolder of the RCA storage directory, and each file found
            // below it, at any depth, becomes one list item.
            String storageDir = storeMan.computeStorageDir(request, Workflow.RCA).append("logs").append(storeMan.separator()).toString();
            List<String> logs = new ArrayList<>();
            storeMan.getStorageHandler().listFilesRecursively(storageDir, logs);
            for (String log : logs) {
                String fileName = getAppLogFilename(storeMan, log);
                // The onclick argument carries the trimmed name Base64-encoded, and the visible
                // text is HTML-escaped. On failure, items already appended are still returned.
                subMenus.append("<li>")
                        .append("<a class=\"log-sub-link\" onclick=loadLogs(\"" + CodecUtil.base64Encode(fileName.trim()) + "\");>")
                        .append("<p>")
                        .append(escapeHtml(fileName))
                        .append("</p>")
                        .append("</a>")
                        .append("</li>");
            }
        } catch (Exception e) {
            s_logger.error("Failed to build logs submenus: "+ExceptionUtil.getDetails(e));
        }
        return subMenus.toString();
    }

    public static String getAppLogFilename(StoreMan storeMan, String log) {
        // Takes the text after the last separator and removes every .txt in it; with separator /,
        // /data/logs/app.txt gives app.
        return log.substring(log.lastIndexOf(storeMan.separator())+1, log.length()).replace(".txt", "");
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b.
     */
    private static String escapeHtml(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
