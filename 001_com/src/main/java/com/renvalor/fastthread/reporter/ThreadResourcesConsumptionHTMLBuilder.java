/*
 * Builds the HTML fragments and chart data that show which threads in a thread dump use the most
 * CPU or memory. Threads are sorted by `ThreadResourceConsumptionSorter`. `toTableContent` then
 * renders one table row per thread that has figures, linking each to `thread.jsp` and flagging CPU
 * use above a request-dependent threshold through the `ProblemPrinter`. `cpuGraphJson` and
 * `memGraphJson` flatten the top ten threads into a comma-separated list for a chart. Failures are
 * logged rather than thrown: a failing row is skipped, and a failing whole build yields an empty
 * builder or null.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadResourcesConsumptionHTMLBuilder {

    private static final Logger s_logger=LogManager.getLogger(ThreadResourcesConsumptionHTMLBuilder.class);

    /**
     * Header row for the CPU and Thread columns; its three sort icons call the page function
     * `sortCPU_memory` with an order name, and two of them start hidden.
     */
    public static final String TABLE_HEADER= "<table class='table'><tr><th class=\"text-center-imp\" width='20%'>CPU %<i " +
            "id=\"sort\" class=\"fa fa-sort\" aria-hidden=\"true\" style=\"cursor: pointer; color: #f0ad4e; float: right; " +
            "padding-top: 3px;\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i><i id=\"desc\" " +
            "class=\"fa fa-sort-amount-desc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; " +
            "padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i><i " +
            "id=\"asc\" class=\"fa fa-sort-amount-asc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: " +
            "right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_DESCENDING', false);\"></i>" +
            "</th><th class=\"text-center-imp\" width='60%'>Thread</th></tr>";

    /**
     * Longest label a chart shows. Names this long or longer are cut to 22 characters plus "...",
     * which is 25 characters again.
     */
    public static final int NAME_LENGTH = 25;

    /**
     * Caps how many rows or chart entries are produced. `ALL_RECORDS` uses `Integer.MAX_VALUE`, so
     * in practice it never stops the loop early.
     */
    public enum RecordCount {
        // integer value is provided to fetch the count.
        TEN_RECORDS(10),
        ALL_RECORDS(Integer.MAX_VALUE);

        private int count;
        RecordCount(int count){
            this.count = count;
        }

        public int value(){
            return count;
        }
    }

    /**
     * Returns null when there is no thread dump or when it has no top statistics. Otherwise it
     * renders at most ten rows, highest average CPU first.
     */
    public static StringBuilder toTableContent(AnalysisResult analysisResult, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
        if (analysisResult.getThreadDump() == null) {
            return null;
        }

        if (analysisResult.getThreadDump().isTopStatsPresent()) {
            List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, analysisResult.getThreadDump().getThreads());
            return toTableContent(sortedThreads, threadDumpId, RecordCount.TEN_RECORDS, pc, request);
        }
        else {
            return null;
        }
    }
    /**
     * Expects `sortedThreads` already in the wanted order. Returns the header plus rows only if at
     * least one row was rendered, otherwise an empty builder.
     */
    public static StringBuilder toTableContent(List<FThread> sortedThreads, int threadDumpId, RecordCount recordCount, ProblemPrinter pc, HttpServletRequest request) {
        try{
            StringBuilder buffer=new StringBuilder(TABLE_HEADER);
            int count=0;

            // Read once per call from the request, so every row is judged against the same
            // threshold.
            float threadConsistentCpuThreshold = Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(request);

            for (FThread t : sortedThreads) {
                try {
                    // Threads with neither a CPU nor a memory figure produce no row and do not
                    // count toward the row cap.
                    if (t.getAvgCPU() == null && t.getAvgMemory() == null) {
                        continue;
                    }
                    // thread link
                    String a = "<a href=\"thread.jsp?tId="+CodecUtil.base64Encode(t.uniqueId()) + "&dumpId=" + threadDumpId + ReportURL.ycParam(request) + "\""+
                            " target=\"_blank\"><u>";

                    // A missing figure is shown as 0.0. A thread with only memory data therefore
                    // gets a 0% bar and is never flagged for CPU unless the threshold is below
                    // zero.
                    Float cpuPercentage = t.getAvgCPU() != null ? DataFormatter.decimalFormat(t.getAvgCPU().floatValue()) : 0.0f;
                    Float memPercentage = t.getAvgMemory() != null ? DataFormatter.decimalFormat(t.getAvgMemory().floatValue()) : 0.0f;

                    String pcHyperlink = "";
                    // Strictly greater. If the threshold is 50, a thread at 50.0 is not flagged
                    // and one at 50.1 is.
                    if (cpuPercentage > threadConsistentCpuThreshold) {
                        // The description is built with the thread link `a`, and whatever
                        // `addProblemCount` returns is placed right after the thread name.
                        String desc = PCDescriptionFactory.buildTopDataCPUDesc(t, a, pc);
                        String pcCPUTitle = pc.addProblemCount(desc);
                        pcHyperlink = pcCPUTitle;
                    }
                    buffer.append("<tr>");
                    // `cpuPercentage` drives both the bar width and its label. For example, 37.5
                    // gives `width:37.5%` with the text "37.5%".
                    buffer.append("<td style=\"padding:2px;margin:0px;\">" +
                                    "<div class=\"progress\" style=\"margin-top: 20px;\">" +
                                    "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + cpuPercentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + cpuPercentage + "%; color: #000;\" title=\"" + cpuPercentage + "\">" +
                                    cpuPercentage + "%" +
                                    "</div>" +
                                "</div>" +
                            "</td>"
                    );
                    // The name is escaped before insertion. A line break follows the link only
                    // when `StringUtil.isValid` rejects `pcHyperlink`.
                    buffer.append("<td class=\"top-memory-tbl\">" + a + escapeHtml(t.getName()) +" </u></a>" + pcHyperlink + (!StringUtil.isValid(pcHyperlink) ? "<br/>" : ""));
                    // Only a non-empty list of stack lines gets the short stack plus a second link
                    // to the full stack trace.
                    if (t.getStackTrace() != null && t.getStackTrace().getStackLines() != null && t.getStackTrace().getStackLines().size() != 0) {
                        buffer.append(Beautician.shortVersion(t.getStackTrace()) + "<br/><span style='font-size: 80%;'>See complete " + a + "stacktrace.</u></a></span>");
                    } else {
                        buffer.append("no stacktrace");
                    }
                    buffer.append("</td>");
                    buffer.append("</tr>");
                    count++;
                    // Stops once `recordCount` rows are rendered. With `TEN_RECORDS`, the eleventh
                    // qualifying thread is never written.
                    if(count >= recordCount.value()) break;
                } catch (Exception e) {
                    s_logger.error("Failed to build record: " + ExceptionUtil.getDetails(e));
                }
            }
            buffer.append("</table>");
            // `showAll` is true when the `rowCount` parameter equals the enum name `ALL_RECORDS`,
            // ignoring case. In that case the "See all threads" link is omitted.
            boolean showAll = request.getParameter("rowCount") != null ? request.getParameter("rowCount").equalsIgnoreCase(RecordCount.ALL_RECORDS.toString()) : false;
            // Checks the number of threads with CPU or memory figures against a literal 10, not
            // against how many rows were rendered or recordCount.
            if(countThreadsWithFigures(sortedThreads) > 10 && !showAll)
                buffer.append("<a href=\"ft-thread-consumption.jsp?dumpId=" + threadDumpId + ReportURL.ycParam(request) + "\" target=\"_blank\" style=\"text-decoration:underline; padding-top:10px;\">See all threads >></a>");

            // An empty builder, not the bare header, is returned when no thread qualified. Callers
            // can then tell that there is nothing to show.
            return count > 0 ? buffer : new StringBuilder();
        } catch(Exception e) {
            s_logger.error("Failed to build toTableContent: " + ExceptionUtil.getDetails(e));
        }
        // Reached only when the outer try failed.
        return new StringBuilder();
    }


    /**
     * Uses the same test as the row filter in `toTableContent`, but over the whole list and
     * without any cap.
     */
    private static int countThreadsWithFigures(List<FThread> threads) {
        int n = 0;
        for (FThread t : threads) {
            if (t.getAvgCPU() != null || t.getAvgMemory() != null) {
                n++;
            }
        }
        return n;
    }

    /**
     * Replaces `<`, `>`, `&`, the double quote and the single quote with entities and keeps other
     * characters unchanged. Null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Sorts by CPU, highest first, and keeps at most ten threads that have a CPU figure.
     */
    public static String cpuGraphJson(AnalysisResult analysisResult) {
        List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, analysisResult.getThreadDump().getThreads());
        return buildGraphJson(sortedThreads, ThreadResourceConsumptionSorter.Order.CPU_DESCENDING);
    }

    /**
     * Sorts by memory, highest first, and keeps at most ten threads that have a memory figure.
     */
    public static String memGraphJson(AnalysisResult analysisResult) {
        List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.MEM_DESCENDING, analysisResult.getThreadDump().getThreads());
        return buildGraphJson(sortedThreads, ThreadResourceConsumptionSorter.Order.MEM_DESCENDING);
    }

    /**
     * A name exactly 25 characters long is also cut, to 22 characters plus "...". Any exception,
     * such as a missing name, is logged and yields an empty label.
     */
    private static String computeLabelName(FThread fThread) {
        try {
            if(fThread.getName().length() >= NAME_LENGTH) {
                return fThread.getName().substring(0, NAME_LENGTH - 3) + "..."; // Add three dots to represent it the string is truncated due to the length.
            }
            return fThread.getName();
        } catch (Exception e) {
            s_logger.error("Failed to computeLabelName: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Output is a flat list of value, label, encoded thread id triples, each followed by a comma,
     * including after the last one. Returns an empty string when no thread qualifies and null only
     * if the outer try fails.
     */
    public static String buildGraphJson(List<FThread> sortedThreads, ThreadResourceConsumptionSorter.Order order) {
        try{
            String data;
            StringBuilder builder = new StringBuilder();
            int count=0;
            for(FThread t : sortedThreads){
                try {
                    data = "0";
                    // Commas are replaced with spaces because a comma inside a label would shift
                    // every later field of the comma-separated output.
                    String label = computeLabelName(t).replace(',', ' ');

                    // Threads without the figure for the chosen metric are skipped and do not
                    // count toward the ten. For an order that is neither CPU nor memory, every
                    // thread is emitted with the value 0.
                    if (order == ThreadResourceConsumptionSorter.Order.CPU_DESCENDING || order == ThreadResourceConsumptionSorter.Order.CPU_ASCENDING) {
                        if (t.getAvgCPU() == null) {
                            continue;
                        } else {
                            data = String.valueOf(DataFormatter.decimalFormat(t.getAvgCPU().floatValue()));
                        }
                    }

                    if (order == ThreadResourceConsumptionSorter.Order.MEM_DESCENDING || order == ThreadResourceConsumptionSorter.Order.MEM_ASCENDING) {
                        if (t.getAvgMemory() == null) {
                            continue;
                        } else {
                            data = String.valueOf(DataFormatter.decimalFormat(t.getAvgMemory().floatValue()));
                        }
                    }

                    builder.append(data + "," + label + "," + CodecUtil.base64Encode(t.uniqueId()) + ",");
                    count++;
                    if(count >= RecordCount.TEN_RECORDS.value()) break;
                } catch (Exception e) {
                    s_logger.error("Failed to build json: " + ExceptionUtil.getDetails(e));
                }
            }
            return builder.toString();
        } catch(Exception e) {
            s_logger.error("Failed to build toGraphJson: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }
}
