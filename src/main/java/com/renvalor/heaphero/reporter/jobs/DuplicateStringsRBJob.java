/*
 * Builds the duplicate strings section as an executor job: doRBWork passes the WebResponse,
 * builders, problem printer and request held by BaseRBJob to
 * WebResponseBuilder.buildDuplicateStringsSection and logs the elapsed milliseconds.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class DuplicateStringsRBJob extends BaseRBJob {

    /**
     * Leaves apiResponse null, which is then forwarded to the duplicate strings builder.
     */
    public DuplicateStringsRBJob(
        WebResponse webResponse,
        HeapHTMLBuilders heapHtmlBuilders,
        ProblemPrinter rcaReprt,
        HttpServletRequest request
    ) {
        super(webResponse, heapHtmlBuilders, rcaReprt, request);
    }

    public DuplicateStringsRBJob(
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
        // Elapsed time is computed in finally, so it is logged even when the build throws; 300 ms
        // to 1100 ms logs 800.
        long startTime = System.currentTimeMillis();
        try {
            WebResponseBuilder.buildDuplicateStringsSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } finally {
            s_logger.error("DuplicateStringsRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        // TRUE does not signal that the section succeeded, since WebResponseBuilder catches and
        // logs Exception from the duplicate strings builder.
        return Boolean.TRUE;
    }

}
