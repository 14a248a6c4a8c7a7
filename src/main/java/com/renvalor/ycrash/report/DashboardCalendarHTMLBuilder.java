/*
 * Builds short display labels for incidents on the calendar dashboard: a 12-hour clock time, then
 * the app name and a device name, each added only when StringUtil reports it valid.
 * computeReportName takes the time from DashboardRecentHTMLBuilder.buildAbsoluteTime and the
 * device from computeDeviceName. computeDeviceName prefers the metadata host name and falls back
 * to the `de` field of the incident's WhereWhenWho, shortening either to DEVICE_LEN characters.
 * Failures are logged and produce null.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.ui.DashboardCalendarServlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardCalendarHTMLBuilder {
    /**
     * The logger is obtained for DashboardCalendarServlet, so these messages appear under that
     * servlet's logger name.
     */
    private static final Logger s_logger = LogManager.getLogger(DashboardCalendarServlet.class);
    /**
     * Longest device name returned, counting the two-dot marker added when a name is shortened.
     */
    public static final int DEVICE_LEN = 25;
    
    /**
     * Example: a timestamp starting "14-05", app "shop" and host "web1" give "02:05pm: shop web1".
     * If the time cannot be parsed, buildAbsoluteTime returns "" and the label starts with ":".
     */
    public static StringBuilder computeReportName(Incident incident) {
        try {
            WhereWhenWho www = incident.getwww();
            String hoursString = DashboardRecentHTMLBuilder.buildAbsoluteTime(www.ts);
            String deviceName = computeDeviceName(incident);
            String appName = incident.appName();

            StringBuilder reportName = new StringBuilder(hoursString).append(":");
            if (StringUtil.isValid(appName)) {
                reportName.append(" ").append(appName);
            }
            if (StringUtil.isValid(deviceName)) {
                reportName.append(" ").append(deviceName);
            }
            return reportName;
        } catch (Exception e) {
            s_logger.error("Failed to computeReportName: " + incident.getIncidentURL() + ", Exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static String computeDeviceName(Incident incident) {
        try {
            if (incident == null) {
                return null;
            }
            if (incident.getMetaData() != null && StringUtil.isValid(incident.getMetaData().getHostName())) {
                String hostName = incident.getMetaData().getHostName();
                // A 30-character host name keeps its first 23 characters, followed by "..", for 25
                // in total.
                if (hostName.length() > DEVICE_LEN) {
                    return hostName.substring(0, DEVICE_LEN - 2) + "..";
                }
                return hostName;
            }
            if (StringUtil.isValid(incident.getwww().de)) {
                String ipAddress = incident.getwww().de;
                if (ipAddress.length() > DEVICE_LEN) {
                    // Unlike the host name, this keeps the end: the last 23 characters, prefixed
                    // by "..", again 25 in total.
                    ipAddress = ".." + ipAddress.substring(ipAddress.length() - DEVICE_LEN + 2, ipAddress.length());
                }
                return ipAddress;
            }
        } catch (Exception e) {
            s_logger.error("Failed to computeDeviceName: " + incident.getIncidentURL() + ", Exception: " + ExceptionUtil.getDetails(e));
        }
        // Reached when neither the host name nor `de` is valid, or after a logged exception.
        return null;
    }
}
