/*
 * Turns heap object clusters into ReferenceChain records and renders those records as HTML table
 * rows for a reference histogram. buildReferenceChains walks the first cluster list and calls
 * buildReferenceChain for each cluster. That method prints the cluster's reverse reference chain
 * into a FormattedOutputBuffer and hands the text, with the cluster's summary and table, to a
 * RefChainParser method chosen by problem type. buildReferenceHistogram then writes one linked row
 * per chain through buildReferenceHistogramRow, whose two helpers turn a percentage string into
 * display text and a float. The list-level methods log failures and either skip the item or return
 * null or an empty string.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InefficientTypeHelper {

    protected static final Logger s_logger = LogManager.getLogger(InefficientTypeHelper.class);

    /**
     * Query-parameter name under which the problem type code is sent in the reference-page link.
     */
    public static final String TYPE = "type";

	/**
	 * Needs cluster.aggrParent to be non-null. Exceptions are not caught here and reach the
	 * caller, which in buildReferenceChains logs and skips the cluster.
	 */
	public static ReferenceChain buildReferenceChain(ReportGenerator generator,
            HeapStats hs,
            FinalObjCluster cluster,
            ProblemType pt) {

		long startTime = System.currentTimeMillis();

        String extra;
        boolean collapseExtraPrint;
        // Clusters with matching clusters get their matching-clusters table as the extra printout,
        // collapsed; the rest get a GC-root stack-trace button, not collapsed.
        if (cluster.matchingClusters != null) {
            extra = generator.getMatchingClustersTablePrintout(cluster);
            collapseExtraPrint = true;
        } else {
            extra = generator.getRootStackTraceButtonIfPossible(cluster.aggrParent.getGCRoot());
            collapseExtraPrint = false;
        }

	    FormattedOutputBuffer b = new FormattedOutputBuffer();
	    b.printReverseRefChain(cluster.aggrParent.getReverseChain(hs.heap, generator.f),extra, collapseExtraPrint);

		String formattedOutput = b.getOutput();

		s_logger.error("Build Reference Chain SuperPowerk took: "+((System.currentTimeMillis() - startTime)));
		// Reset so the timing and the 500 ms threshold in the finally block cover only the parsing
		// step.
		startTime = System.currentTimeMillis();

		try {
	        // DUPLICATE_STRINGS uses the duplicate-summary parser and six other types share
	        // parseRefChain; any other type falls through to return null, which
	        // buildReferenceChains treats as nothing to add.
	        switch (pt) {
	        case DUPLICATE_STRINGS:
	            return RefChainParser.parseDuplicateSummaryText(cluster.summary, formattedOutput, cluster.table);
	        case INEFFICIENT_COLLECTIONS:
	        case INEFFICIENT_OBJ_ARRAYS:
	        case INEFFICIENT_PRIMITIVE_ARRAYS:
	        case BOXED_NUMBERS:
	        case DUPLICATE_OBJECTS:
	        case DUPLICATE_PRIMITIVE_ARRAYS:
	            return RefChainParser.parseRefChain(cluster.summary, formattedOutput, cluster.table);
	        }

	        return null;
		}

		finally {
			long timeTaken = System.currentTimeMillis() - startTime;
			s_logger.error("Build Reference Chain localPower took: "+timeTaken);
			// A parse slower than 500 ms causes the full summary, formatted chain and table to be
			// logged.
			if (timeTaken > 500) {
				s_logger.error("This is the payload: "+cluster.summary+"\n"+formattedOutput+"\n"+cluster.table);
			}
		}
	}

	/**
	 * Only clusters[0] is read; other entries in the array are ignored. Returns null when that
	 * list is empty, or when anything outside the per-cluster loop throws, such as a null array.
	 */
	public static List<ReferenceChain> buildReferenceChains(ReportGenerator generator,
            HeapStats hs,
            List<FinalObjCluster>[] clusters,
            ProblemType pt) {

		long startTime = System.currentTimeMillis();

		try {
	        if (clusters[0].isEmpty()){
	        	return null;
	        }

	        s_logger.error("Cluster 0 size: "+clusters[0].size());

		    List<ReferenceChain> referenceChains = new ArrayList<>();

		    // A cluster that throws or yields null is skipped, so the result can be shorter than
		    // clusters[0].
		    for (FinalObjCluster cluster : clusters[0]) {
		    	try {
		    		ReferenceChain childReferenceChain = buildReferenceChain(generator, hs, cluster, pt);
		            if (childReferenceChain == null) {
		                continue;
		            }

		            referenceChains.add(childReferenceChain);
		    	}

		    	catch (Exception e) {
		    		s_logger.error("Failed to build a summary record: " + ExceptionUtil.getDetails(e));
		    	}
		    }

		    return referenceChains;
		}

		catch (Exception e) {
			s_logger.error("Failed to build buildReferenceSummaries: " + ExceptionUtil.getDetails(e));
			return null;
		}

		finally {
			s_logger.error("Building Reference Chain took: "+((System.currentTimeMillis() - startTime)));
		}
	}


	/**
	 * Returns an empty string for a null list or on failure, otherwise the concatenated rows in
	 * list order.
	 */
	public static String buildReferenceHistogram(List<ReferenceChain> referenceChains, ProblemType pt,HttpServletRequest request) {

		try {
		    if (referenceChains == null) {
		        return "";
		    }

		    // counter becomes the id in each row's link. It advances after every call that
		    // returns, and buildReferenceHistogramRow catches its own exceptions, so it tracks the
		    // chain's index in the list.
		    int counter = 0;
		    StringBuilder builder = new StringBuilder();

		    for (ReferenceChain summary : referenceChains) {
		    	try {
		    		buildReferenceHistogramRow(summary, counter,pt,builder,request);
		    		counter++;
		    	}

		    	catch (Exception e) {
		    		s_logger.error("Failed to build a buildHistogram record: "+counter +", "+ ExceptionUtil.getDetails(e));
		    	}
		    }

		    return builder.toString();
		}

		catch (Exception e) {
			s_logger.error("Failed to build buildHistogram: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

    /**
     * Appends a row with a linked first tree node, a progress bar and the size. The return value
     * is the builder's entire contents so far, not just this row, and the caller ignores it.
     */
    public static String buildReferenceHistogramRow(ReferenceChain summary, int id, ProblemType problemType, StringBuilder builder,
                                                     HttpServletRequest request) {
        try {

            String displayPercentage = displayWithPercent(summary.percentage);
            // Example: a percentage of '12.5' displays as '12.5%' and gives 12.5 for aria-valuenow
            // and the tooltip.
            float numericPercentage = convertToNumeric(summary.percentage);

            String ycParam = AppOffering.isYCrashReport(request) ? "&"+ ReportURL.ycParam(request) : "";

            builder.append("<tr class=\"item\">")
                .append("<td>")
                .append("<a target=\"_blank\" href=\"./heap-report-type-reference.jsp?id=" + id + "&"
                    + TYPE + "=" + problemType.getCode() + ReportURL.ycParam(request) +"\"><u>")
                .append(summary.referenceTreeFirstNode)
                .append(" <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>")
                .append("</u></a>")
                .append("</td>")
                .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""
                    + numericPercentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + displayPercentage
                    + "\" title=\"" + numericPercentage + "\">" + displayPercentage + "</div></div></td>")
                .append("<td>")
                .append(summary.size)
                .append("</td>")
                .append("</tr>");

            return builder.toString();
        }

        catch (Exception e) {
            s_logger.error("Failed to refine the Summary String: " + ExceptionUtil.getDetails(e));
            return "";
        }

    }

    /**
     * Trims, cuts at the first '%' and parses the rest, so ' 3.2% ' gives 3.2. Null or unparseable
     * text such as 'n/a' gives 0.0 instead of an exception.
     */
    public static float convertToNumeric(String percentage) {
        try {
            String strippedOfPercent = percentage.trim();
            int percentagePos = strippedOfPercent.indexOf("%");
            if (percentagePos != -1) {
                strippedOfPercent = strippedOfPercent.substring(0, percentagePos);
            }

            return Float.valueOf(strippedOfPercent);
        } catch (Exception e) {
            return 0.0F;
        }
    }

    /**
     * Appends '%' only when absent, so '7' becomes '7%' and '7%' stays; a null input throws inside
     * the try and null is returned.
     */
    public static String displayWithPercent(String percentage){
        try {
            return percentage.contains("%") ? percentage : percentage + "%";
        }
        catch (Exception e) {
            return percentage;
        }
    }
}
