/*
 * Renders a GC time-analysis section as HTML. Subclasses supply the lead-in text and the business
 * widget. process turns a list of GC events into a table of user, sys and real seconds, picks a
 * danger or warning icon and stores the assembled HTML. Callers run process first and then read
 * fireDrillIcon() and toTimeAnalysisContent(), which stay null until a non-empty process call
 * completes or a setter is used. Any failure inside process is logged, not propagated.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.util.ExportDataFormatter;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseTimeHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(BaseTimeHTMLBuilder.class);
    public static final int MAX_ROWS = 20;
    private String fireDrillIcon;
    private String timeAnalysisContent;

    public void process(List<GCEvent> events, ThroughputHTMLBuilder throughputHTMLBuilder) {
        try {
            // Null or empty input returns without touching the stored icon or content.
            if (events == null || events.size() == 0) return;

            StringBuilder table = new StringBuilder("<span id=\"appWaitng\"><table id='customers' style='margin-bottom: 0px;' class='table table-bordered here table-striped'>" +
                    "<tr>" +
                    "<th><b>Timestamp</b></th>" +
                    "<th><b>User Time (secs)</b></th>" +
                    "<th><b>Sys Time (secs)</b></th>" +
                    "<th><b>Real Time (secs)</b></th>" +
                    "</tr>");
            for(GCEvent gcEvent : events) {
                GCTime gcTime = gcEvent.getGcTime();
                // Events without timing data get no table row, but they are still counted in
                // events.size(), which is used for the text below.
                if (gcTime == null) continue;
                String dateString = "";
                try {
                    // A date that cannot be formatted leaves an empty Timestamp cell instead of
                    // aborting the whole table.
                    dateString = WebJSONBuilder.buildDateString(new ExportDataFormatter(),
                            gcEvent.getWhen(), gcEvent.isWhenAbsolute());
                }catch (Exception e) {
                    //NEGLECT
                }
                table.append("<tr class=\"item\">")
                        .append("<td>" + dateString + "</td>")
                        .append("<td>" + DataFormatter.decimalFormat(gcTime.getUserTime(), 3) + "</td>")
                        .append("<td>" + DataFormatter.decimalFormat(gcTime.getSysTime(), 3) + "</td>")
                        .append("<td>" + DataFormatter.decimalFormat(gcTime.getRealTime(), 3) + "</td>")
                        .append("</tr>");
            }
            table.append("</table></span>");

            // Danger needs both more than three events and a DANGER throughput severity. Four
            // events with DANGER gives danger, while three events, or another severity, gives
            // warning. A null throughputHTMLBuilder throws here and is caught below, before either
            // field changes.
            if (events.size() > 3 && throughputHTMLBuilder.getSeverity() == Severity.DANGER) {
                this.fireDrillIcon = HTMLGCReporter.danger();
            } else {
                this.fireDrillIcon = HTMLGCReporter.warning();
            }

            // The count sits between the subclass prefix and suffix. A prefix ending in an open
            // bold tag and a suffix that closes it produce, for example, 'In <b>5 GC
            // event(s)</b>'.
            this.timeAnalysisContent = new StringBuilder(getTextPrefix() + events.size() + getTextSuffix())
                    .append(table)
                    .append(HTMLGCReporter.newLine())
                    .append(HTMLGCReporter.newLine())
                    .append(getBusinessOppurtunity().widget())
                    .toString();
            // The opportunity's log message is written at error level each time content is
            // produced.
            s_logger.error(getBusinessOppurtunity().logMessage());
        } catch (Exception e) {
            s_logger.error("Failed to compute TimeAnalysis: " + ExceptionUtil.getDetails(e));
        }
    }

    public abstract String getTextPrefix();
    public abstract String getTextSuffix();
    public abstract BusinessOppurtunity getBusinessOppurtunity();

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
