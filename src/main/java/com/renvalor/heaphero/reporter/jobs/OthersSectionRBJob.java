/*
 * Report-building job that produces the section built by WebResponseBuilder.buildReportAllSection,
 * using the state stored in BaseRBJob.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class OthersSectionRBJob extends BaseRBJob {
	
	/**
	 * This variant passes no HeapHeroJSONResponse; the second constructor supplies one to
	 * BaseRBJob.
	 */
	public OthersSectionRBJob(final WebResponse webResponse,final HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, final HttpServletRequest request) {
		super(webResponse, heapHtmlBuilder, rcaReport, request);
	}
	
	public OthersSectionRBJob(final WebResponse webResponse, final HeapHeroJSONResponse apiResponse, final HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, final HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	@Override
	public Object doRBWork() throws Exception {
		// The time is measured around the builder call and logged in the finally block, so a
		// failing build is still timed before its exception propagates.
		final long startTime = System.currentTimeMillis();
		try{
			WebResponseBuilder.buildReportAllSection(webResponse,apiResponse,heapHtmlBuilder,rcaReport, request);
		}
		finally{
			s_logger.error("OthersSectionRBJob completed in: " + (System.currentTimeMillis() - startTime) );
		}
		return Boolean.TRUE;
	}

}
