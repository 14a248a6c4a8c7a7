/*
 * Builds the boxed-numbers section of the heap report twice over: HTML and flags in
 * WebResponse.boxedNumbers for the web page, and a BoxedNumbersSummary for the API response when
 * one is given. build first asks statsHB whether boxed numbers were detected. If so, it fills the
 * web top section, the references histogram and the API summary totals, then walks boxedNumByType,
 * turning each type whose overhead reaches generator.minReportedSize into an HTML table row and,
 * for the first five such types, an API Entity. Any exception in build is logged and swallowed, so
 * the caller always continues with whatever fields were already set.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.BoxedNumbersSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class BoxedHTMLBuilder extends BaseHTMLBuilder {

	public BoxedHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	@Override
	public void build(WebResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			// The summary is created before the detection check, so even when nothing is detected
			// the API response gets an empty summary instead of none.
			BoxedNumbersSummary boxedNumberSummary = new BoxedNumbersSummary(); 
			
			boolean isDetected = heapHtmlBuilder.statsHB.isBoxedStatsDetected();
			if(!isDetected) { // API operation done here. as all other actions are unnecessary
				if(apiResponse != null) {
					apiResponse.setBoxedNumbersSummary(boxedNumberSummary);
				}
				return ;
			}
			
			// Each later log message reports the time elapsed since this point, so the numbers add
			// up from stage to stage.
			long startTime = System.currentTimeMillis();
			s_logger.error("Boxed Number isDetected: " + (System.currentTimeMillis() - startTime));

			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			StringBuilder builder = new StringBuilder();
			List<Entity> entities = new ArrayList<Entity>();
			
			String totalCount = heapHtmlBuilder.statsHB.totalBoxedObjects();
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.boxedNumbers().ovhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.boxedNumbers().ovhd);
			
			// The web top section and references histogram are filled before the overhead check
			// below, so the web page gets counts and overhead even when no per-type rows follow.
			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount);
			buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
			
			s_logger.error("Boxed Number reference histogram built: " + (System.currentTimeMillis() - startTime));
			
			buildApiTopSection(apiResponse, boxedNumberSummary, totalCount, wastedMemorySize, wastedMemoryPercentage);
			
			BoxedNumStats boxedNumberStats = hs.boxedNumbers();
			if (boxedNumberStats.ovhd < generator.minReportedSize) {
				// if the overall ovhd due to boxed numbers is small no need
				// to waste cpu cycles
				setAPIResponse(apiResponse, boxedNumberSummary, entities);
				return ;
			}
			
			// counter grows only for types that pass the size filter. The API list therefore holds
			// the first five qualifying types in the order of boxedNumByType, however many smaller
			// types come before them.
			int counter = 0;
			for (ClassStats boxedNum : boxedNumberStats.boxedNumByType) {
				if (boxedNum.ovhd < generator.minReportedSize) {
					continue; // if too small then it doesn't matter
				}
				String size = BytesFormatter.toStringInputInBytes(boxedNum.ovhd);
				double percentage = generator.f.percentDouble(boxedNum.ovhd);
				String percentageText = generator.f.percentText(boxedNum.ovhd);
				String humanFriendlyName = boxedNum.clazz.humanFriendlyName;
				String nInstances = nf.format(boxedNum.numInstances);
				
				// The HTML row and the API entity are built from the same formatted strings, so
				// both outputs show identical values.
				buildWebResponse(builder, humanFriendlyName, percentage, percentageText, size, nInstances);
				buildApiResponse(apiResponse, entities, humanFriendlyName, percentageText, size, nInstances, counter);
				counter++;
			}
			// The histogram is assigned only after the loop, so an exception partway through
			// leaves it unset while the top-section fields stay filled.
			webResponse.boxedNumbers.histogram = builder.toString();
			
			s_logger.error("Boxed Number histogram built: " + (System.currentTimeMillis() - startTime));
			
			setAPIResponse(apiResponse, boxedNumberSummary, entities);
			
			s_logger.error("Boxed Number Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			// The exception is not rethrown, and the finally block logs completion in every case.
			s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
		}
		finally {
			s_logger.error("Boxed objects histogram completed");
		}
	}

	@Override
	public void buildWebResponse(StringBuilder builder, String humanFriendlyName, double percentage, String percentageText, String size, String nInstances) {
		// Produces one table row with four cells: the type name, a progress bar, the size and the
		// instance count. percentageText drives the bar's CSS width, title and label, while the
		// raw percentage goes into aria-valuenow on a 0 to 100 scale.
		builder.append("<tr class=\"item\">")
			.append("<td>")
			.append(humanFriendlyName)
			.append("</td>").append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"
		+ percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
			.append("<td>")
			.append(size)
			.append("</td>")
			.append("<td>")
			.append(nInstances)
			.append("</td>")
			.append("</tr>");
	}

	@Override
	public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<Entity> entities, String humanFriendlyName, String percentageText, String size, String nInstances, int counter) {
		if(apiResponse == null) {
			return ;
		}
		// Counters 0 through 4 are kept, so at most five entities are added. The web rows are not
		// limited this way.
		if (counter < 5) { // Limit list to top 5
			entities.add(new Entity(humanFriendlyName, percentageText, size, nInstances));
		}
	}

	@Override
	public void buildWebTopSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount) {
		// isHistogram comes from isBoxedHistogram, which repeats build's overall-overhead check,
		// so it agrees with whether build goes past that check.
		long startTime = System.currentTimeMillis();
		
		webResponse.boxedNumbers.isDetected = isDetected;
		webResponse.boxedNumbers.isHistogram = isBoxedHistogram();
		s_logger.error("Boxed Number isHistogram: " + (System.currentTimeMillis() - startTime));
		webResponse.boxedNumbers.isReferencesHistogram = heapHtmlBuilder.refChainHB.isBoxedReferencesHistogram();
		s_logger.error("Boxed Number isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
		webResponse.boxedNumbers.totalCount = totalCount;
		s_logger.error("Boxed Number totalCount: " + (System.currentTimeMillis() - startTime));
		
		webResponse.boxedNumbers.overhead = heapHtmlBuilder.statsHB.boxedOverhead();
		s_logger.error("Boxed Number overhead: " + (System.currentTimeMillis() - startTime));
	}

	@Override
	public void buildWebRefHistogramSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
		// The references histogram is produced by refChainHB; this class only stores the result.
		webResponse.boxedNumbers.referencesHistogram = heapHtmlBuilder.refChainHB.buildBoxedReferencesHistogram(13, request);
	}
	
	@Override
	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, BoxedNumbersSummary boxedNumberSummary, String totalCount, String wastedMemorySize, String wastedMemoryPercentage) {
		// When apiResponse is null the summary stays unfilled, which is harmless because it is
		// never attached.
		if(apiResponse != null) {
			
		boxedNumberSummary.setTotalBoxedObjects(totalCount);
		boxedNumberSummary.setWastedMemorySize(wastedMemorySize);
		boxedNumberSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		}
	}
	
	private void setAPIResponse(HeapHeroJSONResponse apiResponse, BoxedNumbersSummary boxedNumberSummary, List<Entity> entities) {
		// Called on both the early-return path and the full path, so the API summary always gets
		// an entity list, possibly an empty one.
		if(apiResponse != null) {
			boxedNumberSummary.setBoxedNumbers(entities);
			apiResponse.setBoxedNumbersSummary(boxedNumberSummary);
		}
	}

	/**
	 * Returns true when the overall overhead reaches minReportedSize and at least one boxed type
	 * exists, even if every type on its own is below the minimum. In that case build emits no
	 * rows. Any exception yields false.
	 */
	public boolean isBoxedHistogram() {
		try {
			BoxedNumStats boxedNumberStats = hs.boxedNumbers();
			if (boxedNumberStats.ovhd < generator.minReportedSize) {
				// if the overall ovhd due to boxed numbers is small no need
				// to waste cpu cycles
				return false;
			}
			
			if (boxedNumberStats.boxedNumByType.size() > 0) {
				return true;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}
}
