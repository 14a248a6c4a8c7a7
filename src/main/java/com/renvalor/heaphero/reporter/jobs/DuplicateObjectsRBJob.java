/*
 * Builds the duplicate objects section as an executor job: doRBWork hands the stored WebResponse,
 * builders, problem printer and request to WebResponseBuilder.buildDuplicateObjectsSection and
 * logs the elapsed milliseconds.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class DuplicateObjectsRBJob extends BaseRBJob {

    /**
     * With this overload apiResponse remains null, and it is forwarded as null to the duplicate
     * objects builder.
     */
    public DuplicateObjectsRBJob(
        WebResponse webResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }

    public DuplicateObjectsRBJob(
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
        // The timing is logged in finally, so a run from 5000 ms to 5400 ms reports 400 whether or
        // not the build throws.
        long startTime = System.currentTimeMillis();
        try {
            WebResponseBuilder.buildDuplicateObjectsSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } finally {
            s_logger.error("DuplicateObjectsRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        // The result is TRUE regardless of section success, since WebResponseBuilder logs and
        // swallows any Exception from the section builder.
        return Boolean.TRUE;
    }
}
