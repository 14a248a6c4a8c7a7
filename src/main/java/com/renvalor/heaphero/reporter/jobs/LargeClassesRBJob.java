/*
 * Report-building job for the large classes section, which forwards its stored response, builders,
 * problem printer and request to WebResponseBuilder.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class LargeClassesRBJob extends BaseRBJob {
	/**
	 * This variant takes no HeapHeroJSONResponse; the second constructor passes one to BaseRBJob
	 * as well.
	 */
	public LargeClassesRBJob(final WebResponse webResponse, final HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReprt,
			final HttpServletRequest request) {
		super(webResponse, heapHtmlBuilders, rcaReprt, request);
	}

	public LargeClassesRBJob(final WebResponse webResponse, final HeapHeroJSONResponse apiResponse, final HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReprt,
			final HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
	}

	@Override
	public Object doRBWork() throws Exception {
		// The start time is taken before the try, so the duration logged in the finally block
		// covers the whole build whether or not it throws; a failure propagates instead of
		// returning TRUE.
		final long startTime = System.currentTimeMillis();
		try {
			WebResponseBuilder.buildLargeClassesSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
		} finally {
			s_logger.error("LargeClassesRBJob completed in: " + (System.currentTimeMillis() - startTime));
		}
		return Boolean.TRUE;
	}
}
