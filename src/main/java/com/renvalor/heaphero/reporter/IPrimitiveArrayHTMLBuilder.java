/*
 * Fills the inefficient-primitive-arrays part of a heap report for two consumers: the web
 * response's iPrimitiveArrays fields and, when one is supplied, the JSON API summary. build checks
 * the detection flag from statsHB. It then writes the counts, flags and reference histogram to the
 * web side and fills the API summary with totals and wasted memory. Last, it walks the top bad
 * containers, appending one HTML table row per record and collecting up to five InefficientEntity
 * items. The API summary object is created up front and attached to apiResponse on each path that
 * returns normally, including when nothing was detected or no container qualifies. Every step
 * after the detection check runs inside one try block, so a failure is only logged and leaves
 * whatever was already set in place.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.InefficientEntity;
import com.renvalor.heaphero.api.pojo.InefficientSummary;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.nodes.Entities;

public class IPrimitiveArrayHTMLBuilder extends BaseHTMLBuilder{
	public IPrimitiveArrayHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs,generator);
	}

	/**
	 * The heapHtmlBuilder must have statsHB, refChainHB, hs and generator ready, since the
	 * detection flag, counts and reference histogram are all read from it. apiResponse may be
	 * null, in which case only the web response is filled.
	 */
	public void build(
		        WebResponse webResponse,
		        HeapHeroJSONResponse apiResponse,
		        HeapHTMLBuilders heapHtmlBuilder,
		        ProblemPrinter rcaReport,
		        HttpServletRequest request) {

		try {
            // Created before the detection check so the same, possibly empty, summary object can
            // be attached to apiResponse on the early-return paths as well as at the end.
            InefficientSummary inefficientPrimitiveArraySummary = new InefficientSummary();
            boolean isDetected = heapHtmlBuilder.statsHB.isIneffficientPrimitiveArraysDetected();
            // Nothing detected: the API gets an empty summary and the web response's
            // iPrimitiveArrays fields are left untouched.
            if (!isDetected) {
                if (apiResponse != null) {
                    apiResponse.setInefficientPrimitiveArraysSummary(inefficientPrimitiveArraySummary);
                }
                return;
            }

            long startTime = System.currentTimeMillis();

		    s_logger.error("IPrimitiveArrays isDetected: "+((System.currentTimeMillis() - startTime)));

            StringBuilder builder = new StringBuilder();
            List<InefficientEntity> inefficientEntities = new ArrayList<>();

            String totalCount = heapHtmlBuilder.statsHB.totalPrimitiveArraysCount();
            String inefficientCount = heapHtmlBuilder.statsHB.ineffficientPrimitiveArraysCount();
            // Wasted size and its share both come from the ovhd of the bad-primitive-array stats,
            // the first formatted as a byte string and the second as percentage text via
            // generator.f.
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badPrimitiveArrays().ovhd);
            String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badPrimitiveArrays().ovhd);

            // The web top section and reference histogram are written before the container loop,
            // so they stay set even if the loop later throws or finds no containers.
            buildWebTopSection(webResponse, heapHtmlBuilder,isDetected, totalCount, inefficientCount);

            buildWebRefHistogramSection(webResponse, heapHtmlBuilder,request);

            s_logger.error("IPrimitiveArrays reference histogram built: "+((System.currentTimeMillis() - startTime)));

            buildApiTopSection(apiResponse,
                inefficientPrimitiveArraySummary,
                totalCount,
                inefficientCount,
                wastedMemorySize,
                wastedMemoryPercentage);

            // Reads the inherited hs and generator fields rather than going through
            // heapHtmlBuilder as the earlier lines do, passing generator.minReportedSize.
            BadContainerStats.BadContainerRec[] topBCs = hs.badPrimitiveArrays().topBadContainers(generator.minReportedSize);

            // No records: the API still receives the summary with an empty entity list, but
            // webResponse.iPrimitiveArrays.histogram is never assigned.
            if (topBCs.length <= 0)
            {
                setAPIResponse(apiResponse,
                    inefficientPrimitiveArraySummary,
                    inefficientEntities);
                return;
            }

            // counter is the record's position in topBCs; only buildApiResponse uses it, to cap
            // the API list at five.
            int counter=0;
            for (BadContainerStats.BadContainerRec bcr : topBCs) {
                String size = BytesFormatter.toStringInputInBytes(bcr.ovhd);
                double percentage = generator.f.percentDouble(bcr.ovhd);
                String percentageText = generator.f.percentText(bcr.ovhd);
                String humanFriendlyName = bcr.clazz.humanFriendlyName;

                // Each record's text is assembled as '<unit percent> of <class name> <kind
                // summary>', the same wording used for the web cell and the API problem string.
                String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(bcr.kind);
                String unitPercentage = generator.getPercent(bcr);
                // A unit share that comes back as '0%' is shown as '< 0.1%', so such a record
                // reads '< 0.1% of ...' in both outputs.
                unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;

                String problem = unitPercentage + " of " + humanFriendlyName + " " + histogramSummaryString;

                buildWebResponse(builder,
                    unitPercentage,
                    humanFriendlyName,
                    histogramSummaryString,
                    percentage,
                    percentageText,
                    size);

                buildApiResponse(apiResponse, inefficientEntities, size, problem, percentageText, counter);

                counter++;
            }

            // Stored only after the whole loop succeeds; an exception mid-loop leaves histogram
            // unset and the collected entities unattached.
            webResponse.iPrimitiveArrays.histogram = builder.toString();
            s_logger.error("IPrimitiveArrays histogram: "+((System.currentTimeMillis() - startTime)));

            setAPIResponse(apiResponse,
                inefficientPrimitiveArraySummary,
                inefficientEntities);

            s_logger.error("IPrimitiveArrays Web HTML & API object built: "+((System.currentTimeMillis() - startTime)));
		}

		catch (Exception e) {
            // The exception is not rethrown, so callers get no signal; web fields and API summary
            // fields set before the failure remain.
            s_logger.error("Failed to build inefficient primitive arrays: "+ ExceptionUtil.getDetails(e));
		}
	}

		    /**
		     * Appends one row with three cells: the description, a progress bar whose
		     * aria-valuenow is the numeric percentage and whose width and label are the percentage
		     * text, and the formatted wasted size. Only humanFriendlyName passes through
		     * Entities.escape.
		     */
		    public void buildWebResponse(StringBuilder builder,
		        String unitPercentage,
		        String humanFriendlyName,
		        String histogramSummaryString,
		        double percentage,
		        String percentageText,
		        String size) {

		        builder.append("<tr class=\"item\">")
		            .append("<td>")
                    .append(unitPercentage)
                    .append(" of " + Entities.escape(humanFriendlyName) + " " + histogramSummaryString)
		            .append("</td>")
		            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""
		                + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"
		                + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
		            .append("<td>")
		            .append(size)
		            .append("</td>")
		            .append("</tr>");
		    }

		    /**
		     * Entries are added only while counter is below 5, so with seven records counters 0 to
		     * 4 are kept and 5 and 6 are dropped; nothing is collected when apiResponse is null.
		     */
		    public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<InefficientEntity> inefficientEntities,
		        String size, String problem, String percentageText, int counter) {

		        if (apiResponse == null) {
		            return;
		        }
		        if (counter < 5) {
		            inefficientEntities.add(new InefficientEntity(problem, size, percentageText));
		        }
		    }

		    /**
		     * Sets the detection flag, both histogram-availability flags, the counts and the
		     * overhead text on webResponse.iPrimitiveArrays, logging milliseconds elapsed since
		     * the method began after each step.
		     */
		    public void buildWebTopSection(WebResponse webResponse,
                        HeapHTMLBuilders heapHtmlBuilder,
                        boolean isDetected,
		        String totalCount,
		        String inefficientCount) {

                 long startTime =System.currentTimeMillis();

                 webResponse.iPrimitiveArrays.isDetected = isDetected;
                 webResponse.iPrimitiveArrays.isHistogram = isInefficientPrimitiveArraysHistogram(heapHtmlBuilder);

                 s_logger.error("IPrimitiveArrays isHistogram: "+((System.currentTimeMillis() - startTime)));

                 webResponse.iPrimitiveArrays.isReferencesHistogram = heapHtmlBuilder.refChainHB.isInefficientPrimitiveArraysReferencesHistogram();

                 s_logger.error("IPrimitiveArrays isReferencesHistogram: "+((System.currentTimeMillis() - startTime)));


                 webResponse.iPrimitiveArrays.totalCount = totalCount;

                 s_logger.error("IPrimitiveArrays totalCount: "+((System.currentTimeMillis() - startTime)));


		        webResponse.iPrimitiveArrays.inefficientCount = inefficientCount;


                 s_logger.error("IPrimitiveArrays inefficientCount: "+((System.currentTimeMillis() - startTime)));


		        // This overhead text comes from statsHB, not from the ovhd value formatted in
		        // build.
		        webResponse.iPrimitiveArrays.overhead = heapHtmlBuilder.statsHB.ineffficientPrimitiveArraysOverhead();

                 s_logger.error("IPrimitiveArrays overhead: "+((System.currentTimeMillis() - startTime)));


		    }

		    /**
		     * Delegates building the reference-chain histogram HTML to refChainHB, passing the
		     * request along with the fixed argument 11.
		     */
		    public void buildWebRefHistogramSection(WebResponse webResponse,
		        HeapHTMLBuilders heapHtmlBuilder,
		        HttpServletRequest request) {

		        webResponse.iPrimitiveArrays.referencesHistogram = heapHtmlBuilder.refChainHB.
                    buildInefficientPrimitiveArraysReferencesHistogram(11, request);
		    }

		    /**
		     * Copies the four totals into the summary only when an API response exists; attaching
		     * the summary to apiResponse happens later in setAPIResponse.
		     */
		    public void buildApiTopSection(HeapHeroJSONResponse apiResponse,
		        InefficientSummary inefficientPrimitiveArraySummary,
		        String totalCount,
		        String inefficientCount,
		        String wastedMemorySize,
		        String wastedMemoryPercentage) {
		        if (apiResponse != null) {
		            inefficientPrimitiveArraySummary.setTotal(totalCount);
		            inefficientPrimitiveArraySummary.setInefficientCount(inefficientCount);
		            inefficientPrimitiveArraySummary.setWastedMemorySize(wastedMemorySize);
		            inefficientPrimitiveArraySummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		        }
		    }

        /**
         * build calls this once, after all entities are collected or with the empty list, so the
         * list should hold its final entries by then.
         */
        private void setAPIResponse(HeapHeroJSONResponse apiResponse,
		        InefficientSummary inefficientPrimitiveArraySummary, List<InefficientEntity> inefficientEntities) {
		        if (apiResponse != null) {
		            inefficientPrimitiveArraySummary.setInefficientEntities(inefficientEntities);
		            apiResponse.setInefficientPrimitiveArraysSummary(inefficientPrimitiveArraySummary);
		        }
		    }

		    /**
		     * Whether the histogram is shown is decided by TimedWebResponseBuilder.isHistogram
		     * from the bad-primitive-array stats and the inherited generator.
		     */
		    public boolean isInefficientPrimitiveArraysHistogram(HeapHTMLBuilders heapHtmlBuilder) {
                return TimedWebResponseBuilder.isHistogram(heapHtmlBuilder.hs.badPrimitiveArrays(), generator);
            }

}
