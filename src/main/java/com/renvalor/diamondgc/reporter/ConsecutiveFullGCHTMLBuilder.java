/*
 * Decides whether to show the consecutive Full GC finding and holds the resulting icon and HTML
 * text. process reads the consecutive Full GC statistics from an analysis result. When events
 * exist and no memory leak is flagged, it records the event count, sets a warning icon and a fixed
 * message with the business widget, and logs the opportunity. Otherwise the defaults remain: an
 * empty icon and 'None.'.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsecutiveFullGCHTMLBuilder {

    private static final Logger s_logger = LogManager
            .getLogger(ConsecutiveFullGCHTMLBuilder.class);
    private String fireDrillIcon = "";
    private int noOfFullGCEvents;
    /**
     * Using NONE_MSG before its declaration is legal because it is a static constant, set up
     * before any instance field is initialized.
     */
    private String toConsecutiveFullGCContent = NONE_MSG;
    public static final String NONE_MSG = "None.";

    public static final String CONSECUTIVE_FULL_GC = "Our analysis tells that Full GCs are consecutively " +
            "running in your application. It might cause intermittent OutOfMemoryErrors or degradation " +
            "in response time or high CPU consumption or even make application unresponsive.";

    public void process(GCAnalysisResult result) {
        if(result == null) return;
        ConsecutiveFullGCStats consecutiveFullGCStats = result.getConsecutiveFullGCStats();
        try {
            if (consecutiveFullGCStats == null ||
                    consecutiveFullGCStats.getConsecutiveGCEvents() == null ||
                    consecutiveFullGCStats.getConsecutiveGCEvents().size() == 0) {
                return;
            }

            List<ConsecutiveGCEvent> events = consecutiveFullGCStats.getConsecutiveGCEvents();

            // A flagged memory leak suppresses this finding even when consecutive Full GCs were
            // found, leaving the defaults in place.
            if(result.isMemoryLeak()) {
                return;
            }

            noOfFullGCEvents = events.size();
            this.fireDrillIcon = HTMLGCReporter.warning();
            this.toConsecutiveFullGCContent = CONSECUTIVE_FULL_GC_MSG;
            s_logger.error(BusinessOppurtunity.CONSECUTIVE_FULL_GC.logMessage());

        }
        catch (Exception e) {
            s_logger.error("toGCDurationSummary computation failed: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Built once at class initialization from the constant text, a line break and the widget, so
     * every instance shares the same message.
     */
    public static final String CONSECUTIVE_FULL_GC_MSG = CONSECUTIVE_FULL_GC + HTMLGCReporter.newLine() +
                                                        BusinessOppurtunity.CONSECUTIVE_FULL_GC.widget();

    public String fireDrillIcon() {
        return fireDrillIcon;
    }


    public String toConsecutiveFullGCContent() {
        return toConsecutiveFullGCContent;
    }

}
