/*
 * Turns baseline-versus-benchmark comparison data into HTML table-row fragments for a dashboard
 * comparison report. Each public builder covers one section. It reads either a map from name to
 * CompareData or a CompareTable whose rows each hold a CompareData pair. It writes rows of three
 * cells: label, baseline value and benchmark value. Only <tr> elements are produced, so the caller
 * supplies the enclosing table. Keys, problem texts, task types and storage names pass through
 * escapeHtml, while measurement getters are concatenated directly. A missing side shows as the
 * word null, and every builder except the heap one returns NO_DATA_FOUND_ROW on any exception.
 */
package com.renvalor.ycrash.report;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state: the constant, the escaper and every builder are static, so the builders
 * share nothing and may be called in any order.
 */
public class DashboardCompareReportHTMLBuilder {

    /**
     * A single row spanning all three columns, so it can replace a whole section's rows. It is
     * returned only from catch blocks; an empty but valid input yields an empty string instead.
     */
    public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"3\">No Data Found</td></tr>";

    /**
     * Escapes the five characters that are special in HTML text and quoted attributes, and copies
     * every other character as is. String.valueOf turns null into the text "null", so a missing
     * value renders as that word. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        // The input length is only a starting capacity; each replaced character adds up to five
        // more characters, and the builder grows as needed.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters are replaced one at a time with no check for existing entities, so an
            // input that already contains &amp; comes out as &amp;amp;.
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Writes one row per map entry, in the map's own iteration order, with the key as the label.
     * An empty map gives an empty string, not NO_DATA_FOUND_ROW. A null map, or a null CompareData
     * value, throws inside the try and replaces the entire output with NO_DATA_FOUND_ROW. Example:
     * a map holding db mapped to a CompareData of 3 and 5 yields one row with the cells db, 3 and
     * 5.
     */
    public static String buildNetworkHostsCompareReport(Map<String, CompareData> networkHosts){
        StringBuilder networkHostsReportRows = new StringBuilder();
        try {
            // Both values of each CompareData go through escapeHtml as plain objects, so any type
            // is accepted and rendered by its string form. A null baseline or benchmark value
            // prints as null instead of failing.
            for (Map.Entry<String,CompareData> networkHost : networkHosts.entrySet()) {
                networkHostsReportRows.append("<tr class=\"item\"> \n")
                        .append("\t<td>" + escapeHtml(networkHost.getKey()) + "</td> \n")
                        .append("\t<td>" + escapeHtml(networkHost.getValue().getBaseLineValue()) + "</td> \n")
                        .append("\t<td>" + escapeHtml(networkHost.getValue().getBenchmarkValue()) + "</td> \n")
                        .append("</tr>");
            }
        }catch (Exception e){
            // Rows appended before the failure are dropped along with the builder, and the caller
            // receives only the single placeholder row.
            return NO_DATA_FOUND_ROW;
        }
        // Each row ends with </tr> and no newline, so consecutive rows run together on one line of
        // the returned text.
        return networkHostsReportRows.toString();
    }

    /**
     * Same shape and failure handling as the hosts builder: one escaped row per protocol entry. An
     * empty map gives an empty string, and a null map or a null entry value gives
     * NO_DATA_FOUND_ROW.
     */
    public static String buildNetworkProtocolsCompareReport(Map<String, CompareData> networkProtocols){
        StringBuilder networkProtocolsReport = new StringBuilder();
        try {
            // Row order follows the map passed in: a LinkedHashMap keeps insertion order, while a
            // HashMap gives no fixed order.
            for (Map.Entry<String,CompareData> networkProtocol : networkProtocols.entrySet()){
                networkProtocolsReport.append("<tr class=\"item\"> \n")
                        .append("\t<td>" + escapeHtml(networkProtocol.getKey()) + "</td> \n")
                        .append("\t<td>" + escapeHtml(networkProtocol.getValue().getBaseLineValue()) + "</td> \n")
                        .append("\t<td>" + escapeHtml(networkProtocol.getValue().getBenchmarkValue()) + "</td> \n")
                        .append("</tr>");

            }
        }catch (Exception e){
            // Reached for a null map or for any entry whose CompareData is null, since
            // getBaseLineValue is then called on null.
            return NO_DATA_FOUND_ROW;
        }
        return networkProtocolsReport.toString();
    }

