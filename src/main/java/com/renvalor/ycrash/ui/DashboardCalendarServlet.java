/*
 * Serves a month calendar of incidents as JSON. doProcess reads year, month and date, using today
 * when all three are missing or zero. It asks DashboardCalendarBuilder for incidents grouped under
 * day keys, then builds an HTML list of the chosen day's incidents, an HTML table for the month,
 * the total count and app/host statistics arrays. Lookups hit the map only if buildCalendarKey
 * produces the same key format as the builder. day() supplies the weekday of the first of the
 * month, which buildCalendar uses to pad the first row.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.search.SearchStats;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.report.DashboardCalendarHTMLBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;
import com.renvalor.ycrash.storage.StorageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class DashboardCalendarServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(DashboardCalendarServlet.class);

    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
            ServletException {
        doProcess(request, response);
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
            ServletException {
        doProcess(request, response);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        try {
            // A missing parameter counts as 0, and a non-numeric one throws NumberFormatException,
            // which is caught below so nothing is written to the response. Today's date replaces
            // the values only when all three are 0, so giving a month without a year leaves year
            // at 0.
            int year = request.getParameter("year") != null ? Integer.parseInt(request.getParameter("year")) : 0;
            int month = request.getParameter("month") != null ? Integer.parseInt(request.getParameter("month")) : 0;
            int day = request.getParameter("date") != null ? Integer.parseInt(request.getParameter("date")) : 0;

            if (year == 0 && month == 0 && day == 0) {
                Date currentdate = new Date();
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(currentdate);
                year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so 1 is added to match the 1–12 months used for
                // keys and the days table.
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            String ou = request.getParameter("ou");
            YearMonth ym = new YearMonth(year, month);
            Map<String, List<Incident>> map = DashboardCalendarBuilder.process(ou, ym);
            // Flattens every day's list into one list for the total count and statistics;
            // getAllIncidents returns null if that fails.
            List<Incident> allIncidents = getAllIncidents(map);
            // Key of the selected day, zero-padded so that month 3 and day 7 become
            // "<year>-03-07".
            String key = buildCalendarKey(year, month, day);

            List<Incident> incidents = map.get(key);
            StringBuilder sb = new StringBuilder();
            StorageUtil.getStorageMan();
            // A day with no entry, or with an empty list, gets a single "No Incidents" item.
            if (incidents != null && !incidents.isEmpty()) {
                Iterator<Incident> iterator = incidents.iterator();
                while (iterator.hasNext()) {
                    Incident incident = iterator.next();
                    sb.append(
                            "<li class=\"d-flex align-items-center u-shadow-v19 g-bg-white-opacity-0_1 g-px-5 g-py-15 mb-1\">")
                            .append(buildAnchorTag(incident, "g-color-white")).append("</li>");
                }
            } else {
                sb.append(
                        "<li class=\"g-color-white d-flex align-items-center u-shadow-v19 g-bg-white-opacity-0_1 g-px-35 g-py-15\">No Incidents</li>");
            }

            String calendar = buildCalendar(month, year, map);
            JSONObject result = new JSONObject();
            result.put("calendar", calendar);
            result.put("events", sb.toString());
            result.put("day", day);
            result.put("year", year);
            result.put("totalIncidents", allIncidents.size());
            SearchStats stats = DashboardRecentBuilder.buildSearchStatistics(allIncidents);
            // The appJSArray and hostJSArray keys are added only when their statistics are
            // non-empty, so clients must handle them being absent.
            if (!stats.getAppCountStats().isEmpty()) {
                result.put("appJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(stats.getAppCountStats(), Boolean.TRUE));
            }
            if (!stats.getHostCountStats().isEmpty()) {
                result.put("hostJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(stats.getHostCountStats(), Boolean.FALSE));
            }
            // The JSON is written only after every step succeeds; on an exception the response
            // body stays empty.
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        } catch (final Exception e) {
            s_logger.error("Failed to build calendar: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Concatenates the map's lists in key-iteration order. If any step throws, for example on a
     * null list value, it logs the error and returns null.
     */
    private static List<Incident> getAllIncidents(Map<String, List<Incident>> map) {
        try {
            Iterator<String> iterator = map.keySet().iterator();
            List<Incident> allIncidents = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                allIncidents.addAll(map.get(key));
            }
            return allIncidents;
        } catch (Exception e) {
            s_logger.error("Failed to getAllIncidents: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * When DashboardCalendarHTMLBuilder.computeReportName returns null, it returns the plain text
     * "n/a" with no link. Otherwise the link opens the incident URL in a new tab, with textColor
     * placed in the class attribute.
     */
    protected static StringBuilder buildAnchorTag(Incident incident, String textColor) {
        StringBuilder reportName = DashboardCalendarHTMLBuilder.computeReportName(incident);
        if (reportName != null) {
            return new StringBuilder().append("<a class='"+textColor+"' href='").append(incident.getIncidentURL()).append("' target='_blank'><u>").
                    append(reportName).append("</u>").append("</a>");
        }
        return new StringBuilder("n/a");
    }

    /**
     * Builds one line per incident for a calendar cell's hover box, adding a red warning icon when
     * isAppError is true.
     */
    protected static String buildTooltipContent(List<Incident> incidents) {
        StringBuilder tooltipContent = new StringBuilder("<div class =\"text-left g-pr-30\">");
        for (Incident incident : incidents) {
            String errorIcon = isAppError(incident) ? "  <i class=\"fa fa-exclamation-triangle g-color-red\" aria-hidden=\"true\"></i>" : "";
            tooltipContent.append(buildAnchorTag(incident, "g-color-black g-pl-10") + errorIcon + "<br/>");
        }
        tooltipContent.append("</div>");
        return tooltipContent.toString();
    }

    /**
     * Gives false for a null incident, for null notes, or when reading the flag throws, so tooltip
     * rendering never fails on this check.
     */
    protected static boolean isAppError(Incident incident) {
        try {
            if (incident == null || incident.getNotes() == null) {
                return Boolean.FALSE;
            }
            return  incident.getNotes().isAppError();
        } catch (Exception e) {
            s_logger.error("Failed to compute isAppError: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;

    }

    /**
     * Zero-pads month and day to two digits; the year is not padded. For example, 12 and 5 become
     * "12" and "05".
     */
    public static String buildCalendarKey(int year, int month, int day) {
        String monthString = month < 10 ? new StringBuilder("0").append(month).toString() : String.valueOf(month);
        String dayString = day < 10 ? new StringBuilder("0").append(day).toString() : String.valueOf(day);
        return year + "-" + monthString + "-"
                + dayString;
    }

    /**
     * The days table is indexed by month from 1 to 12, with slot 0 unused, so month must be in
     * that range. February becomes 29 in leap years. d is the weekday of the 1st, with 0 for
     * Sunday, and the loop below emits d empty cells before day 1.
     */
    public static String buildCalendar(int month, int year, Map<String, List<Incident>> map) {
        StringBuilder sb = new StringBuilder();
        int[] days = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if (month == 2 && isLeapYear(year)) {
            days[month] = 29;
        }
        int d = day(month, 1, year);

        sb.append("<tr style=\"height: 80px;\">");
        for (int i = 0; i < d; i++) {
            sb.append("<td> </td>");
        }
        for (int i = 1; i <= days[month]; i++) {
            int linkSize = 0;
            String key = buildCalendarKey(year, month, i);
            List<Incident> incidents = map.get(key);
            if (incidents != null) {
                linkSize = incidents.size();
            }

            StringBuilder countContent = new StringBuilder();
            if (linkSize > 0) {
                countContent.append("<span class=\"u-label g-bg-orange g-rounded-3 \">").append(linkSize).
                        append(linkSize > 1 ? " incidents" : " incident")
                        .append("<blockquote class=\"tooltiptext u-blockquote-v1 g-color-main rounded g-pl-30 g-pr-30 g-py-25 g-mb-30\">" + buildTooltipContent(incidents) + "</blockquote>");
            }
            // Clicking a cell calls the client-side buildCalendar with that year, month and day,
            // which can request this servlet again for the chosen date.
            sb.append("<td class=\"incidenttooltip\" onclick=\"buildCalendar(" + year + "," + month + "," + i + ");\">")
                    .append("<p>" + i + "</p>")
                    .append(countContent)
                    .append("</span></td>");
            // A row ends when the cell count i + d reaches a multiple of 7. For example, with d =
            // 3 the first row ends after day 4. The last day closes the row without opening a new
            // one.
            if (((i + d) % 7 == 0) || (i == days[month])) {
                if (i == days[month]) {
                    sb.append("</tr>");
                } else {
                    sb.append("</tr> \n <tr style=\"height: 80px;\">");
                }
            }

        }
        return sb.toString();
    }

    /**
     * Gregorian weekday formula returning 0 for Sunday through 6 for Saturday. For January and
     * February, (14 - month) / 12 is 1, so y becomes year - 1 and m becomes 11 or 12, treating
     * them as the last months of the prior year. This puts any leap day at the end of that shifted
     * year. From March on, that term is 0, so y = year and m = month - 2.
     */
    public static int day(int month, int day, int year) {
        int y = year - (14 - month) / 12;
        int x = y + y / 4 - y / 100 + y / 400;
        int m = month + 12 * ((14 - month) / 12) - 2;
        int d = (day + x + (31 * m) / 12) % 7;
        return d;
    }

    /**
     * Gregorian rule: divisible by 4 but not by 100, or divisible by 400. So 1900 is not a leap
     * year and 2000 is.
     */
    public static boolean isLeapYear(int year) {
        if (year % 4 == 0 && year % 100 != 0) {
            return true;
        }
        if (year % 400 == 0) {
            return true;
        }
        return false;
    }

}
