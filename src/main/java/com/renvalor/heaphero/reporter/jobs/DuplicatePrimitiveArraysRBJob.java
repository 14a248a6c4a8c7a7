/*
 * Builds the duplicate primitive arrays section as an executor job: doRBWork forwards the fields
 * stored by BaseRBJob to WebResponseBuilder.buildDuplicatePrimitiveArraysSection and logs the time
 * taken in milliseconds.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class DuplicatePrimitiveArraysRBJob extends BaseRBJob {

    /**
     * apiResponse is not set by this overload, so the section builder receives null for it.
     */
    public DuplicatePrimitiveArraysRBJob(
        WebResponse webResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }

    public DuplicatePrimitiveArraysRBJob(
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
        // The start time is read before the call and subtracted in finally; a call taking from
        // 2000 ms to 2030 ms logs 30, even if it throws.
        long startTime = System.currentTimeMillis();
        try {
            WebResponseBuilder.buildDuplicatePrimitiveArraysSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } finally {
            s_logger.error("DuplicatePrimitiveArraysRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        // Always TRUE once the call returns, because section failures are caught and logged inside
        // WebResponseBuilder rather than surfacing here.
        return Boolean.TRUE;
    }
}