    /**
     * Renders TCP states in the same way as hosts and protocols. The state key is the label, and
     * the two CompareData values, escaped, fill the other two cells.
     */
    public static String buildNetworkTCPStatesCompareReport(Map<String, CompareData> tcpStates){
        StringBuilder tcpStatesReport =new StringBuilder();
        try{
            for (Map.Entry<String,CompareData> tcpState : tcpStates.entrySet()){
                tcpStatesReport.append("<tr class=\"item\"> \n")
                        .append("\t<td>" + escapeHtml(tcpState.getKey()) + "</td> \n")
                        .append("\t<td>" + escapeHtml(tcpState.getValue().getBaseLineValue()) + "</td> \n")
                        .append("\t<td>" + escapeHtml(tcpState.getValue().getBenchmarkValue()) + "</td> \n")
                        .append("</tr>");
            }
        }catch (Exception e){
            // Any entry with a null CompareData discards every row built so far, not just that
            // entry's row.
            return NO_DATA_FOUND_ROW;
        }
        return tcpStatesReport.toString();
    }

    /**
     * Each CompareRow expands into four rows in fixed order: Problems, GC Throughput, Avg. Pause
     * Time and Max. Pause Time. A table with two CompareRows therefore gives eight <tr> elements.
     * Both sides of each CompareData must be YCrashGCResult or null.
     */
    public static String buildGCCompareReport(CompareTable gcReport){
        StringBuilder gcCompareReport = new StringBuilder();

        try {
            // A null gcReport, or a null row list at the loop below, throws and ends in
            // NO_DATA_FOUND_ROW.
            List<CompareRow> gcCompareRows = gcReport.getRows();

            for (CompareRow compareRow : gcCompareRows) {
                // A value of any other type throws ClassCastException, which is caught below, so
                // one mistyped row blanks the whole returned string.
                YCrashGCResult gcBaseLineData = (YCrashGCResult) compareRow.getData().getBaseLineValue();

                YCrashGCResult gcBenchMarkData = (YCrashGCResult) compareRow.getData().getBenchmarkValue();

                // Label cell of the Problems row. The same td and div wrapper is written for every
                // cell in this section, so a styling change must be made in each copy.
                gcCompareReport.append("<tr class=\"item\"> \n")
                        .append("\t<td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\"> \n")
                        .append("\t\t<p> Problems</p>")
                        .append(" \t</div> \n </td> \n");
                gcCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                // The baseline cell has three outcomes. No result prints null. A result with a
                // null problem list prints No Problems Found. An empty list leaves the cell empty,
                // because the loop writes nothing.
                if (gcBaseLineData != null) {
                    if (gcBaseLineData.getProblem() != null) {
                        // Writes one <p> per problem, in list order: a list of three problems
                        // makes a three-paragraph cell, and a null entry in the list prints as
                        // null through escapeHtml.
                        for (String problem : gcBaseLineData.getProblem()) {
                            gcCompareReport.append("\t<p>" + escapeHtml(problem) + "</p>");
                        }
                    } else {
                        gcCompareReport.append("\t<p>No Problems Found</p>");
                    }
                } else {
                    gcCompareReport.append("\t<p>null</p>");
                }
                gcCompareReport.append("</div>\n </td> \n");

                gcCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (gcBenchMarkData != null) {
                    if (gcBenchMarkData.getProblem() != null) {
                        for (String problem : gcBenchMarkData.getProblem()) {
                            gcCompareReport.append("<p>" + escapeHtml(problem) + "</p>");
                        }
                    } else {
                        gcCompareReport.append("<p>No problems Found</p>");
                    }
                } else {
                    gcCompareReport.append("<p>null</p>");
                }
                gcCompareReport.append("</div>\n </td> \n")
                        .append("</tr>");

                // The remaining three rows print one getter result per side, concatenated without
                // escapeHtml, with null shown when that side has no result.
                gcCompareReport.append("<tr class=\"item\"> \n")
                        .append("\t<td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\"> \n")
                        .append("\t\t<p>GC Throughput</p>")
                        .append(" \t</div> \n </td> \n");

                gcCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (gcBaseLineData != null) {
                    // String concatenation uses the throughput's string form whatever its type, so
                    // no cast or formatting happens here.
                    gcCompareReport.append("\t<p>" + gcBaseLineData.getThroughput() + "</p> \n");
                } else {
                    gcCompareReport.append("\t<p>null</p> \n");
                }
                gcCompareReport.append("</div>\n </td> \n");

                gcCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (gcBenchMarkData != null) {
                    gcCompareReport.append("\t\t<p>" + gcBenchMarkData.getThroughput() + "</p> \n");
                } else {
                    gcCompareReport.append("\t<p>null</p> \n");
                }
                gcCompareReport.append("\t</div>\n </td> \n")
                        .append("</tr>");

                // Average pause per side, with the same null handling as the throughput row.
                gcCompareReport.append("<tr class=\"item\"> \n")
                        .append("\t<td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\"> \n")
                        .append("\t\t<p>Avg. Pause Time</p>")
                        .append(" \t</div> \n </td> \n");

                gcCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (gcBaseLineData != null) {
                    gcCompareReport.append("\t<p>" + gcBaseLineData.getAvgPauseTime() + "</p> \n");
                } else {
                    gcCompareReport.append("\t<p>null</p> \n");
                }
                gcCompareReport.append("</div>\n </td> \n");

                gcCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (gcBenchMarkData != null) {
                    gcCompareReport.append("\t\t<p>" + gcBenchMarkData.getAvgPauseTime() + "</p> \n");
                } else {
                    gcCompareReport.append("\t<p>null</p> \n");
                }
                gcCompareReport.append("\t</div>\n </td> \n")
                        .append("</tr>");

                // Maximum pause per side; this is the last of the four rows written for the
                // current CompareRow.
                gcCompareReport.append("<tr class=\"item\"> \n")
                        .append("\t<td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\"> \n")
                        .append("\t\t<p>Max. Pause Time</p>")
                        .append(" \t</div> \n </td> \n");

                gcCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (gcBaseLineData != null) {
                    gcCompareReport.append("\t<p>" + gcBaseLineData.getMaxPauseTime() + "</p> \n");
                } else {
                    gcCompareReport.append("\t<p>null</p> \n");
                }
                gcCompareReport.append("</div>\n </td> \n");

                gcCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (gcBenchMarkData != null) {
                    gcCompareReport.append("\t\t<p>" + gcBenchMarkData.getMaxPauseTime() + "</p> \n");
                } else {
                    gcCompareReport.append("\t<p>null</p> \n");
                }
                gcCompareReport.append("\t</div>\n </td> \n")
                        .append("</tr>");
            }
        }catch (Exception e){
            // Any failure, including a ClassCastException from the casts above, replaces all GC
            // rows with the single placeholder.
            return NO_DATA_FOUND_ROW;
        }
        return gcCompareReport.toString();
    }

