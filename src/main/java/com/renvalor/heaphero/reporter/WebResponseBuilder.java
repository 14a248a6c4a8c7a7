/*
 * Fills the sections of a heap report by calling, for each section, the matching builder held in a
 * HeapHTMLBuilders. Each call is wrapped so that any Exception is logged with ExceptionUtil
 * details instead of propagating, which lets the remaining sections still be built. Apart from
 * heap statistics, the section builders write their output into the WebResponse passed in. Each
 * method returns a newly constructed response object of the section's type. The methods are static
 * and share only the logger, and each job class in the jobs package calls exactly one of them.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.EverythingElseResponse;
import com.renvalor.heaphero.entity.web.FinalizationResponse;
import com.renvalor.heaphero.entity.web.HeapStatsResponse;
import com.renvalor.heaphero.entity.web.LargeClassesResponse;
import com.renvalor.heaphero.entity.web.LargeObjectsResponse;
import com.renvalor.heaphero.entity.web.ObjectHeadersResponse;
import com.renvalor.heaphero.entity.web.SectionResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.util.ExceptionUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the web responses of all the report sections by delegating to the section HTML builders.
 */
public class WebResponseBuilder {

    /**
     * Shared by every static method here; each caught failure is logged at error level together
     * with the exception details.
     */
    static private final Logger s_logger = LogManager.getLogger(WebResponseBuilder.class);

    /**
     * HH gives a 24-hour clock, so an afternoon hour appears as 13 to 23 with no AM/PM marker.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd-HH:mm:ss"; // Format of the timestamp built by buildTimeStamp().

    // Returns the current time formatted with DATE_FORMAT, or null if formatting fails.
    public static String buildTimeStamp() {
        try {
            Calendar currentTime = Calendar.getInstance();
            // A new SimpleDateFormat is made on each call because SimpleDateFormat instances are
            // not thread-safe, and sharing one between concurrent callers could produce garbled
            // timestamps.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            String timeString = dateFormat.format(currentTime.getTime());
            return timeString;
        } catch (Exception e) {
            s_logger.error("Failed to build timestamp: " + ExceptionUtil.getDetails(e));
        }
        // Reached only after the catch block has run, so callers must be prepared for a null
        // timestamp.
        return null;
    }

    /**
     * Unlike the other sections, this one reads six values directly from statsHB into the returned
     * HeapStatsResponse rather than writing into a WebResponse.
     */
    public static HeapStatsResponse buildHeapStatisticsSection(HeapHTMLBuilders heapHtmlBuilder) {
        HeapStatsResponse heapStatsResponse = new HeapStatsResponse();

        // Fields are assigned one by one in order. If, say, classCount() throws, totalCount and
        // objectCount keep their values while classCount, threadCount, wastedMemory and
        // wastedMemoryJSON stay at their defaults, and that partly filled object is still
        // returned.
        try {
            heapStatsResponse.totalCount = heapHtmlBuilder.statsHB.heapSize();
            heapStatsResponse.objectCount = heapHtmlBuilder.statsHB.objectCount();
            heapStatsResponse.classCount = heapHtmlBuilder.statsHB.classCount();
            heapStatsResponse.threadCount = heapHtmlBuilder.statsHB.threadCount();
            heapStatsResponse.wastedMemory = heapHtmlBuilder.statsHB.wastedMemory();
            heapStatsResponse.wastedMemoryJSON = heapHtmlBuilder.statsHB.toWastedMemoryJSON();
        } catch (Exception e) {
            s_logger.error("Failed to build heap statistics response : " + ExceptionUtil.getDetails(e));
        }

        return heapStatsResponse;
    }

    /**
     * Delegates to largeClassesHB, which writes its section into webResponse. The returned
     * LargeClassesResponse is created here and returned whether the build succeeds or fails.
     */
    public static LargeClassesResponse buildLargeClassesSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        LargeClassesResponse largeClassesResponse = new LargeClassesResponse();
        try {
            // The info line marks entry, so a missing completion can be told apart from the method
            // never being called.
            s_logger.info("Inside Webresponse#buildLargeClassesSection()");
            heapHtmlBuilder.largeClassesHB.build(webResponse, apiResponse, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build large classes response : " + ExceptionUtil.getDetails(e));
        }
        return largeClassesResponse;
    }

    /**
     * Same pattern with largeObjectsHB, which takes the same four arguments as the large classes
     * builder and no HeapHTMLBuilders.
     */
    public static LargeObjectsResponse buildLargeObjectsSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        LargeObjectsResponse largeObjectResponse = new LargeObjectsResponse();
        try {
            heapHtmlBuilder.largeObjectsHB.build(webResponse, apiResponse, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build large objects response : " + ExceptionUtil.getDetails(e));
        }
        return largeObjectResponse;
    }

