/*
 * Reports GC events whose wall-clock 'real' time was greater than user plus system CPU time, which
 * points to the process waiting for CPU or I/O. The events come from the analysis result and are
 * rendered by the shared table logic in BaseTimeHTMLBuilder. This class supplies only the sentence
 * and the business widget around that table.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationWaitingHTMLBuilder extends BaseTimeHTMLBuilder {
    private static final Logger s_logger = LogManager
            .getLogger(ApplicationWaitingHTMLBuilder.class);

    public static final String TEXT_PREFIX = "It looks like your application is waiting due to lack of compute resources (either CPU or I/O cycles). " +
            "Serious production applications shouldn't be stranded because of compute resources. In <b>";
    public static final String TEXT_SUFFIX = " GC event(s)</b>, 'real' time took more than 'usr' + 'sys' time." +
            "<br/>";

    public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder) {
        // A null result returns before delegating, so fireDrillIcon() and toTimeAnalysisContent()
        // keep whatever they held before.
        if (result == null) return;
        process(result.getRealTimeHigherThanUserAndSystem(), throughputHTMLBuilder);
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