    /**
     * Writes one Problems row per CompareRow, comparing the problem lists of two
     * YCrashThreadResult values; no other thread metrics are shown. Both sides must be
     * YCrashThreadResult or null, otherwise the cast fails and the method returns
     * NO_DATA_FOUND_ROW.
     */
    public static String buildThreadCompareReport(CompareTable threadReport){
        StringBuilder threadCompareReport = new StringBuilder();

        try {
            List<CompareRow> threadCompareRows = threadReport.getRows();
            // Rows are written in getRows order, and each CompareRow contributes exactly one <tr>.
            for (CompareRow threadCompareRow : threadCompareRows){
                YCrashThreadResult threadBaseLineData = (YCrashThreadResult) threadCompareRow.getData().getBaseLineValue();

                YCrashThreadResult threadBenchMarkData = (YCrashThreadResult) threadCompareRow.getData().getBenchmarkValue();

                // Uses the same td and div wrapper markup as the GC section, so both tables share
                // one cell layout.
                threadCompareReport.append("<tr class=\"item\"> \n")
                        .append("\t<td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\"> \n")
                        .append("\t\t<p> Problems</p>")
                        .append(" \t</div> \n </td> \n");

                threadCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (threadBaseLineData != null){
                    // Same three cases as the GC problems cell: no result prints null, a null list
                    // prints No problems found, and an empty list leaves the cell blank.
                    if (threadBaseLineData.getProblems() != null){
                        for (String problem : threadBaseLineData.getProblems()){
                            // Each problem gets its own paragraph followed by a newline; escaping
                            // makes markup characters in the text render literally.
                            threadCompareReport.append("\t\t<p>" + escapeHtml(problem) + "</p> \n");
                        }
                    }else {
                        threadCompareReport.append("\t<p>No problems found</p> \n");
                    }
                }else {
                    threadCompareReport.append("\t<p>null</p> \n");
                }
                threadCompareReport.append(" \t</div> \n </td> \n");

                threadCompareReport.append("   <td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (threadBenchMarkData != null){
                    if (threadBenchMarkData.getProblems() != null) {
                        for (String problem : threadBenchMarkData.getProblems()) {
                            threadCompareReport.append("\t\t<p>" + escapeHtml(problem) + "</p> \n");
                        }
                    }else {
                        threadCompareReport.append("\t<p>No problems found</p> \n");
                    }
                }else {
                    threadCompareReport.append("\t<p>null</p> \n");
                }
                threadCompareReport.append(" \t</div> \n </td> \n")
                        .append("</tr>");

            }
        }catch (Exception e){
            // Covers a null table, a null row list, a null CompareData in a row, or a value of the
            // wrong type.
            return NO_DATA_FOUND_ROW;
        }
        return threadCompareReport.toString();
    }

