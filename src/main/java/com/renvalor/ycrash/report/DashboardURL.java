/*
 * Each constant lists JSP page fragments for one dashboard tab. isActive returns the CSS class for
 * that tab by testing whether the current full URL, from ReportURL.getFullURL, contains any of
 * those fragments. The NO_PAGE marker matches any URL without "jsp", so calendar is also chosen
 * for requests without a page name.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum DashboardURL {
    incidents ("yc-dashboard-recent.jsp"),
    calendar ("yc-dashboard-calendar.jsp", "index.jsp", "NO_PAGE"),
    cooltools ("yc-dashboard-tools.jsp"),
    comparereport ("yc-dashboard-compare.jsp","yc-dashboard-compare-report.jsp"),
    notification ("yc-dashboard-notification.jsp");

    public static final String NO_PAGE = "NO_PAGE";

    private static final Logger s_logger = LogManager.getLogger(DashboardURL.class);
    private String[] urlPrefixes;

    public static final String NOT_ACTIVE = "active text-white";
    /**
     * isActive returns ACTIVE ("dactive") on a match and NOT_ACTIVE ("active text-white")
     * otherwise.
     */
    public static final String ACTIVE = "dactive";
    public static final String NONE = "";

    private DashboardURL(String... urlPrefix) {
        this.urlPrefixes = urlPrefix;
    }

    public String[] getUrlPrefixes() {
        return urlPrefixes;
    }

    public String isActive(HttpServletRequest request) {
        try {
            String url = ReportURL.getFullURL(request);
            for(String urlPrefix: urlPrefixes) {
                // The marker check runs before the contains test because a real URL would not
                // contain the literal marker text.
                if (urlPrefix.equals(NO_PAGE) && !url.contains("jsp")) {
                    return ACTIVE;
                }
                if (url.contains(urlPrefix)) {
                    return ACTIVE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build isActive: " + ExceptionUtil.getDetails(e));
        }
        return NOT_ACTIVE;
    }
}
