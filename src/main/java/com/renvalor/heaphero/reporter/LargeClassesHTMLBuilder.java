/*
 * Builds the large-classes part of the report: a table of classes in the order given by
 * sortedByClassStatsMetrics on inclusive size, a detail page per class showing who references it,
 * and up to five API entities. build first computes reference chains in a SelfMemObjClusterBuilder
 * and then sorts the class stats. For each class it formats percentage, size and instance count,
 * appends a web row, stores a PageDetail keyed by the row counter, and offers the values to the
 * API list. The same counter is the id in the row's link and the key in classDetails, which ties
 * each row to its detail page. Results reach webResponse and apiResponse only after the whole loop
 * finishes.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.SelfMemObjClusterBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

public class LargeClassesHTMLBuilder extends BaseHTMLBuilder {

    protected static final Logger s_logger = LogManager.getLogger(LargeClassesHTMLBuilder.class);

    public LargeClassesHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs,generator);
    }

    public void build(WebResponse webResponse,
                         HeapHeroJSONResponse apiResponse,
                         ProblemPrinter rcaReport,
                         HttpServletRequest request) {

        long startTimestamp = System.currentTimeMillis();

        Map<Integer, PageDetail> classDetails = new HashMap<>();
        List<Entity> entities = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        // The US number format groups digits with commas, so 1234567 instances display as
        // '1,234,567'.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        try{

            SelfMemObjClusterBuilder smb = new SelfMemObjClusterBuilder(hs);
            // Must run before the loop, because buildClassReferences reads each class's clusters
            // from smb via getClustersForClass.
            smb.calculateRefChains(generator.memNums, generator.f);

            s_logger.error("LargeClasses SuperPower RefChains computation took: " + ((System.currentTimeMillis() - startTimestamp)));

            startTimestamp = System.currentTimeMillis();

            // Passes generator.minReportedSize and each class's totalImplInclusiveSize as the
            // metric; the returned order is the table order and fixes each class's counter.
            List<ClassStats> classesBySize = hs.objHistogram()
                .sortedByClassStatsMetrics(generator.minReportedSize,
                    cs1 -> cs1.totalImplInclusiveSize.get());

            s_logger.error("LargeClasses SuperPower sorting took: " + ((System.currentTimeMillis() - startTimestamp)));

            int counter=0;

            startTimestamp = System.currentTimeMillis();

            for (ClassStats cs : classesBySize) {

                // percentage is the raw double as text, used for aria-valuenow and the API entity;
                // percentageText is the formatted form used for the bar's width and label.
                String percentage = String.valueOf(generator.f.percentDouble(cs.totalImplInclusiveSize.get()));
                String percentageText = generator.f.percentText(cs.totalImplInclusiveSize.get());
                String humanFriendlyName = cs.clazz.humanFriendlyName;
                String totalImplInclusiveSize = BytesFormatter.toStringInputInBytes(cs.totalImplInclusiveSize.get());
                String numInstances = numberFormat.format(cs.numInstances);

                buildWebResponse(builder, percentage, percentageText,  humanFriendlyName, totalImplInclusiveSize,
                    numInstances, classDetails,  cs, smb, counter, request);

                buildAPIResponse(apiResponse, entities,  humanFriendlyName,  percentage,  totalImplInclusiveSize,
                    numInstances, counter);
                counter++;
            }

            // Assigned only after the loop; if the loop throws, neither the rows nor classDetails
            // reach webResponse, and the API list is not set.
            webResponse.largeClassesResponse.buildLargeClasses= builder.toString();
            webResponse.largeClassesResponse.classDetails= classDetails;

            if(apiResponse!=null)
                apiResponse.setLargeClasses(entities);

            s_logger.error("LargeClasses StringBuilding took: " + ((System.currentTimeMillis() - startTimestamp)));
        }

        catch (Exception e) {
            s_logger.error("Failed to buildObjecStatsTable(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Besides the four-cell row, this computes the class's full detail page, title and reference
     * trees, right away, so every listed class costs a reference-chain render.
     */
    public void buildWebResponse(StringBuilder builder, String percentage, String percentageText,  String humanFriendlyName,
                            String totalImplInclusiveSize,
                            String numInstances,
                            Map<Integer, PageDetail> classDetails,
                            ClassStats cs, SelfMemObjClusterBuilder smb, int counter,HttpServletRequest request) {

        builder.append("<tr class=\"item\">")
            .append("<td>")
            .append("<a target=\"_blank\" href=\"./heap-report-a-class.jsp?id="+counter+ReportURL.ycParam(request)
                +"\"><u>")
            .append(Entities.escape(humanFriendlyName))
            .append(" <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>")
            .append("</u></a>")
            .append("</td>")
            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""
                + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText
                + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
            .append("<td>")
            .append(totalImplInclusiveSize)
            .append("</td>")
            .append("<td>")
            .append(numInstances)
            .append("</td>")
            .append("</tr>");

        PageDetail classDetail = new PageDetail();

        classDetail.title = buildClassReferencesTitle(cs);
        classDetail.content = buildClassReferences(cs,smb);
        // Keyed by counter, which matches the id in the row link, so within one build a later
        // class never overwrites an earlier one.
        classDetails.put(counter,classDetail);

    }

    /**
     * Keeps only the first five classes for the API: counters 0 to 4 are added and later ones
     * dropped; nothing happens when apiResponse is null.
     */
    public void buildAPIResponse(HeapHeroJSONResponse apiResponse, List<Entity> entity, String humanFriendlyName, String percentage,
                                 String totalImplInclusiveSize, String numInstances, int counter) {

        if (apiResponse == null) {
            return;
        }
        if (counter < 5) {
            entity.add(new Entity(humanFriendlyName, percentage, totalImplInclusiveSize, numInstances));
        }
    }


	/**
	 * Produces text like 'Who reference <size> (<percent>) of <class>? ' from the inclusive size;
	 * any exception yields a fixed apology message instead.
	 */
	public String buildClassReferencesTitle(ClassStats cs) {

		try{
			String percentageText = generator.f.percentText(cs.totalImplInclusiveSize.get());
			return "Who reference "+ BytesFormatter.toStringInputInBytes(cs.totalImplInclusiveSize.get())
					+ " ("+percentageText+") of "+
					cs.clazz.humanFriendlyName+"? ";
		}

		catch(Exception e) {
			s_logger.error("Failed to buildClassReferencesTitle(): " + ExceptionUtil.getDetails(e));
			return "Sorry! Failed to report. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
		}
	}

	/**
	 * Returns an empty string when the class has no clusters, and a fixed apology message when the
	 * lookup itself fails.
	 */
	public String buildClassReferences(ClassStats cs,SelfMemObjClusterBuilder smb) {
	    try {
	        List<FinalObjCluster>[] clusters = smb.getClustersForClass(cs.clazz);

            if (clusters == null || clusters[0].isEmpty()) {
                return "";
            }

            StringBuilder refChains = new StringBuilder();

            // Only the first cluster list is rendered. Each panel is built in its own childBuilder
            // and appended only after the tree HTML succeeds, so a failing cluster leaves no
            // partial markup.
            for (FinalObjCluster cluster : clusters[0]) {
                StringBuilder childBuilder = new StringBuilder();

                try {
                    List<String> elements = cluster.aggrParent.getReverseChain(hs.heap, generator.f);
                    childBuilder.append("<div class=\"panel_tree\"><h3 class=\"panel-tree-heading\">"+ getSummary(cluster.summary)+" of "+Entities.escape(cs.clazz.humanFriendlyName)+"</h3>");
                    String objectTree = TypeRefResponseExtractor.buildObjTreeHTML(elements);
                    childBuilder.append(objectTree);
                    childBuilder.append("</div>");
                    refChains.append(childBuilder);
                }

                catch (Exception e) {
                    // a cluster that can't be rendered is skipped
                }

            }

            return refChains.toString();
        }

        catch (Exception e) {
            s_logger.error("Failed to buildClassRefString(): " + ExceptionUtil.getDetails(e));
            return "Sorry! Failed to report. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
        }
    }

	/**
	 * Keeps the text before the first colon, e.g. '3 instances: detail' becomes '3 instances'.
	 * Without a colon the whole string is returned, and null throws.
	 */
	public static String getSummary(String rawSummary) {
	    int pos = rawSummary.indexOf(":");
	    if (pos == -1) {
	        return rawSummary;
        }

	    return rawSummary.substring(0, pos);
    }

	/**
	 * Parses the HTML with jsoup and joins the text of the first font element with class ClsName
	 * and the first with class FldName, e.g. 'Foo' and 'bar' give 'Foo.bar'. If either is absent,
	 * get(0) throws IndexOutOfBoundsException.
	 */
	public static String fullyQualifiedField(String rawString) {
		Document doc = Jsoup.parse(rawString);
		Elements className = doc.select("font[class=ClsName]");
		Elements fieldName = doc.select("font[class=FldName]");

		return className.get(0).text()+"."+fieldName.get(0).text();
	}
}