    /**
     * objectHeaderHB also receives the whole HeapHTMLBuilders, but placed after rcaReport. The
     * builders further down take it before rcaReport, so each call must match its own builder's
     * parameter order.
     */
    public static ObjectHeadersResponse buildObjectHedersSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        ObjectHeadersResponse objectHeadersResponse = new ObjectHeadersResponse();

        try {
            heapHtmlBuilder.objectHeaderHB.build(webResponse, apiResponse, rcaReport, heapHtmlBuilder, request);
        } catch (Exception e) {
            s_logger.error("Failed to build objebct header response : " + ExceptionUtil.getDetails(e));
        }

        return objectHeadersResponse;
    }

    /**
     * duplicateStringHB takes the HeapHTMLBuilders ahead of rcaReport and writes its section into
     * webResponse. The returned SectionResponse is a fresh instance that this method does not
     * fill.
     */
    public static SectionResponse buildDuplicateStringsSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        SectionResponse sectionResponse = new SectionResponse();

        try {
            heapHtmlBuilder.duplicateStringHB.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build duplicate string Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Builds the inefficient collection section.
     */
    public static SectionResponse buildInefficientCollectionSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReprt,
        HttpServletRequest request
    ) {
        // Delegates to iCollectionHTMLBuilder using the same argument order as the duplicate
        // strings section; a failure is logged and an empty SectionResponse is still returned.
        SectionResponse sectionResponse = new SectionResponse();

        try {
            heapHtmlBuilder.iCollectionHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReprt, request);
        } catch (Exception e) {
            s_logger.error("Failed to build inefficient collections Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Delegates to iObjectArrayHTMLBuilder and writes into webResponse, passing the builders
     * object through so the section builder can reach the other builders.
     */
    public static SectionResponse buildInefficientObjectArraysSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilders,
        ProblemPrinter rcaReprt,
        HttpServletRequest request
    ) {
        SectionResponse sectionResponse = new SectionResponse();

        try {
            heapHtmlBuilders.iObjectArrayHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
        } catch (Exception e) {
            s_logger.error("Failed to build inefficient object arrays Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Delegates to iPrimitiveArrayHTMLBuilder with the same arguments and failure handling as the
     * object arrays section.
     */
    public static SectionResponse buildInefficientPrimitiveArraysSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        SectionResponse sectionResponse = new SectionResponse();

        try {
            heapHtmlBuilder.iPrimitiveArrayHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build inefficient primitive arrays Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Builds the boxed section.
     */
    public static SectionResponse buildBoxedSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        // The blank line inside the catch is cosmetic only; a failure in boxedHTMLBuilder is
        // logged and the new SectionResponse is returned as usual.
        SectionResponse sectionResponse = new SectionResponse();

        try {
            heapHtmlBuilder.boxedHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build boxed Response : " + ExceptionUtil.getDetails(e));

        }

        return sectionResponse;
    }

    /**
     * Delegates to duplicateObjectsHTMLBuilder, which writes into webResponse; a failure is logged
     * and the new SectionResponse is returned.
     */
    public static SectionResponse buildDuplicateObjectsSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        SectionResponse sectionResponse = new SectionResponse();

        try {
            heapHtmlBuilder.duplicateObjectsHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build duplicate object Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Delegates to duplicatePrimitiveArrayHTMLbuilder, with the builders object passed before
     * rcaReport.
     */
    public static SectionResponse buildDuplicatePrimitiveArraysSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        SectionResponse sectionResponse = new SectionResponse();

        try {
            heapHtmlBuilder.duplicatePrimitiveArrayHTMLbuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build duplicate primitive array Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Delegates to finalizationHTMLBuilder and returns a new FinalizationResponse whether the
     * build succeeds or fails.
     */
    public static FinalizationResponse buildFinalizationSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        FinalizationResponse finalizationResponse = new FinalizationResponse();

        try {
            heapHtmlBuilder.finalizationHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build finalization Response : " + ExceptionUtil.getDetails(e));
        }

        return finalizationResponse;
    }

    /**
     * Covers the remaining report content through othersSectionHTMLBuilder.buildWebResponse rather
     * than a build method.
     */
    public static EverythingElseResponse buildReportAllSection(
        WebResponse webResponse,
        HeapHeroJSONResponse apiResponse,
        HeapHTMLBuilders heapHtmlBuilder,
        ProblemPrinter rcaReport,
        HttpServletRequest request
    ) {
        EverythingElseResponse eeResponse = new EverythingElseResponse();

        try {
            // Only webResponse and the builders are passed on, so the apiResponse, rcaReport and
            // request parameters have no effect on this section.
            heapHtmlBuilder.othersSectionHTMLBuilder.buildWebResponse(webResponse, heapHtmlBuilder);
        } catch (Exception e) {
            s_logger.error("Failed to build report all Response : " + ExceptionUtil.getDetails(e));
        }

        return eeResponse;
    }

}
