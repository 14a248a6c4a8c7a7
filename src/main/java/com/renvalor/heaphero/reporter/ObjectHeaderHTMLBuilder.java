/*
 * Builds the object-header section by ranking classes by the header overhead their instances
 * carry, which is instance count times the fixed per-object overhead. It renders one HTML row per
 * class and, when an API response is present, fills an ObjectsHeaderSummary with the first five
 * classes plus totals. The header size text, detection flag and total size for the web side come
 * from heapHtmlBuilder.statsHB, while the API total is recomputed here from perObjOvhd times the
 * count of all objects. Numbers are formatted with the US-locale nf field, and buildAPIResponse
 * parses the average size back from that same text, so both steps must use nf.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectHeader;
import com.renvalor.heaphero.api.pojo.ObjectsHeaderSummary;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectHeaderHTMLBuilder extends BaseHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(ObjectHeaderHTMLBuilder.class);
    /**
     * A NumberFormat instance is not synchronized, so one builder should not format from several
     * threads at once.
     */
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

    public ObjectHeaderHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    public void build(WebResponse webResponse, HeapHeroJSONResponse apiResponse, ProblemPrinter rcaReport, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {

        try {
            StringBuilder builder = new StringBuilder();
            ObjectsHeaderSummary objectsHeaderSummary = new ObjectsHeaderSummary();
            List<ObjectHeader> objectHeaders = new ArrayList<>();

            // Object header size related
            long startTimestamp = System.currentTimeMillis();
            int perObjOvhd = hs.fixedPerObjectOvhd();
            String objectHeaderSize = heapHtmlBuilder.statsHB.objectHeaderSize();

            int counter = 0;
            // Casting both factors to long before multiplying keeps large counts exact, e.g.
            // 200,000,000 instances times 16 bytes is 3,200,000,000, which exceeds int range.
            List<ClassStats> classesByHeaderSize = hs.objHistogram()
                    .sortedByClassStatsMetrics(generator.minReportedSize,
                            (cs) -> (long) cs.numInstances * (long) perObjOvhd);
            // Logs the elapsed milliseconds of the sort at error level.
            s_logger.error("ObjectHeaderSize SuperPower sorting took: " + (System.currentTimeMillis() - startTimestamp));


            // web response and API response build
            for (ClassStats cs : classesByHeaderSize) {
                // Recomputes the same metric the sort used, so row values match the ranking order.
                long perClassOvhd = (long) cs.numInstances * (long) perObjOvhd;
                // The raw double feeds the progress bar's aria-valuenow, while the text form sets
                // its width and label.
                String percentage = String.valueOf(generator.f.percentDouble(perClassOvhd)); // for API
                String percentageText = generator.f.percentText(perClassOvhd); // for UI
                String humanFriendlyName = cs.clazz.humanFriendlyName;
                String numInstances = nf.format(cs.numInstances);
                String avgObjSize = nf.format(cs.avgObjSize());

                // build web response
                buildWebResponse(builder, humanFriendlyName, perClassOvhd, percentage, percentageText, avgObjSize, numInstances);

                // build API
                buildAPIResponse(apiResponse, objectHeaders, humanFriendlyName, percentageText, perClassOvhd, avgObjSize, numInstances,
                        counter);

                counter++;
            }

            // web response part
            webResponse.objectHeadersResponse.isObjectHeadersDetected = heapHtmlBuilder.statsHB.isObjectHeadersDetected();
            webResponse.objectHeadersResponse.ObjectHeaderSize = objectHeaderSize;
            webResponse.objectHeadersResponse.allHeaderSize = heapHtmlBuilder.statsHB.totalSizeOfObjectHeaders();
            webResponse.objectHeadersResponse.objectHeadersHistogram = builder.toString();

            // API response
            if (apiResponse != null) {
                // For example, a 16-byte overhead across 1,000,000 objects gives 16,000,000 bytes.
                long totalOvhd = perObjOvhd * hs.numAllObjs();
                String totalHeadersSize = BytesFormatter.toStringInputInBytes(totalOvhd);
                // This uses heapHtmlBuilder's generator for the percentage rather than this
                // builder's own.
                String totalHeadersPercentage = heapHtmlBuilder.generator.f.percentText(totalOvhd);

                objectsHeaderSummary.setObjectsHeader(objectHeaders);
                objectsHeaderSummary.setObjectHeaderSize(objectHeaderSize);
                objectsHeaderSummary.setAllHeadersSize(totalHeadersSize);
                objectsHeaderSummary.setAllHeadersPercentage(totalHeadersPercentage);
                apiResponse.setObjectsHeaderSummary(objectsHeaderSummary);
            }

            s_logger.error("ObjectHeaderSize web HTML and API object built: " + (System.currentTimeMillis() - startTimestamp));

        } catch (Exception e) {
            s_logger.error("Failed to build object header summary: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds one web response table row for a class.
     * @param builder
     * @param humanFriendlyName
     * @param perClassOvhd
     * @param percentage
     * @param percentageText
     * @param avgObjSize
     * @param numInstances
     */
    public void buildWebResponse(StringBuilder builder, String humanFriendlyName, long perClassOvhd, String percentage,
            String percentageText, String avgObjSize, String numInstances) {

        // Five cells per row: class name, percentage bar, total header bytes, average object size
        // and instance count.
        builder.append("<tr class=\"item\">").
                append("<td>").
                append(humanFriendlyName).
                append("</td>").
                append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>").
                append("<td>").
                append(BytesFormatter.toStringInputInBytes(perClassOvhd)).
                append("</td>").
                append("<td>").
                append(avgObjSize).
                append("</td>").
                append("<td>").
                append(numInstances).
                append("</td>").
                append("</tr>");
    }

    /**
     * Builds the API part of apiResponse.
     * @param apiResponse
     * @param objectHeaders
     * @param humanFriendlyName
     * @param apiPercentText
     * @param perClassOvhd
     * @param avgObjSize
     * @param numInstances
     * @param counter
     * @throws ParseException
     */
    public void buildAPIResponse(HeapHeroJSONResponse apiResponse, List<ObjectHeader> objectHeaders, String humanFriendlyName, String apiPercentText, long perClassOvhd, String avgObjSize, String numInstances, int counter)
            throws ParseException {

        if (apiResponse == null) {
            return;
        }

        Number number = 0;
        if (counter < 5) {
            String totalHeaderSize = BytesFormatter.toStringInputInBytes(perClassOvhd);
            // Reverses nf's formatting, e.g. "1,234" parses to 1234; if the text has a fraction
            // such as "12.5", longValue truncates it to 12.
            number = nf.parse(avgObjSize);
            long apiAvgObjSize = number.longValue();
            objectHeaders.add(new ObjectHeader(humanFriendlyName, apiPercentText, totalHeaderSize, apiAvgObjSize, numInstances));
        }
    }
}
