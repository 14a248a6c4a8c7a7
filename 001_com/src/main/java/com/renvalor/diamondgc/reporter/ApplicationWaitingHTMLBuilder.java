/*
 * Reports GC events whose 'real' time exceeded 'usr' plus 'sys' time by passing that event list
 * from the analysis result to BaseTimeHTMLBuilder's shared table and severity logic. It supplies
 * the text that wraps the event count and the business opportunity used for the log line and
 * widget.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationWaitingHTMLBuilder extends BaseTimeHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(ApplicationWaitingHTMLBuilder.class);
    public final static String TEXT_PREFIX = "<div id=\"sys-time-gc\"><span class='iconImage'>" +
            "<img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\"></span>" +
            "<span class='iconText'>It looks like your application is waiting due to lack of compute resources (either CPU or I/O cycles). " +
            "Serious production applications shouldn't be stranded because of compute resources. In <b>";
    /**
     * Starts with a space, so the count reads as "In <b>5 GC event(s)</b>". It holds no "<A>"
     * anchor, so the base class's widget substitution leaves it unchanged.
     */
    public final static String TEXT_SUFFIX = " GC event(s)</b>, 'real' time took more than 'usr' + 'sys' time.</span></div><br/>";

    public final static String ID = "appWaiting";

    /**
     * Defaults to web mode, so the per-event table is built.
     */
    public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request) {
        process(result, throughputHTMLBuilder, request, true);
    }

    /**
     * A null result returns before the base process runs, so the icon and content stay unset.
     */
    public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request, boolean isWebApp) {
        if (result == null)
            return;

        super.process(result.getRealTimeHigherThanUserAndSystem(), throughputHTMLBuilder, ID, request, isWebApp);
    }

    @Override
    public String getTextPrefix() {
        return TEXT_PREFIX;
    }

    @Override
    public String getTextSuffix() {
        return TEXT_SUFFIX;
    }

    @Override
    public BusinessOppurtunity getBusinessOppurtunity() {
        return BusinessOppurtunity.APP_WAITING_FOR_RESOURCES;
    }
}
