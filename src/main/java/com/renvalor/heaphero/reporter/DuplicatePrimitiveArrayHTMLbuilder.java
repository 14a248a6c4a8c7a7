/*
 * Turns the heap's duplicate primitive-array statistics into HTML fragments on the web response's
 * dPrimitiveArrays section, and into a DuplicatesSummary on the JSON API response when one is
 * supplied. build follows the same sequence as the object duplicates builder: a detection check,
 * then the web top, type and reference sections, then the API totals. After that it renders each
 * top duplicate chosen by the report generator as a table row, giving at most five of them to the
 * API. The summary is filled across these steps and attached last through
 * setDuplicatePrimitveArraysSummary.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.DuplicatesSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class DuplicatePrimitiveArrayHTMLbuilder extends BaseHTMLBuilder {

	public DuplicatePrimitiveArrayHTMLbuilder(HeapStats hs,	ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * apiResponse may be null and each API step skips it; webResponse is used unchecked. An
	 * exception ends the build and is only logged, leaving any web fields already written in
	 * place.
	 */
	@Override
	public void build(WebResponse webResponse,
					  HeapHeroJSONResponse apiResponse,
					  HeapHTMLBuilders heapHtmlBuilder,
					  ProblemPrinter rcaReport,
					  HttpServletRequest request) {
		try {
			DuplicatesSummary duplicatePrimitiveArraysSummary = new DuplicatesSummary();
			boolean isDetected = heapHtmlBuilder.statsHB.isDuplicatePrimitiveArraysDetected();
			// Without detection, the API receives an empty summary and dPrimitiveArrays is left
			// unwritten.
			if (!isDetected) {
				if (apiResponse != null) {
					apiResponse.setDuplicatePrimitveArraysSummary(duplicatePrimitiveArraysSummary);
				}
				return;
			}
			// Logged times are cumulative milliseconds measured from this point.
			long  startTime = (System.currentTimeMillis());
			s_logger.error("DPrimitiveArrays isDetected: " + (System.currentTimeMillis() - startTime));
			StringBuilder builder = new StringBuilder();
			/* API Related */
            List<Entity> duplicates = new ArrayList<Entity>();
			// Locale.US gives instance counts a fixed grouping format, e.g. 1000000 becomes
			// "1,000,000".
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<DupObject> topDupObjs = new ArrayList<DupObject>();
			String totalCount = heapHtmlBuilder.statsHB.duplicatePrimitiveArraysCount();
			// These totals use the overall primitive-array duplicate overhead and are only used
			// for the API summary.
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.dupPrimitiveArrays.dupObjsOvhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.dupPrimitiveArrays.dupObjsOvhd);

			/* Web HTML Code**/
			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected,  totalCount);
			buildWebDupTypesSection(webResponse);
			s_logger.error("DPrimitiveArrays types built: " + (System.currentTimeMillis() - startTime));
			buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
			s_logger.error("DPrimitiveArrays reference histogram built: " + (System.currentTimeMillis() - startTime));

			/* API JSON Response*/
			buildApiTopSection(apiResponse, duplicatePrimitiveArraysSummary, totalCount, wastedMemorySize, wastedMemoryPercentage);

			// If the filter adds nothing, the loop is skipped: the histogram becomes an empty
			// string and the API gets an empty list.
			generator.filterTopDupObjects(hs.dupPrimitiveArrays.dupObjs, topDupObjs);
            int counter = 0;
			for (DupObject dupObj : topDupObjs) {
				String size = BytesFormatter.toStringInputInBytes(dupObj.ovhd);
				double percentage = generator.f.percentDouble(dupObj.ovhd);
				String percentageText = generator.f.percentText(dupObj.ovhd);
				// The value is looked up in the heap by its table index, then formatted once for
				// both outputs.
				String valAsString = generator.f.objectAsString(hs.heap.getObjectForObjTableIdx(dupObj.objIdxInObjTable).valueAsString());
				String nInstances =  nf.format(dupObj.nInstances);

				// Argument order follows this class's own signatures: size comes before
				// valAsString for the row, and percentageText before size for the entity. Any
				// reordering must keep call and signature matched.
				buildWebResponse(builder, size, percentage, percentageText, valAsString, nInstances);
				buildApiResponse(apiResponse, duplicates, valAsString, percentageText, size, nInstances, counter);
                counter ++;
			}
			webResponse.dPrimitiveArrays.histogram = builder.toString();
			s_logger.error("DPrimitiveArrays histogram built: " + (System.currentTimeMillis() - startTime));
			setAPIResponse(apiResponse, duplicatePrimitiveArraysSummary, duplicates);
			s_logger.error("DPrimitiveArrays Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			s_logger.error("Failed to build buildDuplicateHistogram: " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Builds one row of value, progress bar, size and count. The numeric percentage goes to
	 * aria-valuenow, while width, tooltip and label use the formatted text; values are inserted
	 * unchanged.
	 */
	public void buildWebResponse(StringBuilder builder, String size, double percentage, String percentageText, String valAsString,
								 String nInstances) {
		builder.append("<tr class=\"item\">")
				.append("<td>").append(valAsString).append("</td>")
				.append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
				.append("<td>").append(size).append("</td>")
				.append("<td>").append(nInstances).append("</td>")
				.append("</tr>");
	}

	public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<Entity> duplicates, String valAsString, String percentageText, String size, String nInstances, int counter) {
        if (apiResponse == null) {
            return;
        }
        // Positions 0 to 4 only: with seven top arrays, the web table has seven rows and the API
        // list five.
        if (counter < 5) {
            String startText = "<font class=\"ClsName\">";
            String endText = "</font>";
            // plough is given the value, the opening font marker, its length and the closing
            // marker; the returned string names the entity.
            String formattedString = ParserUtil.plough(valAsString, startText, startText.length(), endText);
			duplicates.add(new Entity(formattedString, percentageText, size, nInstances));
        }
	}


	/**
	 * Writes detection, reference-histogram availability, count and overhead to dPrimitiveArrays,
	 * logging elapsed time after each.
	 */
	public void buildWebTopSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount) {
		long  startTime = (System.currentTimeMillis());
		webResponse.dPrimitiveArrays.isDetected = isDetected;
		webResponse.dPrimitiveArrays.isReferencesHistogram = heapHtmlBuilder.refChainHB.isDuplicatePrimitiveArraysReferencesHistogram();
		s_logger.error("DPrimitiveArrays isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
		webResponse.dPrimitiveArrays.totalCount = totalCount;
		s_logger.error("DPrimitiveArrays totalCount: " + (System.currentTimeMillis() - startTime));
		webResponse.dPrimitiveArrays.overhead = heapHtmlBuilder.statsHB.duplicatePrimitiveArraysOverhead();
		s_logger.error("DPrimitiveArrays overhead: " + (System.currentTimeMillis() - startTime));
	}

	public void buildWebDupTypesSection(WebResponse webResponse) {
		webResponse.dPrimitiveArrays.typeHistogram = TimedWebResponseBuilder.buildDuplicateTypesHistogram(hs.dupPrimitiveArrays.dupObjTypes, generator);
	}

	/**
	 * refChainHB produces the reference-chain histogram HTML for primitive arrays and also
	 * receives the servlet request.
	 */
	public void buildWebRefHistogramSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
		webResponse.dPrimitiveArrays.referencesHistogram = heapHtmlBuilder.refChainHB.buildDuplicatePrimitiveArraysReferencesHistogram(19, request);
	}

	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicatePrimitiveArraysSummary,
								   String totalCount,  String wastedMemorySize, String wastedMemoryPercentage) {
		// With no API response, the summary stays unfilled.
		if(apiResponse != null) {
            duplicatePrimitiveArraysSummary.setTotalCount(totalCount);
            duplicatePrimitiveArraysSummary.setWastedMemorySize(wastedMemorySize);
            duplicatePrimitiveArraysSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		}
	}

	/**
	 * Sets the finished list, then attaches the summary; both are skipped when apiResponse is
	 * null.
	 */
	private void setAPIResponse(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicatePrimitiveArraysSummary,
                                List<Entity> duplicates) {
        if(apiResponse != null) {
            duplicatePrimitiveArraysSummary.setDuplicates(duplicates);
            apiResponse.setDuplicatePrimitveArraysSummary(duplicatePrimitiveArraysSummary);
        }
	}

}
