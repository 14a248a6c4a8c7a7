/*
 * Builds the duplicate-strings section of a heap report, filling the web response with HTML table
 * rows and the JSON API response with a summary and up to five entries. build is the entry point:
 * it first checks the detection flag from the statistics builder, then computes the shared summary
 * figures once and hands them to both the web and API helpers. It then walks the selected
 * duplicate strings, reading each value from the heap. It builds one HTML row and possibly one API
 * entity per string, and attaches the API summary last. A null API response is tolerated
 * throughout; only the web side is then filled.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.DuplicatesSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DuplicateStringHTMLBuilder extends BaseHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(DuplicateStringHTMLBuilder.class);

    public DuplicateStringHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);

    }

    /**
     * Fills webResponse.dStrings and, when apiResponse is non-null, its duplicate-strings summary.
     * Any exception is logged and swallowed, so a failure part-way leaves whatever fields were
     * already set.
     */
    public void build(WebResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            DuplicatesSummary duplicateStringSummary = new DuplicatesSummary();
            boolean isDetected = heapHtmlBuilder.statsHB.isDuplicateStringsDetected();
            // When nothing is detected the web response is left untouched and the API gets a
            // summary holding only its defaults.
            if (!isDetected) {
                //if flag is false, then it can be simply set to DuplicatesSummary with all defaults
                if (apiResponse != null) {
                    apiResponse.setDuplicateStringsSummary(duplicateStringSummary);
                }
                return;
            }

            // The log lines below report elapsed milliseconds since this point for each stage.
            long startTime = System.currentTimeMillis();
            s_logger.error("DString isDetected: " + (System.currentTimeMillis() - startTime));

            StringBuilder builder = new StringBuilder();
            // US locale fixes the grouping separator, so an instance count of 12345 is shown as
            // "12,345".
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            List<Entity> duplicates = new ArrayList<>();
            List<DupStringStats.DupString> topDupStrings = new ArrayList<>();
            //First build the Top Summary section before because it is needed by HTML part and API part
            String totalCount = heapHtmlBuilder.statsHB.totalStrings();
            String uniqueCount = heapHtmlBuilder.statsHB.uniqueStrings();
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.dupStrings.dupStringsOvhd);
            String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.dupStrings.dupStringsOvhd);
            buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount, uniqueCount);
            buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
            s_logger.error("DString reference histogram built: " + (System.currentTimeMillis() - startTime));
            //Send them off to API response
            buildApiTopSection(apiResponse, duplicateStringSummary, totalCount, uniqueCount, wastedMemorySize, wastedMemoryPercentage);
            // With no duplicate strings, the API summary gets an empty entity list and
            // webResponse.dStrings.histogram is never assigned.
            if (hs.dupStrings.dupStrings.isEmpty()) {
                setAPIResponse(apiResponse, duplicateStringSummary, duplicates);
                return;
            }
            // The generator fills topDupStrings from the full list; only the strings it selects
            // are rendered below.
            generator.filterTopDupObjects(hs.dupStrings.dupStrings, topDupStrings);
            Heap heap = hs.heap;
            StringReader stringReader = heap.stringReader;
            int counter = 0;
            for (DupStringStats.DupString dupStr : topDupStrings) {
                // The object-table index is resolved to a heap object, its text is read, escaped
                // and quoted with the 140 argument, then wrapped by the generator's string-literal
                // formatting.
                String strVal = generator.f.strLit(MiscUtils.escapeSpecialsAndAddQuotes(stringReader.readString(heap.getObjectForObjTableIdx(dupStr.objIdxInObjTable)), 140));
                String size = BytesFormatter.toStringInputInBytes(dupStr.ovhd);
                double percentage = generator.f.percentDouble(dupStr.ovhd);
                String percentageText = generator.f.percentText(dupStr.ovhd);
                String nInstances = nf.format(dupStr.nInstances);

                // Every selected string gets an HTML row, but buildAPIResponse keeps only those
                // whose counter is below 5.
                buildWebResponse(builder, strVal, percentage, percentageText, size, nInstances);
                buildAPIResponse(apiResponse, strVal, size, percentageText, nInstances, duplicates, counter);
                counter++;
            }
            // The rows are published only after the loop completes, so an exception inside the
            // loop leaves the histogram unset.
            webResponse.dStrings.histogram = builder.toString();
            s_logger.error("DStrings histogram built: " + (System.currentTimeMillis() - startTime));

            setAPIResponse(apiResponse, duplicateStringSummary, duplicates);

            s_logger.error("DString Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            s_logger.error("Failed to build duplicate string: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Appends one table row with four cells: value, a progress bar, size and instance count. The
     * numeric percentage feeds aria-valuenow, while the text form is used as the CSS width,
     * tooltip and label.
     */
    public void buildWebResponse(StringBuilder builder, String strVal, double percentage, String percentageText, String size, String nInstances) {
        builder.append("<tr class=\"item\">")
                .append("<td>")
                .append(strVal)
                .append("</td>")
                .append("<td style=\"padding:2px;margin:0px;\">" +
                        "<div class=\"progress\">" +
                        "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div>" +
                        "</div>" +
                        "</td>")
                .append("<td>")
                .append(size)
                .append("</td>")
                .append("<td>")
                .append(nInstances)
                .append("</td>")
                .append("</tr>");
    }

    /**
     * Adds an Entity for the counter-th duplicate. With eight selected strings, counters 0 to 4
     * are added and 5 to 7 are skipped, giving five API entries.
     */
    public void buildAPIResponse(HeapHeroJSONResponse apiResponse, String strVal, String size, String percentageText, String nInstances, List<Entity> duplicates, int counter) {
        if (apiResponse == null) {
            return;
        }
        if (counter < 5) {
            String startText = "<font class=\"StrLit\">\"";
            String endText = "\"</font>";
            // ParserUtil.plough receives the opening and closing markup strings and the opening
            // marker's length, and its result becomes the entity's string text.
            String formattedString = ParserUtil.plough(strVal, startText, startText.length(), endText);
            duplicates.add(new Entity(formattedString, percentageText, size, nInstances));
        }
    }

    /**
     * Copies the detection flag, histogram availability, counts and overhead into
     * webResponse.dStrings. As called from build, isDetected is always true here.
     */
    public void buildWebTopSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount, String uniqueCount) {
        long startTime = System.currentTimeMillis();
        webResponse.dStrings.isDetected = isDetected;

        webResponse.dStrings.isHistogram = isDuplicateStringsHistogram();
        s_logger.error("DString isHistogram: " + (System.currentTimeMillis() - startTime));
        // Whether a references histogram exists is decided by the reference-chain builder, not by
        // this class.
        webResponse.dStrings.isReferencesHistogram = heapHtmlBuilder.refChainHB.isDuplicateStringsReferencesHistogram();
        s_logger.error("DString isReferencesHistogram: " + (System.currentTimeMillis() - startTime));


        webResponse.dStrings.totalCount = totalCount;
        s_logger.error("DString totalCount: " + (System.currentTimeMillis() - startTime));
        webResponse.dStrings.uniqueCount = uniqueCount;
        s_logger.error("DString uniqueCount: " + (System.currentTimeMillis() - startTime));
        webResponse.dStrings.overhead = heapHtmlBuilder.statsHB.duplicateStringsoverhead();
        s_logger.error("DString overhead: " + (System.currentTimeMillis() - startTime));


    }

    public void buildWebRefHistogramSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
        webResponse.dStrings.referencesHistogram = heapHtmlBuilder.refChainHB.buildDuplicateStringsReferencesHistogram(5, request);
    }

    /**
     * Only fills the summary object; it is attached to apiResponse later by setAPIResponse.
     */
    public void buildApiTopSection(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicateStringSummary, String totalCount, String uniqueCount, String wastedMemorySize, String wastedMemoryPercentage) {
        if (apiResponse != null) {
            duplicateStringSummary.setTotalCount(totalCount);
            duplicateStringSummary.setUniqueCount(uniqueCount);
            duplicateStringSummary.setWastedMemorySize(wastedMemorySize);
            duplicateStringSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
        }
    }

    /**
     * Attaches the entity list, empty or not, and the summary in one step, so both return paths in
     * build leave the API in a consistent state.
     */
    private void setAPIResponse(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicateStringSummary, List<Entity> duplicates) {
        if (apiResponse != null) {
            duplicateStringSummary.setDuplicates(duplicates);
            apiResponse.setDuplicateStringsSummary(duplicateStringSummary);
        }
    }

    /**
     * True exactly when the duplicate-strings list is non-empty. Any exception while reading it,
     * such as a missing list, yields false.
     */
    public boolean isDuplicateStringsHistogram() {
        try {
            return !hs.dupStrings.dupStrings.isEmpty();
        } catch (Exception e) {
            s_logger.error("Failed at isDuplicateStringsHistogram(): " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }
}
