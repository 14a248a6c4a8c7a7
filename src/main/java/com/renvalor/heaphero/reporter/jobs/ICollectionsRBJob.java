/*
 * Builds the inefficient collections section as an executor job: doRBWork passes the stored
 * WebResponse, builders, problem printer and request to
 * WebResponseBuilder.buildInefficientCollectionSection and logs the elapsed milliseconds.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class ICollectionsRBJob extends BaseRBJob {

    /**
     * Without an apiResponse argument, the field stays null and is passed as null to the
     * inefficient collections builder.
     */
    public ICollectionsRBJob(
        WebResponse webResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }

    public ICollectionsRBJob(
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
        // Elapsed time is logged in finally, so a call from 4000 ms to 4600 ms reports 600 whether
        // it completes or throws.
        long startTime = System.currentTimeMillis();
        try {
            WebResponseBuilder.buildInefficientCollectionSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } finally {
            s_logger.error("ICollectionsRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        // TRUE is returned even if the section failed, because buildInefficientCollectionSection
        // logs and swallows any Exception.
        return Boolean.TRUE;
    }
}
