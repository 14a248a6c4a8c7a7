/*
 * Builds the boxed numbers section as an executor job: doRBWork passes the fields stored by
 * BaseRBJob to WebResponseBuilder.buildBoxedSection and logs how many milliseconds the call took.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class BoxedRBJob extends BaseRBJob {

    /**
     * This constructor leaves apiResponse null, and that null is passed on to the boxed section
     * builder.
     */
    public BoxedRBJob(
        WebResponse webResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }

    public BoxedRBJob(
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
        // The elapsed time is logged in the finally block, so it is written even if the call
        // throws; a start of 1000 ms and an end of 1250 ms logs 250.
        long startTime = System.currentTimeMillis();
        try {
            WebResponseBuilder.buildBoxedSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } finally {
            s_logger.error("Boxed Numbers completed in: " + (System.currentTimeMillis() - startTime));
        }
        // Returns TRUE even when the section failed, because buildBoxedSection catches and logs
        // Exception itself.
        return Boolean.TRUE;
    }
}
