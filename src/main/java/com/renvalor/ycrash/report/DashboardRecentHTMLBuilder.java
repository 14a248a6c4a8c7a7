/*
 * Renders the recent-incidents dashboard as HTML list items and formats the values those items and
 * the stats charts need. buildRecentIncidentPanels walks the incident list and appends the markup
 * from buildIncident for each one. buildIncident combines the time from buildAbsoluteTime, a date
 * through getMonthName, escaped text fields, report links and tag markup from TagServlet.
 * buildStatsJSArray flattens count maps into comma-separated name,count strings, optionally sorted
 * by sortByDesc and capped at five named entries plus an "Others" total. The HTML and time
 * builders log exceptions and return empty or partial output instead of throwing.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.ui.TagServlet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardRecentHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(DashboardRecentHTMLBuilder.class);

    /**
     * Only the app name, `de` and host name pass through escapeHtml; the time, date parts and
     * incident URL are inserted as they are. The chain is returned only if every step succeeds, so
     * a failure such as a bad month value drops the whole item rather than emitting half of it.
     * Null notes pass "" to TagServlet.buildHTMLTags.
     */
    public static StringBuilder buildIncident(Incident incident) {
        try {
            return new StringBuilder()
                    .append("<li class='u-block-hover u-shadow-v37--hover g-bg-gray-light-v5 g-bg-white--hover rounded g-px-50 g-py-30 mb-4'>")
                    .append("<div class='row align-items-lg-center'>")
                    .append("\t<div class='col-md-3 col-lg-2 g-mb-30 g-mb-0--lg'>")
                    .append("\t\t<div class='d-flex align-items-center mb-3'>")
                    .append("\t\t\t<span class='g-color-primary g-font-size-20 g-line-height-1 mr-3'>")
                    .append(buildAbsoluteTime(incident.www.ts)).append("\t  \t\t</span>")
                    .append("\t\t</div>")
                    .append("\t\t<span class='d-block g-color-gray-dark-v4'>")
                    .append(incident.www.dd + " " + getMonthName(incident.www.mm) + " " + incident.www.yy)
                    .append("\t\t</span>")
                    .append("\t</div>")
                    .append("   <div class='col-md-9 col-lg-8 g-mb-30 g-mb-0--lg'>")
                    .append("\t\t<h3 class='h5 g-color-black g-font-weight-500 mb-1'>")
                    .append(escapeHtml(incident.appName()) + " @ " + escapeHtml(incident.www.de)).append("\t\t</h3>")
                    .append("\t\t<a class='d-inline-block u-link-v5 g-color-gray-dark-v4 g-color-primary--hover g-mb-10' href='"
                            + incident.getIncidentURL() + "' target='_blank'>")
                    .append("\t  \t\t<i class='fa fa-folder-open align-middle g-color-primary mr-2 u-line-icon-pro'></i>"
                            + escapeHtml(incident.hostName()))
                    .append("\t\t</a>")
                    .append(TagServlet.buildHTMLTags(incident.getNotes() != null ? incident.getNotes().getTags() : "", false))
                    .append("\t</div>")
                    .append("   <div class='col-lg-2'>")
                    .append("\t\t<a class='btn btn-block g-brd-2 g-bg-black--hover g-brd-black--hover g-brd-primary g-color-white g-color-white--hover g-bg-primary g-py-10' href='")
                    .append(incident.getIncidentURL()).append("\t\t' target='_blank'>See Report</a>")
                    .append("\t</div>")
                    .append("</div>")
                    .append("</li>");
        } catch (Exception e) {
            // An empty builder lets the caller's append add nothing for this incident.
            s_logger.error("Failed to build Recent Incident: " + ExceptionUtil.getDetails(e));
            return new StringBuilder();
        }
    }

    public static String buildRecentIncidentPanels(List<Incident> incidents) {
        StringBuilder sb = new StringBuilder();
        // An empty list yields one placeholder item. A null list throws NullPointerException here,
        // outside the try, so it reaches the caller.
        if (incidents.isEmpty()) {
        	sb.append("<li class=\"u-block-hover u-shadow-v37--hover g-bg-gray-light-v5 g-bg-white--hover rounded g-px-50 g-py-30 mb-4\">"
            		+ "<div class=\"col-md-9 col-lg-8 g-mb-30 g-mb-0--lg\">" 
        			+ " <h3 class=\"h5 g-color-black g-font-weight-500 mb-1\"> No recent incidents </h3></div></li>");
        }
        // buildIncident catches its own errors, so this catch mostly guards the iteration. Items
        // built before a failure are still returned.
        try {
            Iterator<Incident> incidentsItr = incidents.iterator();
            while (incidentsItr.hasNext()) {
                Incident incident = incidentsItr.next();
                sb.append(buildIncident(incident));
            }
        } catch (Exception e) {
            s_logger.error("Failed to build incidents: " + ExceptionUtil.getDetails(e));
        }
        return sb.toString();
    }
      
    /**
     * Reads the hour and minute as the first two '-'-separated fields. For example, "00-07" gives
     * hour 0, which is "am" and maps to 12, so the result is "12:07am"; "13-45" gives "01:45pm". A
     * null input, a non-numeric hour or a missing minute field throws, and the method returns "".
     */
    public static String buildAbsoluteTime(String TimeStamp) {
        try {
            StringBuilder absoluteTime = new StringBuilder();
            String[] time = TimeStamp.split("-");
            int hours = Integer.valueOf(time[0]);
            String ampm = hours < 12 ? "am" : "pm";

            // 0 and 12 both become 12; any other hour becomes its remainder modulo 12.
            hours = hours % 12 == 0 ? 12 : hours % 12;
            String hoursString = hours < 10 ? "0" + hours : String.valueOf(hours);

            // Minutes are copied unpadded. The empty append adds nothing, so am/pm follows the
            // minutes directly.
            absoluteTime.append(hoursString).append(":").append(time[1]).append("").append(ampm);
            return absoluteTime.toString();
        } catch (Exception e) {
            s_logger.error("Failed to buildAbsoluteTime: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Replaces the five HTML-special characters with entities. A null value becomes the text
     * "null" through String.valueOf.
     */
    private static String escapeHtml(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Months are 1-based: index 0 is an empty placeholder, so "3" or "03" gives "Mar" and "0"
     * gives "". Values outside 0–12 throw ArrayIndexOutOfBoundsException, and non-numbers throw
     * NumberFormatException.
     */
    public static String getMonthName(String month) {
        String months[] = {"", "Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        return months[Integer.valueOf(month)];
    }

    /**
     * Emits "key,value," pairs; for example {a=9, b=4} with isStat false gives "a,9,b,4,". With
     * isStat true and counts 10,8,6,5,4,3,2, the top five are listed and then "Others,5" (3+2)
     * with no trailing comma. With five or fewer entries, the string ends with a comma. A null
     * isStat throws on unboxing.
     */
    public static String buildStatsJSArray(Map<String, Integer> countStats, Boolean isStat) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        int otherstatCount = 0;
        if (isStat) {
            countStats = sortByDesc(countStats);
            for (Map.Entry<String, Integer> stats : countStats.entrySet()) {
                count++;
                // From the sixth entry on, values only add to the Others total.
                if (count > 5) {
                    otherstatCount += stats.getValue();
                    continue;
                }
                sb.append(stats.getKey()+","+stats.getValue()+",");
            }
            if (otherstatCount > 0)
                sb.append("Others,"+otherstatCount);
        } else {
            for (Map.Entry<String, Integer> stats : countStats.entrySet()) {
                sb.append(stats.getKey()+","+stats.getValue()+",");
            }
        }
        return sb.toString();
    }

    /**
     * @param countStats
     *        Takes a HashMap, sorts it with natural ordering on the values,
     *        reverses that ordering.
     */
    public static LinkedHashMap<String, Integer> sortByDesc (Map<String, Integer> countStats) {
        // A LinkedHashMap keeps insertion order, so the descending order from the stream survives
        // in the returned map.
        LinkedHashMap<String, Integer> reverseSortedMap = new LinkedHashMap<>();
        countStats.entrySet()
            .stream()
            .sorted(Map.Entry.<String, Integer> comparingByValue(Comparator.<Integer> reverseOrder()))
            .forEachOrdered(x -> reverseSortedMap.put(x.getKey(), x.getValue()));
        return reverseSortedMap;

    }
}
