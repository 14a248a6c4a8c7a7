/*
 * Turns a list of GC events for one kind of timing anomaly into a warning or danger icon and an
 * HTML message, with subclasses supplying the message text and the business opportunity. process
 * stores its output in two fields, which callers read through fireDrillIcon and
 * toTimeAnalysisContent afterwards or overwrite with the setters. The icon is danger only when
 * there are at least 4 events and throughput severity is DANGER, so 3 events always give a
 * warning. In web mode a table of per-event user, sys and real times follows the message.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.util.ExportDataFormatter;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseTimeHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(BaseTimeHTMLBuilder.class);

    public final static int MAX_ROWS = 20;

    private String fireDrillIcon; // null when no GC problem
    private String timeAnalysisContent;

    public abstract String getTextPrefix();
    public abstract String getTextSuffix();
    public abstract BusinessOppurtunity getBusinessOppurtunity();

    /**
     * A null or empty list returns at once and leaves both fields as they were. Any exception
     * inside is logged, and the fields are left as set up to the failing step.
     */
    public void process(List<GCEvent> events, ThroughputHTMLBuilder throughputHTMLBuilder, String id, HttpServletRequest request, boolean isWebApp) {
        try {
            if (events == null || events.size() == 0)
                return;

            StringBuilder table = new StringBuilder();

            if ( isWebApp ) {
                table.append("<span id=\"" + id + "\"><table id='customers' style='margin-bottom: 0px;' class='table table-bordered here table-striped'>");
                table.append("<tr>" +
                        "<th><b>Timestamp</b></th>" +
                        "<th><b>User Time (secs)</b></th>" +
                        "<th><b>Sys Time (secs)</b></th>" +
                        "<th><b>Real Time (secs)</b></th>" +
                        "</tr>");
                String dateString;
                for (GCEvent gcEvent : events) {
                    GCTime gcTime = gcEvent.getGcTime();

                    // Events without timing data get no row but still count in the message, so 5
                    // events with one null GcTime show 4 rows under "5 GC event(s)".
                    if (gcTime == null)
                        continue;

                    dateString = "";
                    // A date that fails to format leaves an empty cell instead of dropping the row
                    // or the whole table.
                    try {
                        dateString = WebJSONBuilder.buildDateString(new ExportDataFormatter(), gcEvent.getWhen(), gcEvent.isWhenAbsolute());
                    } catch (Exception ignored) {
                    }
                    table.append("<tr class=\"item\">")
                            .append("<td>" + dateString + "</td>")
                            .append("<td>" + DataFormatter.decimalFormat(gcTime.getUserTime(), 3) + "</td>")
                            .append("<td>" + DataFormatter.decimalFormat(gcTime.getSysTime(), 3) + "</td>")
                            .append("<td>" + DataFormatter.decimalFormat(gcTime.getRealTime(), 3) + "</td>")
                            .append("</tr>");
                }
                table.append("</table></span>");

            }

            // Escalate to danger only when there are several such events and throughput is already in danger
            if (events.size() > 3 && throughputHTMLBuilder.getSeverity() == Severity.DANGER)
                fireDrillIcon = HTMLGCReporter.danger();
            else
                fireDrillIcon = HTMLGCReporter.warning();

            // Each "<A>" in the suffix is replaced with the request's widget by a regex
            // replacement, so a '$' or '\' in the widget markup is read as a group reference or
            // escape. When isWebApp is false the appended table is empty and the message ends
            // after the suffix.
            timeAnalysisContent =
                    new StringBuilder(getTextPrefix() +
                            events.size() +
                            getTextSuffix().replaceAll("<A>", getBusinessOppurtunity().widget(request)))
                            .append(table).toString();
            // Logged at error level once for each process call that finds at least one event.
            s_logger.error(getBusinessOppurtunity().logMessage());
        } catch (Exception ex) {
            s_logger.error("Failed to compute TimeAnalysis: " + ExceptionUtil.getDetails(ex));
        }
    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public void setFireDrillIcon(String fireDrillIcon) {
        this.fireDrillIcon = fireDrillIcon;
    }

    public String toTimeAnalysisContent() {
        return timeAnalysisContent;
    }

    public void setTimeAnalysisContent(String timeAnalysisContent) {
        this.timeAnalysisContent = timeAnalysisContent;
    }
}
