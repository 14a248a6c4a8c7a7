/*
 * Each constant names a report page: urlPrefixes[0] is the link target, and every entry is a
 * fragment that isActive looks for in the current URL. get picks the prefix, switching gc, thread
 * dump and heap dump to no-data or in-progress pages when neither a result nor a data file exists.
 * suffixURL then appends query parameters copied from the current request by getReportParameters.
 * getFullURL rebuilds the request URL with its query string and is also used by DashboardURL.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ReportURL {
	// --- gc ---
	overview	("yc-report.jsp?"), 
	/**
	 * The first entry is the loader link; the remaining entries are only matched by isActive.
	 */
	gc			("yc-load-report-gc?", "diamondgc-report.jsp", "dumpType=gc"),

	// --- fastthread ---
	threadDump ("yc-load-report-ft?","ft-thread-report-multi.jsp","ft-thread-report.jsp", "dumpType=td"),

	// --- top ---
	top			("yc-report-top.jsp?"), 

	// -- df ---
	disk		("yc-report-df.jsp?"), 
	
    // --- netStat ---
    netStat        ("yc-report-netStat.jsp?"),

	// -- vmstat--
    vmStat      ("yc-report-vmstat.jsp?"), 

	// -- hd ---
	heapDump    ("yc-load-report-hd?", "dumpType=hd", "heap-report2_0.jsp");

	public static final String FAULT = "fault";
	public static final String FAULT_PARAM = "&fault=t";
	public static final String NO_DATA_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc";
	public static final String NO_DATA_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td";
	public static final String NO_DATA_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd";
	public static final String HD_ANALYSIS_TRACKER	 = "yc-hd-analysis-tracker.jsp?dumpType=hd&inProgress=t";
	public static final String FAULT_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc&fault=t";
	public static final String FAULT_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td&fault=t";
	public static final String FAULT_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd&fault=t";
	
	private static final Logger s_logger = LogManager.getLogger(ReportURL.class);
	private String[] urlPrefixes;

	/**
	 * isActive returns ACTIVE (empty) on a match and NOT_ACTIVE ("active") otherwise.
	 */
	public static final String NOT_ACTIVE = "active";
    public static final String ACTIVE = "";
    public static final String NONE = "";
    
	private ReportURL(String... urlPrefix) {
		this.urlPrefixes = urlPrefix;
	}

	public String[] getUrlPrefixes() {
		return urlPrefixes;
	}

	public String getUrlPrefix() {
		return urlPrefixes[0];
	}
	
	/**
	 * Used as the separator when a prefix already ends in '?', so no '&' follows it directly.
	 */
	public static final String NO_PARAM = "";

	/**
	 * With no result, the existence checks rely only on the ReportBuilder file checks.
	 */
	public String get(HttpServletRequest request) {
		return get(null, request);
	}
	
	/**
	 * Example: gc with no GC result and no GC file gives
	 * "yc-report-no-data.jsp?dumpType=gc&ou=...". For heapDump, the in-progress tracker is chosen
	 * only when neither a heap result nor a heap file exists. Any exception yields NONE.
	 */
	public String get(YCrashResult result, HttpServletRequest request) {
		try {
			String uPrefix = null;
			switch(this) {
				case gc: {
					uPrefix = doesGCReportExist(result, request)? urlPrefixes[0]: NO_DATA_GC_REPORT_URL;
					break;
				}
				case threadDump: {
					uPrefix = doesTDReportExist(result, request)? urlPrefixes[0]: NO_DATA_FT_REPORT_URL;
					break;
				}
				case heapDump: {
					if(doesHDReportExist(result, request)) {
						uPrefix = urlPrefixes[0];
					} else if(ReportBuilder.doesHDAnalysisInProgressFileExist(request)){
						uPrefix = HD_ANALYSIS_TRACKER;
					} else {
						uPrefix = NO_DATA_HD_REPORT_URL;
					}
					break;
				}
				default: {
					uPrefix = urlPrefixes[0];
					break;
				}
			}
			return suffixURL(uPrefix, request);
		} catch (Exception e) {
			s_logger.error("Failed to build getOverviewURL: " + ExceptionUtil.getDetails(e));
		}
		return NONE;
	}

	/**
	 * An in-memory result short-circuits the file check; the two checks after this one follow the
	 * same rule.
	 */
	public static boolean doesGCReportExist(YCrashResult result, HttpServletRequest request) {
		if(result != null && result.getGcResult() != null) {
			return Boolean.TRUE;
		}
		return ReportBuilder.doesGCFileExist(request);		
	}

	public static boolean doesTDReportExist(YCrashResult result, HttpServletRequest request) {
		if(result != null && result.getThreadResult() != null) {
			return Boolean.TRUE;
		}
		return ReportBuilder.doesTDFileExist(request);		
	}

	public static boolean doesHDReportExist(YCrashResult result, HttpServletRequest request) {
		if(result != null && result.getHeapResult() != null) {
			return Boolean.TRUE;
		}
		return ReportBuilder.doesHDFileExist(request);		
	}

	/**
	 * A prefix ending in '?' is followed directly by the parameters, and any other prefix gets '&'
	 * first. An invalid prefix gives NONE. If the parameter lookup fails, the URL ends with its
	 * separator.
	 */
	public static String suffixURL(String uPrefix, HttpServletRequest request) {
		if(StringUtil.isValid(uPrefix)) {
			return new StringBuilder(uPrefix)
					.append(uPrefix.endsWith("?") ? NO_PARAM : "&")
					.append(getReportParameters(request))
					.toString();
		}
		return NONE;
	}
	
    public String isActive(HttpServletRequest request) {
        try {
            String url = getFullURL(request);
            for(String urlPrefix: urlPrefixes) {
                if (url.contains(urlPrefix)) {
                    return ACTIVE;
                }
             }
         } catch (Exception e) {
            s_logger.error("Failed to build isActive: " + ExceptionUtil.getDetails(e));
         }
        return NOT_ACTIVE;
    }
    
    /**
     * getRequestURL leaves out the query string, so it is reattached after '?' when present.
     */
    public static String getFullURL(HttpServletRequest request) {
        StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
        String queryString = request.getQueryString();

        if (queryString == null) {
            return requestURL.toString();
        } else {
            return requestURL.append('?').append(queryString).toString();
        }
    }

	public static String ycParam(HttpServletRequest request) {
		try {
			// Appends the y flag only for yCrash report requests, as decided by AppOffering;
			// errors fall back to no flag.
			return AppOffering.isYCrashReport(request)? "&y=t": NONE;
		} catch (Exception e) {
			s_logger.error("Failed to compute ycParam: " + ExceptionUtil.getDetails(e));
		}
		return NONE;
	}
	
	/**
	 * A "path" parameter wins: only "path=<encoded>" is returned and ou, de, app and ts are
	 * dropped. Otherwise all four are UTF-8 URL-encoded, a missing app defaults to "yc", and other
	 * missing values become the text "null". Example: ou "a b" and de "h1" give
	 * "ou=a+b&de=h1&app=yc&ts=null".
	 */
	public static String getReportParameters(HttpServletRequest request) {
		try {
			String path = request.getParameter("path");
			if(path != null) {
				return new StringBuilder()
				.append("path").append("=").append(URLEncoder.encode(path, "UTF-8"))
				.toString();
			}
			return new StringBuilder()
				.append("ou").append("=").append(encodeParam(request.getParameter("ou"))).append("&")
				.append("de").append("=").append(encodeParam(request.getParameter("de"))).append("&")
				.append("app").append("=").append(encodeParam(request.getParameter("app") != null ? request.getParameter("app") : "yc")).append("&")
				.append("ts").append("=").append(encodeParam(request.getParameter("ts")))
				.toString();
		} catch (Exception e) {
			s_logger.error("Failed to get Report Parameters: " + ExceptionUtil.getDetails(e));
		}
		return NONE;
	}

	/**
	 * String.valueOf turns null into the text "null" before encoding.
	 */
	private static String encodeParam(String value) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

}
