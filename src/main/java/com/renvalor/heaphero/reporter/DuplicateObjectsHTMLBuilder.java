/*
 * Turns the heap's duplicate-object statistics into two outputs in one pass. The first is HTML
 * fragments and flags on the web response's dObjects section; the second is a DuplicatesSummary on
 * the JSON API response, when one is supplied. build reads detection, count and overhead from the
 * stats builder, then fills the web top, type and reference sections, and then the API totals.
 * Next it walks the top duplicates chosen by the report generator, emitting one table row per
 * entry and at most five API entities. A single summary object is filled in stages and attached by
 * setAPIResponse once its entity list is complete.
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

public class DuplicateObjectsHTMLBuilder extends BaseHTMLBuilder {
	
	public DuplicateObjectsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}	
	
	/**
	 * apiResponse may be null: every API step checks it and skips, while webResponse is used
	 * unchecked. Any exception ends the build and is only logged, so web fields written before the
	 * failure stay set and later ones keep their prior values.
	 */
	@Override
	public void build(WebResponse webResponse,
                   HeapHeroJSONResponse apiResponse,
                   HeapHTMLBuilders heapHtmlBuilder,
                   ProblemPrinter rcaReport,
                   HttpServletRequest request) {
		try {
			DuplicatesSummary duplicateObjectSummary = new DuplicatesSummary();
			boolean isDetected = heapHtmlBuilder.statsHB.isDuplicateObjectsDetected();
			// When nothing is detected, the API still receives a fresh, unfilled summary, and the
			// web section is not written at all.
			if (!isDetected) {
				if (apiResponse != null) {
					apiResponse.setDuplicateObjectsSummary(duplicateObjectSummary);
				}
				return;
			}
            // Every elapsed time logged below counts from here, so each message shows cumulative
            // milliseconds for this build.
            long  startTime = (System.currentTimeMillis());
            s_logger.error("DObject isDetected: " + (System.currentTimeMillis() - startTime));
			StringBuilder builder = new StringBuilder();
            /*  API Related */
			List<Entity> duplicates = new ArrayList<Entity>();
            // Locale.US fixes the grouping separator for instance counts, e.g. 12345 becomes
            // "12,345" whatever the server's default locale.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<DupObject> topDupObjs = new ArrayList<DupObject>();
			String totalCount = heapHtmlBuilder.statsHB.duplicateObjectsCount();
			// Size and percentage here come from the total duplicate overhead rather than from any
			// single object, and they fill the API totals further down.
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.dupOtherObjects.dupObjsOvhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.dupOtherObjects.dupObjsOvhd);

			/* Web HTML Code**/
			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected,  totalCount);
			buildWebDupTypesSection(webResponse);
            s_logger.error("DObject duplicate types built: " + (System.currentTimeMillis() - startTime));
			buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
            s_logger.error("DObject reference histogram built: " + (System.currentTimeMillis() - startTime));

			/* API JSON Response*/
			buildApiTopSection(apiResponse, duplicateObjectSummary, totalCount, wastedMemorySize, wastedMemoryPercentage);


            // With no duplicate objects, the API gets the summary with an empty list and the web
            // histogram field stays unset. The top, type and reference sections have already been
            // written by then.
            if(hs.dupOtherObjects.dupObjs.isEmpty()) {
				setAPIResponse(apiResponse, duplicateObjectSummary, duplicates);
				return;
			}
			// filterTopDupObjects fills topDupObjs in place from the full list, and the loop
			// renders every entry it adds, in that order.
			generator.filterTopDupObjects(hs.dupOtherObjects.dupObjs, topDupObjs);
            int counter = 0;
			for (DupObject dupObj : topDupObjs) {
				String size = BytesFormatter.toStringInputInBytes(dupObj.ovhd);
				double percentage = generator.f.percentDouble(dupObj.ovhd);
				String percentageText = generator.f.percentText(dupObj.ovhd);
				String nInstances = nf.format(dupObj.nInstances);
				// The value is fetched from the heap by the object's table index and formatted by
				// the generator; the same string feeds both the HTML row and the API entity.
				String valAsString = generator.f.objectAsString(hs.heap.getObjectForObjTableIdx(dupObj.objIdxInObjTable).valueAsString());
				buildWebResponse(builder, valAsString, size, percentage, percentageText, nInstances);
				// counter is the entry's position in topDupObjs, which buildApiResponse uses to
				// cap the API list.
				buildApiResponse(apiResponse, duplicates, valAsString, size, percentageText, nInstances, counter);
                counter++;
			}
			webResponse.dObjects.histogram = builder.toString();
            s_logger.error("DObject web histogram built: " + (System.currentTimeMillis() - startTime));
			setAPIResponse(apiResponse, duplicateObjectSummary, duplicates);
            s_logger.error("DObject web HTML & API object built: " + (System.currentTimeMillis() - startTime));

		} catch (Exception e) {
			s_logger.error("Failed to build duplicate objects: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Appends one table row holding the value, a progress bar, the size and the instance count.
	 * aria-valuenow takes the numeric percentage, while the bar width, tooltip and label all use
	 * the formatted text; every value is inserted as given.
	 */
	public void buildWebResponse(StringBuilder builder, String valAsString, String size, double percentage, String percentageText, String nInstances) {
		builder.append("<tr class=\"item\">")
				.append("<td>").append(valAsString).append("</td>")
				.append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
				.append("<td>").append(size).append("</td>")
				.append("<td>").append(nInstances).append("</td>")
				.append("</tr>");
	}

	public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<Entity> duplicates, String valAsString, String size, String percentageText, String nInstances, int counter) {
		if (apiResponse == null) {
			return;
		}
		// Only positions 0 to 4 become API entities, e.g. eight top duplicates give eight HTML
		// rows but five API entries.
		if (counter < 5) {
			String startText = "<font class=\"ClsName\">";
			String endText = "</font>";
			// plough receives the value with the opening font marker, that marker's length and the
			// closing marker, and its result becomes the entity name.
			String formattedString = ParserUtil.plough(valAsString, startText, startText.length(), endText);
			duplicates.add(new Entity(formattedString, percentageText, size, nInstances));
		}
	}

	/**
	 * Copies detection, reference-histogram availability, count and overhead onto dObjects,
	 * logging cumulative elapsed time after each step.
	 */
	public void buildWebTopSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount) {
        long  startTime = (System.currentTimeMillis());
		webResponse.dObjects.isDetected = isDetected;
		webResponse.dObjects.isReferencesHistogram = heapHtmlBuilder.refChainHB.isDuplicateObjectsReferencesHistogram();
        s_logger.error("DObject isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
        webResponse.dObjects.totalCount = totalCount;
        s_logger.error("DObject totalCount: " + (System.currentTimeMillis() - startTime));
        webResponse.dObjects.overhead = heapHtmlBuilder.statsHB.duplicateObjectsOverhead();
        s_logger.error("DObject overhead: " + (System.currentTimeMillis() - startTime));
	}

	public void buildWebDupTypesSection(WebResponse webResponse) {
        webResponse.dObjects.typeHistogram = TimedWebResponseBuilder.buildDuplicateTypesHistogram(hs.dupOtherObjects.dupObjTypes, generator);
	}


	/**
	 * The reference-chain histogram HTML comes from refChainHB, which also receives the servlet
	 * request.
	 */
	public void buildWebRefHistogramSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
		webResponse.dObjects.referencesHistogram  = heapHtmlBuilder.refChainHB.buildDuplicateObjectsReferencesHistogram(16, request);
	}

	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicateObjectSummary,
                                   String totalCount,  String wastedMemorySize, String wastedMemoryPercentage) {
        // With no API response, the summary stays unfilled. build only reaches this after the
        // not-detected branch has been passed.
        if(apiResponse != null) {
            duplicateObjectSummary.setTotalCount(totalCount);
            duplicateObjectSummary.setWastedMemorySize(wastedMemorySize);
            duplicateObjectSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
        }
	}

	/**
	 * Attaches the list and the summary together. duplicates may be empty here but is always a
	 * list created in build.
	 */
	public void setAPIResponse(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicateObjectSummary,
							   List<Entity> duplicates) {
        if(apiResponse != null) {
            duplicateObjectSummary.setDuplicates(duplicates);
            apiResponse.setDuplicateObjectsSummary(duplicateObjectSummary);
		}
	}

}
