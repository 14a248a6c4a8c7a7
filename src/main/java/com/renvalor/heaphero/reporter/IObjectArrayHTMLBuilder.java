/*
 * Produces the inefficient-object-arrays section of a heap report, both as fields and an HTML
 * table on the WebResponse and as an InefficientSummary for the JSON API. build first checks the
 * detection flag; when it is false, only an empty summary reaches the API response and the web
 * section is left alone. Otherwise it fills the web top section and reference histogram, copies
 * totals and wasted memory into the summary, then turns each top bad object array record into a
 * table row and, for the first five, an API entity. All API work is skipped when apiResponse is
 * null.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IObjectArrayHTMLBuilder extends BaseHTMLBuilder {

	/**
	 * Records cumulative timing checkpoints and failures, all at error level.
	 */
	protected static final Logger s_logger = LogManager.getLogger(IObjectArrayHTMLBuilder.class);

	public IObjectArrayHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	@Override
	public void build(WebResponse webResponse, HeapHeroJSONResponse apiResponse,
					  HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			InefficientSummary inefficientSummary = new InefficientSummary();
			boolean isDetected = heapHtmlBuilder.statsHB.isIneffficientObjectArraysDetected();
			if( !isDetected) {
				// The summary is freshly constructed with no fields set, so the API receives a
				// blank summary.
				if (apiResponse != null) {
					apiResponse.setInefficientObjectArraysSummary(inefficientSummary);
				}
				return;
			}
			// Each timing log below measures from this single start, giving running totals in
			// milliseconds.
			long s = System.currentTimeMillis();
			s_logger.error( "IObjectArray isDetected: " + (System.currentTimeMillis() - s));

			StringBuilder builder = new StringBuilder();
			List<InefficientEntity> inefficientEntities = new ArrayList<>();
			// Totals are preformatted strings from statsHB; wasted memory is the total ovhd of
			// badObjArrays, formatted once as bytes and once as a percentage.
			String totalCount = heapHtmlBuilder.statsHB.totalObjectArraysCount();
			String inefficientCount = heapHtmlBuilder.statsHB.ineffficientObjectArraysCount();
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badObjArrays().ovhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badObjArrays().ovhd);

			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount, inefficientCount);

			buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
			s_logger.error( "IObjectArray reference histogram built: " + (System.currentTimeMillis() - s));

			buildApiTopSection(apiResponse, inefficientSummary, totalCount, inefficientCount,
					wastedMemorySize, wastedMemoryPercentage);

			// This reads the stats through the builder's own hs field, while the figures above go
			// through heapHtmlBuilder.hs.
			BadContainerStats.BadContainerRec[] topBCs = hs.badObjArrays().topBadContainers(generator.minReportedSize);
			// With no records, an empty entity list is still attached, and
			// webResponse.iObjectArrays.histogram stays unassigned.
			if (topBCs.length <= 0) {
				setAPIResponse(apiResponse, inefficientSummary, inefficientEntities);
				return;
			}

			int counter = 0;

			for (BadContainerStats.BadContainerRec bcr : topBCs) {
				String size = BytesFormatter.toStringInputInBytes(bcr.ovhd);
				double percentage = generator.f.percentDouble(bcr.ovhd);
				String percentageText = generator.f.percentText(bcr.ovhd);

				String humanFriendlyName = bcr.clazz.humanFriendlyName;
				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(bcr.kind);

				String unitPercentage = generator.getPercent(bcr);
				// An exact "0%" from getPercent is displayed as "< 0.1%"; "3%" would stay "3%".
				unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;

				// For "3%" and name "Object[]", problem reads "3% of Object[] " plus the kind
				// summary, with the name left unescaped.
				String problem = unitPercentage + " of " + humanFriendlyName + " " + histogramSummaryString;

				// The String parameters here are ordered differently from the collections builder,
				// and the compiler cannot catch a swap between them.
				buildWebResponse(builder, unitPercentage, histogramSummaryString, humanFriendlyName,
						percentageText, percentage, size);

				// Here problem comes before size, which is the reverse of the collections
				// builder's argument order.
				buildAPIResponse(apiResponse, inefficientEntities, problem, size, percentageText, counter);

				counter++;
			}

			webResponse.iObjectArrays.histogram = builder.toString();
			s_logger.error("IObjectArray histogram built: " + (System.currentTimeMillis() - s));
			setAPIResponse(apiResponse, inefficientSummary, inefficientEntities);
			s_logger.error("IObjectArray Web HTML & API object built: " +
					(System.currentTimeMillis() - s));
		} catch (Exception e) {
			s_logger.error("Failed to build inefficient object arrays: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Emits one row with three cells: the description, a progress bar, and the size. The name is
	 * escaped, and percentageText is used as the width, the tooltip and the label, so "3%" gives
	 * width:3%.
	 */
	public void buildWebResponse(StringBuilder builder,
								 String unitPercentage,
								 String histogramSummaryString,
								 String humanFriendlyName,
								 String percentageText,
								 double percentage,
								 String size) {
		builder.append("<tr class=\"item\">")
				.append("<td>")
				.append(unitPercentage).append(" of " + escapeHtml(humanFriendlyName) + " " + histogramSummaryString)
				.append("</td>")
				.append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" "
						+ "aria-valuenow=\""+ percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText
						+ "</div></div></td>")
				.append("<td>")
				.append(size)
				.append("</td>")
				.append("</tr>");
	}

	/**
	 * Replaces <, >, &, double and single quotes with entities, turning "a<b" into "a&lt;b". A
	 * null input returns null, which concatenates as "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) return null;
		// Starts at the input length and grows as entities are appended.
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public void buildAPIResponse(HeapHeroJSONResponse apiResponse,
						   List<InefficientEntity> inefficientEntities,
						   String problem,
						   String size,
						   String percentageText,
						   int counter) {
		// A null API response leaves the entity list untouched.
		if (apiResponse == null) return;

		// Only positions 0 to 4 are added; later records appear only in the HTML table.
		if (counter < 5) inefficientEntities.add(
				new InefficientEntity(problem, size, percentageText));
	}

	/**
	 * Sets the flags, counts and overhead on webResponse.iObjectArrays; isHistogram is computed
	 * before isReferencesHistogram here.
	 */
	public void buildWebTopSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected,
							String totalCount, String inefficientCount) {
		long s = System.currentTimeMillis();
		webResponse.iObjectArrays.isDetected = isDetected;

		webResponse.iObjectArrays.isHistogram = isInefficientObjectArraysHistogram(heapHtmlBuilder);
		s_logger.error("IObjectArray isHistogram: " + (System.currentTimeMillis() - s));

		webResponse.iObjectArrays.isReferencesHistogram = heapHtmlBuilder.refChainHB.isInefficientObjectArraysReferencesHistogram();
		s_logger.error("IObjectArray isReferencesHistogram: " + (System.currentTimeMillis() - s));

		webResponse.iObjectArrays.totalCount = totalCount;
		s_logger.error("IObjectArray totalCount: " + (System.currentTimeMillis() - s));

		webResponse.iObjectArrays.inefficientCount = inefficientCount;
		s_logger.error("IObjectArray inefficientCount: " + (System.currentTimeMillis() - s));

		// The overhead comes from statsHB rather than from the wastedMemorySize computed in build.
		webResponse.iObjectArrays.overhead = heapHtmlBuilder.statsHB.ineffficientObjectArraysOverhead();
		s_logger.error("IObjectArray overhead: " + (System.currentTimeMillis() - s));
	}

	/**
	 * Delegates to refChainHB, passing 9 and the request through as given.
	 */
	public void buildWebRefHistogramSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder,HttpServletRequest request) {
		webResponse.iObjectArrays.referencesHistogram = heapHtmlBuilder.refChainHB
				.buildInefficientObjectArraysReferencesHistogram(9,request);
	}

	/**
	 * Populates the summary's four top figures only when an API response exists.
	 */
	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientSummary,
						    String totalCount, String inefficientCount, String wastedMemorySize,
						    String wastedMemoryPercentage) {
		if (apiResponse != null) {
			inefficientSummary.setTotal(totalCount);
			inefficientSummary.setInefficientCount(inefficientCount);
			inefficientSummary.setWastedMemorySize(wastedMemorySize);
			inefficientSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		}
	}

	/**
	 * Called on both the empty-records and full paths, so the entity list is always set before the
	 * summary is attached.
	 */
	private void setAPIResponse(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientSummary,
						 List<InefficientEntity> inefficientEntities) {
		if (apiResponse != null) {
			inefficientSummary.setInefficientEntities(inefficientEntities);
			apiResponse.setInefficienctObjectArraysSummary(inefficientSummary);
		}
	}

	/**
	 * Delegates the decision to TimedWebResponseBuilder.isHistogram with the bad object array
	 * stats and this builder's generator.
	 */
	public boolean isInefficientObjectArraysHistogram(HeapHTMLBuilders heapHtmlBuilders) {
		return TimedWebResponseBuilder.isHistogram(heapHtmlBuilders.hs.badObjArrays(), generator);
	}
}