    /**
     * Writes thirteen rows per CompareRow, one per heap metric from Wasted Memory through
     * inefficient primitive arrays, with values taken straight from YCrashHeapResult getters.
     * Cells are plain <td> elements without the wrapper div used by the GC and thread sections.
     * There is no try block, so a null table, null row list, null CompareData, or a value that is
     * not a YCrashHeapResult throws to the caller instead of producing NO_DATA_FOUND_ROW.
     */
    public static String buildHeapCompareReport(CompareTable heapReport){
        StringBuilder heapCompareReport = new StringBuilder();

        // An empty row list returns an empty string; the caller gets no placeholder row in that
        // case either.
        List<CompareRow> heapCompareRows = heapReport.getRows();
        for (CompareRow heapCompareRow : heapCompareRows){
            // Each side may be null independently: every metric cell then prints null for that
            // side, while the other side still renders.
            YCrashHeapResult heapBaseLineData = (YCrashHeapResult) heapCompareRow.getData().getBaseLineValue();

            YCrashHeapResult heapBenchMarkData = (YCrashHeapResult) heapCompareRow.getData().getBenchmarkValue();

            // All thirteen metric rows follow one pattern: a label cell, then a baseline cell and
            // a benchmark cell, each guarded by its own null check. Adding a metric means copying
            // all three parts.
            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td>\n")
                    .append("\t\t<p>Wasted Memory</p>")
                    .append(" \t</td> \n");

            // The baseline cell opens here and is closed after the null check, so both branches
            // must write exactly one paragraph to keep the markup balanced.
            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                // Values are concatenated without escapeHtml, so they appear in whatever string
                // form the getter's value produces.
                heapCompareReport.append("\t<p>" + heapBaseLineData.getWastedMemoryPercentage() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");


            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getWastedMemoryPercentage() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");

            // Total Size row; like every metric row it repeats the null handling of Wasted Memory
            // for both sides.
            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Total Size</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getTotalSize() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getTotalSize() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            // The label cell here closes with spaces instead of a tab before </td>; whitespace
            // inside a cell does not change how the row renders.
            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Class Count</p>")
                    .append("   </td> \n");

            heapCompareReport.append("   <td> \n ");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getClassCount() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getClassCount() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Object Count</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getObjectCount() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getObjectCount() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Thread Count</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getThreadCount() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getThreadCount() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            // From here on, the rows report memory wasted by specific patterns. Each comes from
            // its own getter, and none is summed or checked against Wasted Memory here.
            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Memory wasted by boxed numbers</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getBoxedNumbersWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getBoxedNumbersWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Total Size of all headers</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getAllHeaderSize() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getAllHeaderSize() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Memory wasted by duplicate Strings</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getDuplicateStringsWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getDuplicateStringsWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Memory wasted by duplicate objects</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getDuplicateObjectsWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getDuplicateObjectsWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");



            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Memory wasted by duplicate primitive arrays</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getDuplicatePrimitveArraysWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getDuplicatePrimitveArraysWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            // The inefficiency rows read three separate getters, so each value is shown exactly as
            // the result object holds it.
            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Memory wasted by inefficent collections</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getInefficientCollectionsWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getInefficientCollectionsWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");


            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Memory wasted by inefficent object arrays</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getInefficientObjectArraysWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getInefficientObjectArraysWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");



            // Last metric row for this CompareRow; the next iteration starts again with Wasted
            // Memory.
            heapCompareReport.append("<tr class=\"item\"> \n")
                    .append("\t<td> \n")
                    .append("\t\t<p>Memory wasted by inefficent primitive arrays</p>")
                    .append(" \t</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBaseLineData != null) {
                heapCompareReport.append("\t<p>" + heapBaseLineData.getInefficientPrimitiveArraysWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append("</td> \n");

            heapCompareReport.append("   <td> \n");
            if (heapBenchMarkData != null) {
                heapCompareReport.append("\t\t<p>" + heapBenchMarkData.getInefficientPrimitiveArraysWastedMemory() + "</p> \n");
            }else{
                heapCompareReport.append("\t<p>null</p> \n");
            }
            heapCompareReport.append(" </td> \n")
                    .append("</tr>");
        }
        // Rows for all CompareRows follow one another in list order, thirteen per CompareRow, so
        // two CompareRows give 26 rows.
        return heapCompareReport.toString();
    }

    /**
     * For each CompareRow this writes a Total Processes row, one row per task type found on either
     * side and a CPU Usage row. With 3 baseline and 5 benchmark task types, the baseline's among
     * them, that is 1 + 5 + 1 = 7 rows. Values must be TopAnalysisResult or null.
     */
    public static String buildProcessCompareReport(CompareTable processTable){
        StringBuilder processCompareReport = new StringBuilder();

        try {
            List<CompareRow> processTableRows = processTable.getRows();
            for (CompareRow processTableRow : processTableRows) {
                // A value of another type fails the cast, and the whole section becomes
                // NO_DATA_FOUND_ROW.
                TopAnalysisResult processBaseLineData = (TopAnalysisResult) processTableRow.getData().getBaseLineValue();
                TopAnalysisResult processBenchMarkData = (TopAnalysisResult) processTableRow.getData().getBenchmarkValue();
                // The Total Processes row is written for every CompareRow, even when both sides
                // are null, in which case both of its value cells read null.
                processCompareReport.append("<tr class=\"item\"> \n")
                        .append("\t<td> \n")
                        .append("Total Processes")
                        .append(" </td> \n")
                        .append("\t<td>");
                // getTotalTasks goes straight into StringBuilder.append, so its own string form is
                // used without escaping.
                if (processBaseLineData != null){
                    processCompareReport.append(processBaseLineData.getTotalTasks());
                }else
                {
                    processCompareReport.append("null");
                }
                processCompareReport.append("</td> \n")
                        .append("\t<td>");
                if (processBenchMarkData != null){
                    processCompareReport.append(processBenchMarkData.getTotalTasks());
                }else {
                    processCompareReport.append("null");
                }
                processCompareReport.append("</td>  \n")
                        .append("</tr>");

                // Three branches follow. With both sides present, task types are merged. With one
                // side present, only that side's types are listed, with null opposite. With both
                // absent, no task-type rows are written, leaving just Total Processes and CPU
                // Usage.
                if (processBaseLineData != null && processBenchMarkData != null){
                    // One row per task type: the baseline's types in their order, then the
                    // benchmark's types the baseline lacks. A side without the type shows "null".
                    Map<TaskType, TaskTypeCount> baseLineTaskTypeCounts = new LinkedHashMap<>();
                    // If a list holds the same task type twice, put overwrites the count but keeps
                    // the first position, so the type appears once with the later count. Example:
                    // [A=2, B=1, A=4] gives A with 4, then B with 1.
                    for (TaskTypeCount taskTypeCount : processBaseLineData.getTaskTypeCount()){
                        baseLineTaskTypeCounts.put(taskTypeCount.getTaskType(), taskTypeCount);
                    }
                    Map<TaskType, TaskTypeCount> benchMarkTaskTypeCounts = new LinkedHashMap<>();
                    for (TaskTypeCount taskTypeCount : processBenchMarkData.getTaskTypeCount()){
                        benchMarkTaskTypeCounts.put(taskTypeCount.getTaskType(), taskTypeCount);
                    }
                    // Seeding the set with the baseline keys and then adding the benchmark keys
                    // keeps baseline order first, and addAll skips types already present. Example:
                    // baseline [A, B] and benchmark [B, C] give rows A, B, C, with A's benchmark
                    // cell and C's baseline cell null. Matching relies on TaskType's equals and
                    // hashCode.
                    Set<TaskType> taskTypes = new LinkedHashSet<>(baseLineTaskTypeCounts.keySet());
                    taskTypes.addAll(benchMarkTaskTypeCounts.keySet());
                    for (TaskType taskType : taskTypes){
                        TaskTypeCount baseLineTaskTypeCount = baseLineTaskTypeCounts.get(taskType);
                        TaskTypeCount benchMarkTaskTypeCount = benchMarkTaskTypeCounts.get(taskType);
                        // At least one of the two entries is non-null, since the type came from
                        // one of the lists.
                        processCompareReport.append("<tr class=\"item\"> \n")
                                .append("\t<td>").append(escapeHtml(baseLineTaskTypeCount != null ? baseLineTaskTypeCount.getTaskType() : benchMarkTaskTypeCount.getTaskType())).append(" </td> \n").append("\t<td>").append(baseLineTaskTypeCount != null ? baseLineTaskTypeCount.getCount() : "null").append(" </td> \n").append("\t<td>").append(benchMarkTaskTypeCount != null ? benchMarkTaskTypeCount.getCount() : "null").append(" </td>  \n")
                                .append("</tr>");

                    }
                }else if (processBaseLineData != null && processBenchMarkData == null){
                    // Only the baseline exists here, so there is one row per list entry in list
                    // order with no merging. Duplicate task types therefore give duplicate rows,
                    // unlike the merged branch.
                    for (TaskTypeCount taskType : processBaseLineData.getTaskTypeCount()){
                        processCompareReport.append("<tr class=\"item\"> \n")
                                .append("\t<td>").append(escapeHtml(taskType.getTaskType())).append(" </td> \n")
                                .append("\t<td>").append(taskType.getCount()).append(" </td> \n")
                                .append("\t<td>").append("null").append(" </td>  \n")
                                .append("</tr>");
                    }
                }else if (processBaseLineData == null && processBenchMarkData != null){
                    // Mirror of the branch above for a benchmark-only CompareRow; the baseline
                    // cell of each task row is null.
                    for (TaskTypeCount taskType : processBenchMarkData.getTaskTypeCount()){
                        processCompareReport.append("<tr class=\"item\"> \n")
                                .append("\t<td>").append(escapeHtml(taskType.getTaskType())).append(" </td> \n")
                                .append("\t<td>").append("null").append(" </td> \n")
                                .append("\t<td>").append(taskType.getCount()).append(" </td>  \n")
                                .append("</tr>");
                    }
                }

                // CPU Usage closes the group of rows for this CompareRow, after all task-type
                // rows.
                processCompareReport.append("<tr class=\"item\"> \n")
                        .append("\t<td>")
                        .append("CPU Usage")
                        .append(" </td> \n")
                        .append("\t<td>");
                if (processBaseLineData != null){
                    // The suffix adds a space and a percent sign to the getter's string form, so
                    // an overall CPU of 37.5 renders as 37.5 %.
                    processCompareReport.append(processBaseLineData.getOverallCPU() + " %");
                }else {
                    processCompareReport.append("null");
                }
                processCompareReport.append(" </td> \n")
                        .append("\t<td>");
                if (processBenchMarkData != null){
                    processCompareReport.append(processBenchMarkData.getOverallCPU() + " %");
                }else {
                    processCompareReport.append("null");
                }
                processCompareReport.append(" </td>  \n")
                        .append("</tr>");

            }
        }catch (Exception e){
            // This also covers a null task-type list when both sides are present, since both lists
            // are walked before any task-type row is written.
            return NO_DATA_FOUND_ROW;
        }
        return processCompareReport.toString();
    }

    /**
     * Writes one row per CompareRow describing a file system. The first cell names it by
     * FileSystem and MountedOn, and the next two cells hold Used, Available, RawTotal and Total
     * for baseline and benchmark. Values must be DFData or null.
     */
    public static String buildStorageCompareReport(CompareTable storageTable){
        StringBuilder storageCompareReport = new StringBuilder();

        try {
            List<CompareRow> storageTableRows = storageTable.getRows();

            for (CompareRow storageTableRow : storageTableRows) {
                // Either side may be null, but not both. With both null, the label cell
                // dereferences the null benchmark, and the resulting exception turns the whole
                // section into NO_DATA_FOUND_ROW.
                DFData storageBaseLineData = (DFData) storageTableRow.getData().getBaseLineValue();
                DFData storageBenchMarkData = (DFData) storageTableRow.getData().getBenchmarkValue();

                storageCompareReport.append("<tr class=\"item\"> \n")
                        .append("\t<td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">\n");
                // The naming cell prefers the baseline's file system and mount point and falls
                // back to the benchmark's. When both exist, the benchmark's names are not shown.
                if (storageBaseLineData != null) {
                    storageCompareReport.append("<p> FileSystem: " + escapeHtml(storageBaseLineData.getFileSystem()) + "</p> \n")
                            .append("<p> MountedOn: " + escapeHtml(storageBaseLineData.getMountedOn()) + "</p> \n");
                } else {
                    storageCompareReport.append("<p> FileSystem: " + escapeHtml(storageBenchMarkData.getFileSystem()) + "</p> \n")
                            .append("<p> MountedOn: " + escapeHtml(storageBenchMarkData.getMountedOn()) + "</p> \n");
                }
                storageCompareReport.append("</div>\n </td> \n");

                storageCompareReport.append("\t<td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                if (storageBaseLineData != null) {
                    // Used and Available get a literal % appended after the getter's value, so a
                    // used value of 73 renders as Used: 73%. RawTotal and Total are escaped and
                    // shown without a unit.
                    storageCompareReport.append("<p> Used: " + storageBaseLineData.getUsed() + "%</p> \n")
                            .append("<p> Available: " + storageBaseLineData.getAvailable() + "% </p> \n")
                            .append("<p> RawTotal: " + escapeHtml(storageBaseLineData.getRawTotal()) + "</p> \n")
                            .append("<p> Total: " + escapeHtml(storageBaseLineData.getTotal()) + "</p> \n");
                } else {
                    storageCompareReport.append("<p> null </p> \n");
                }
                storageCompareReport.append("</div>\n </td> \n");

                storageCompareReport.append("\t<td class=\"g-pt-45\"> \n <div class=\"text-left g-pl-40\">");
                // The benchmark cell mirrors the baseline cell; a null benchmark prints a single
                // null paragraph instead of the four lines.
                if (storageBenchMarkData != null) {
                    storageCompareReport.append("<p> Used: " + storageBenchMarkData.getUsed() + "% </p> \n")
                            .append("<p> Available: " + storageBenchMarkData.getAvailable() + "%  </p> \n")
                            .append("<p> RawTotal: " + escapeHtml(storageBenchMarkData.getRawTotal()) + "</p> \n")
                            .append("<p> Total: " + escapeHtml(storageBenchMarkData.getTotal()) + "</p> \n");
                } else {
                    storageCompareReport.append("<p> null </p> \n");
                }
                storageCompareReport.append("</div> \n </td>  \n")
                        .append("</tr>");

            }
        }catch (Exception e){
            // Reached for a null table or row list, a value of the wrong type, or a row where both
            // sides are null.
            return NO_DATA_FOUND_ROW;
        }
        // An empty row list returns an empty string rather than the placeholder row.
        return storageCompareReport.toString();
    }
}
