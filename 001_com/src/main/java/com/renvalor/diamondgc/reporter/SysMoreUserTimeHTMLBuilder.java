/*
 * Reports GC events whose 'sys' time exceeded 'usr' time by passing the result's event list
 * through BaseTimeHTMLBuilder's shared table and severity logic, under its own message text and
 * business opportunity.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SysMoreUserTimeHTMLBuilder extends BaseTimeHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(SysMoreUserTimeHTMLBuilder.class);

    /**
     * Placeholder that the base process replaces with the business opportunity's widget for the
     * request. It must match the literal "<A>" that the base process searches for.
     */
    public final static String ANCHOR = "<A>";
    public final static String TEXT_PREFIX = "<div id=\"sys-time-gc\"><span class='iconImage'>" +
            "<img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\"></span>" +
            "<span class='iconText'>In <b>";
    /**
     * The event count goes between prefix and suffix, so 7 events give "In <b>7&nbsp;GC
     * event(s)</b>".
     */
    public final static String TEXT_SUFFIX = "&nbsp;GC event(s)</b>, 'sys' time is greater than 'usr' time. It's not a healthy sign." + ANCHOR + "</span></div><br/>";

    public final static String ID = "sysMoreTime";

    /**
     * Defaults to web mode, so the per-event HTML table is built.
     */
    public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request) {
        process(result, throughputHTMLBuilder, request, true);
    }

    /**
     * A null result returns before the base process runs, leaving the icon and content unset.
     */
    public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request, boolean isWebApp) {
        if (result == null)
            return;

        super.process(result.getSysTimeHigherThanUser(), throughputHTMLBuilder, ID, request, isWebApp);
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
        // Supplies both the widget that replaces ANCHOR and the message logged when events are
        // found.
        return BusinessOppurtunity.SYS_MORE_THAN_USER_TIME;
    }
}
