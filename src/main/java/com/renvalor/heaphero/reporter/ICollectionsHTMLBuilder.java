/*
 * Builds the inefficient-collections section of a heap report in two forms: fields plus an HTML
 * table on the WebResponse, and an InefficientSummary for the JSON API response. build checks the
 * detection flag first. When nothing is detected, it attaches an empty summary to the API
 * response, if there is one, and leaves the web section untouched. Otherwise it fills the web top
 * section and reference histogram, copies counts and wasted memory into the summary, then walks
 * the top bad containers, appending one table row per record and adding the first five as API
 * entities. A null apiResponse skips every API step.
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

public class ICollectionsHTMLBuilder extends BaseHTMLBuilder {

	/**
	 * Used for elapsed-time checkpoints as well as failures, all at error level.
	 */
	protected static final Logger s_logger = LogManager.getLogger(ICollectionsHTMLBuilder.class);

	public ICollectionsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	@Override
	public void build(WebResponse webResponse, HeapHeroJSONResponse apiResponse,
					  HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			InefficientSummary inefficientSummary = new InefficientSummary();
			boolean isDetected = heapHtmlBuilder.statsHB.isIneffficientCollectionsDetected();
			if( !isDetected) {
				// No setter has been called on inefficientSummary here, so the API gets a blank
				// summary.
				if (apiResponse != null) {
					apiResponse.setInefficientCollectionsSummary(inefficientSummary);
				}
				return;
			}
			// Every later timing message subtracts this same start, so the logged numbers are
			// cumulative milliseconds rather than per-step costs.
			long s = System.currentTimeMillis();
			s_logger.error( "ICollection isDetected: " + (System.currentTimeMillis() - s));

			List<InefficientEntity> inefficientEntities = new ArrayList<>();
			StringBuilder builder = new StringBuilder();
			// Counts arrive already formatted as strings from statsHB; the wasted memory below is
			// the total ovhd of badCollections, rendered once as bytes and once as a percentage by
			// the generator's formatter.
			String totalCount = heapHtmlBuilder.statsHB.totalCollectionsCount();
			String inefficientCount = heapHtmlBuilder.statsHB.ineffficientCollectionsCount();
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badCollections().ovhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badCollections().ovhd);

			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount, inefficientCount);

			buildWebRefHistogram(webResponse, heapHtmlBuilder, request);
			s_logger.error( "ICollection reference histogram built: " + (System.currentTimeMillis() - s));

			buildApiTopSection(apiResponse, inefficientSummary, totalCount, inefficientCount,
					wastedMemorySize, wastedMemoryPercentage);

			// The records are whatever topBadContainers returns for the generator's
			// minReportedSize.
			BadContainerStats.BadContainerRec[] topBCs = heapHtmlBuilder.hs.badCollections()
					.topBadContainers(generator.minReportedSize);
			// With no records, the summary still gets an empty entity list attached, and
			// webResponse.iCollections.histogram is never assigned.
			if (topBCs.length <= 0) {
				setAPIResponse(apiResponse, inefficientSummary, inefficientEntities);
				return;
			}

			int counter = 0;

			for (BadContainerStats.BadContainerRec bcr : topBCs) {
				String size = BytesFormatter.toStringInputInBytes(bcr.ovhd);
				// The same overhead is kept as a double for the progress bar's aria-valuenow and
				// as text for its width and label.
				double percentage = generator.f.percentDouble(bcr.ovhd);
				String percentageText = generator.f.percentText(bcr.ovhd);

				String unitPercentage = generator.getPercent(bcr);
				// A getPercent result of exactly "0%" is shown as "< 0.1%"; any other value, such
				// as "12%", passes through unchanged.
				unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;

				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(bcr.kind);
				String humanFriendlyName = bcr.clazz.humanFriendlyName;

				// For unitPercentage "12%" and name "HashMap", problem becomes "12% of HashMap "
				// followed by the kind summary; unlike the HTML row, the name is not escaped here.
				String problem = unitPercentage + " of " + humanFriendlyName + " " + histogramSummaryString;

				buildInefficientWebResponse(builder, humanFriendlyName, histogramSummaryString, unitPercentage,
						percentage, percentageText, size);

				// The counter is passed so that only records at positions 0 to 4 become API
				// entities.
				buildAPIResponse(apiResponse, inefficientEntities, size, percentageText, problem, counter);

				counter++;
			}

			webResponse.iCollections.histogram = builder.toString();
			s_logger.error("ICollection histogram built: " + (System.currentTimeMillis() - s));
			setAPIResponse(apiResponse, inefficientSummary, inefficientEntities);
			s_logger.error("ICollection web HTML & API object built: " +
					(System.currentTimeMillis() - s));
		} catch (Exception e) {
			s_logger.error("Failed to build inefficient collections: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Appends one table row with three cells: the description, a warning-styled progress bar, and
	 * the byte size. Only humanFriendlyName is escaped. percentageText serves as the CSS width,
	 * the tooltip and the visible label, so "12%" yields width:12%.
	 */
	public void buildInefficientWebResponse(StringBuilder builder,
											String humanFriendlyName,
											String histogramSummaryString,
											String unitPercentage,
											double percentage,
											String percentageText,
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
	 * Escapes the five HTML-significant characters, so "Map<K,V>" becomes "Map&lt;K,V&gt;". Null
	 * returns null, which string concatenation in the caller renders as "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) return null;
		// Sized to the input length; the buffer grows when an entity replaces a character.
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
						   String size,
						   String percentageText,
						   String problem,
						   int counter) {
		// Without an API response the entity list is never touched.
		if (apiResponse == null) return;

		// Records after the fifth are still rendered in the HTML table but are left out of the API
		// list.
		if (counter < 5) inefficientEntities.add(
				new InefficientEntity(problem, size, percentageText));
	}

	/**
	 * Fills the detection flag, the two histogram flags, the counts and the overhead on
	 * webResponse.iCollections; each log shows milliseconds since this method started.
	 */
	public void buildWebTopSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected,
							String totalCount, String inefficientCount) {
		long s = System.currentTimeMillis();
		webResponse.iCollections.isDetected = isDetected;

		webResponse.iCollections.isReferencesHistogram = heapHtmlBuilder.refChainHB.isInefficientCollectionReferencesHistogram();
		s_logger.error("ICollection isReferencesHistogram: " + (System.currentTimeMillis() - s));

		webResponse.iCollections.isHistogram = isInefficientCollectionsHistogram(heapHtmlBuilder);
		s_logger.error("ICollection isHistogram: " + (System.currentTimeMillis() - s));

		webResponse.iCollections.totalCount = totalCount;
		s_logger.error("ICollection totalCount: " + (System.currentTimeMillis() - s));

		webResponse.iCollections.inefficientCount = inefficientCount;
		s_logger.error("ICollection inefficientCount: " + (System.currentTimeMillis() - s));

		// The overhead string comes from statsHB, not from the wastedMemorySize computed in build.
		webResponse.iCollections.overhead = heapHtmlBuilder.statsHB.ineffficientCollectionsOverhead();
		s_logger.error("ICollection overhead: " + (System.currentTimeMillis() - s));
	}

	/**
	 * Delegates the reference-chain histogram to refChainHB, passing 7 and the request through
	 * unchanged.
	 */
	public void buildWebRefHistogram(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder,HttpServletRequest request) {
		webResponse.iCollections.referencesHistogram = heapHtmlBuilder.refChainHB
				.buildInefficientCollectionReferencesHistogram(7,request);
	}

	/**
	 * Writes the four top-level figures into the caller's summary, which setAPIResponse attaches
	 * later.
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
	 * Used on both the empty-records path and the normal path, so the summary always carries an
	 * entity list when apiResponse is present.
	 */
	private void setAPIResponse(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientSummary,
						 List<InefficientEntity> inefficientEntities) {
		if (apiResponse != null) {
			inefficientSummary.setInefficientEntities(inefficientEntities);
			apiResponse.setInefficientCollectionsSummary(inefficientSummary);
		}
	}

	/**
	 * The decision is delegated to TimedWebResponseBuilder.isHistogram using the bad-collection
	 * stats and this builder's generator.
	 */
	public boolean isInefficientCollectionsHistogram(HeapHTMLBuilders heapHtmlBuilders) {
		return TimedWebResponseBuilder.isHistogram(heapHtmlBuilders.hs.badCollections(), generator);
	}
}
