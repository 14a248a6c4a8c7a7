/*
 * Base for report-building jobs: a subclass stores the WebResponse, the section builders, the
 * request and, optionally, the API response and the problem printer through one of four
 * constructors. When the executor calls doWork, it runs the subclass's doRBWork with the current
 * thread temporarily renamed after the job class. The original name is restored in a finally
 * block, so the thread gets its name back whether doRBWork returns or throws.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.executor.Job;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;

import javax.servlet.http.HttpServletRequest;

public abstract class BaseRBJob extends Job {

    protected WebResponse webResponse; // Response the section is built into.
    /**
     * Stays null when the job is built through a constructor that does not take it.
     */
    protected HeapHeroJSONResponse apiResponse;
    protected HeapHTMLBuilders heapHtmlBuilder; // Builders of the report sections.
    protected HttpServletRequest request; // Http servlet request that represents the user's request.
    /**
     * Stays null unless a constructor that takes a ProblemPrinter is used.
     */
    protected ProblemPrinter rcaReport;

    /**
     * Every other constructor chains to this one, which leaves apiResponse and rcaReport null.
     */
    public BaseRBJob(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilders, HttpServletRequest request) {
        heapHtmlBuilder = heapHtmlBuilders;
        this.webResponse = webResponse;
        this.request = request;
    }

    public BaseRBJob(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilders,
        HttpServletRequest request
    ) {
        this(webResponse, heapHtmlBuilders, request);
        this.apiResponse = apiResponse;
    }

    public BaseRBJob(
        WebResponse webResponse,
        HeapHTMLBuilders heapHtmlBuilders,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        this(webResponse, heapHtmlBuilders, request);
        this.rcaReport = rcaReport;
    }

    public BaseRBJob(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilders,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        // Chains through the rcaReport overload and then sets apiResponse, so all five fields are
        // set.
        this(webResponse, heapHtmlBuilders, rcaReport, request);
        this.apiResponse = apiResponse;
    }

    /**
     * Subclass hook; whatever it returns becomes the result of doWork.
     */
    public abstract Object doRBWork() throws Exception;

    @Override
    public Object doWork() throws Exception {
        // The name is captured before renaming so it can be restored afterwards. For example,
        // "pool-1-thread-3" runs as "BoxedRBJob-pool-1-thread-3" and reverts when the job ends, so
        // prefixes do not stack when the thread takes another job.
        String originalName = Thread.currentThread().getName();
        try {
            setLoggerFriendlyName(originalName);
            return doRBWork();
        } finally {
            Thread.currentThread().setName(originalName);
        }
    }

    // Prefixes the thread name with the job's class name so log lines show which job wrote them.
    private void setLoggerFriendlyName(String originalName) {
        try {
            // Any exception from setName, such as a SecurityException, is ignored, so the job
            // still runs under the unchanged name.
            Thread.currentThread().setName(this.getClass().getSimpleName() + "-" + originalName);
        } catch (Exception ign) {}
    }
}
