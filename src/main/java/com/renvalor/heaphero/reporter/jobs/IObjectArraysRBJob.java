/*
 * Builds the inefficient object arrays section as an executor job: doRBWork forwards BaseRBJob's
 * fields to WebResponseBuilder.buildInefficientObjectArraysSection and logs the time taken in
 * milliseconds.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class IObjectArraysRBJob extends BaseRBJob {

    /**
     * This overload leaves apiResponse null, and the object arrays builder receives that null.
     */
    public IObjectArraysRBJob(
        WebResponse webResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    public IObjectArraysRBJob(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilders,
        ProblemPrinter rcaReprt,
        HttpServletRequest request
    ) {
        super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
    }

    @Override
    public Object doRBWork() throws Exception {
        // The timing runs in finally, so a build from 900 ms to 1500 ms logs 600 even when it
        // throws.
        long startTime = System.currentTimeMillis();
        try {
            WebResponseBuilder.buildInefficientObjectArraysSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } finally {
            s_logger.error("IObjectArraysRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        // Returns TRUE whatever the section outcome, since WebResponseBuilder catches and logs
        // Exception from iObjectArrayHTMLBuilder.
        return Boolean.TRUE;
    }
}
