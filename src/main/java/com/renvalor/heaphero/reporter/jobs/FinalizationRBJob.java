/*
 * Builds the finalization section as an executor job: doRBWork forwards the fields set by
 * BaseRBJob to WebResponseBuilder.buildFinalizationSection and logs the elapsed milliseconds. The
 * FinalizationResponse returned by that call is discarded.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class FinalizationRBJob extends BaseRBJob {

    /**
     * This overload leaves apiResponse null for the finalization builder.
     */
    public FinalizationRBJob(
        WebResponse webResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }

    public FinalizationRBJob(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
    }

    @Override
    public Object doRBWork() throws Exception {
        // The duration is logged from finally, so a run from 7000 ms to 7120 ms logs 120 even if
        // the call throws.
        long startTime = System.currentTimeMillis();
        try {
            WebResponseBuilder.buildFinalizationSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } finally {
            s_logger.error("FinalizationRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        // Returns TRUE even on a failed section, because the finalization builder's exceptions are
        // caught and logged in WebResponseBuilder.
        return Boolean.TRUE;
    }
}
