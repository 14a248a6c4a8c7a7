/*
 * Turns paired baseline and benchmark analysis results into HTML table rows and inline CanvasJS
 * chart scripts for a side-by-side compare report. Each section builder takes a CompareTable. Each
 * row of that table holds a CompareData with a baseline value and a benchmark value, and the
 * builder casts both to the analysis type of its section (netstat, ping, GC, thread, heap, top,
 * kernel, df, heap histogram). It then writes one three-column row per metric: a label, the
 * baseline cell and the benchmark cell. A missing side falls back to the shared NO_DATA_CELL dash,
 * and most builders catch any exception and return the NO_DATA_FOUND_ROW or NO_DATA_FOUND marker
 * instead of partial markup. The chart helpers wrap a JSON fragment of data points, built by the
 * caller, in a div with a fixed id and a script that renders into that div at once. The process,
 * kernel and heap-histogram sections first merge the two sides by process id, parameter group or
 * class name, and only then render.
 */
package com.renvalor.ycrash.report;

import com.renvalor.common.MapSorter;
import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.comparator.NetstatComparator;
import com.renvalor.ycrash.entity.PingData;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.KernelParser;
import com.renvalor.ycrash.ui.helptext.HelpTextReportCompare;
import com.renvalor.ycrash.ui.helptext.HelpTextReportKernel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds Compare Report HTML
 */
public class DashboardCompareReportHTMLBuilder {
    /**
     * Used by the catch blocks that report failures. The network, host, storage and heap-histogram
     * builders return their marker without logging, so a failure there leaves no trace in this
     * logger.
     */
    private static final Logger s_logger = LogManager.getLogger(DashboardCompareReportHTMLBuilder.class);
    /**
     * Plain-text marker, not a table row, returned in place of row markup when a section has no
     * data on either side or its building throws. Earlier rows already built are dropped whenever
     * it is returned from inside a loop.
     */
    public static final String NO_DATA_FOUND_ROW = "no-data";
    /**
     * A complete row spanning the three report columns. Only the kernel builder returns it: when
     * both parameter maps are null, when no parameter group is non-empty on either side, or when
     * building throws.
     */
    public static final String NO_DATA_FOUND = "<tr><td colspan=\"3\"><div class=\"cell-content\">Settings are identical</div></td></tr>";
    /**
     * One shared instance that is returned by many methods and appended into many cells. Its
     * content has to stay a single dash, because every fallback cell in the report reads this same
     * object, and appending to a returned reference would change all later fallbacks.
     */
    public static final StringBuilder NO_DATA_CELL = new StringBuilder("-");
    // HTML Elements
    public static final String T_START = "<table>";
    public static final String T_END = "</table>";
    /**
     * Every row a builder writes is R_START, then three cells, then R_END. Each cell that opens
     * CC_START closes it with D_END before C_END, so the label, baseline and benchmark columns
     * line up.
     */
    public static final String R_START = "<tr>";
    /**
     * Row variant with the item class, used for the per-host rows. The kernel and heap-histogram
     * builders write the same opening tag as a literal.
     */
    public static final String R_R_START = "<tr class=\"item\">";
    public static final String R_END = "</tr>";
    public static final String C_START = "<td>";
    public static final String C_MOBILE_START = "<td class=\"mobile-only\">";
    public static final String C_MOBILE_HALF_START = "<td class=\"mobile-only half-width\">";
    public static final String C_P_START = "<td style=\"padding: 0px;\">";
    public static final String C_END = "</td>";
    public static final String P_START = "<p>";
    public static final String P_END = "</p>";
    public static final String CC_START = "<div class=\"cell-content\">";
    public static final String D_END = "</div>";

    // HTML Element Headings
    public static final String CPU = "CPU";
    public static final String MEMORY = "Memory";
    /**
     * Left-column labels written by buildNetworkCompareReport for its TCP state pie row, its host
     * state column row and the ping rows it pulls in from buildPingRow.
     */
    public static final String TCP_IP = "TCP/IP States";
    public static final String HOSTS = "HOST";
    public static final String PING = "Ping";
    public static final String HOST_STATES = "Hosts-States";

    /**
     * Same opening span that buildProcessTable writes inline around a truncated command. It marks
     * the short text as the trigger for the hidden tooltip span that follows it.
     */
    public static final String SPAN_PROCESS_START = "<span class = \"process-data tooltip-trigger\" aria-describedby=\"tooltip\">";
    public static final String SPAN_PROCESS_END = "</span>";

    /**
     * Suffix appended after a kernel parameter group name, so the NET group gets a label made of
     * the enum's text followed by " parameters".
     */
    public static final String PARAMETERS = " parameters";

    /**
     * Left-column labels of the GC table. buildGCCompareReport writes them in this order, one row
     * per label and each followed by its help tooltip.
     */
    public static final String PROBLEMS = "Problems";
    public static final String GC_THROUGHPUT = "GC Throughput";
    public static final String AVG_PAUSE_TIME = "Avg. Pause Time";
    public static final String MAX_PAUSE_TIME = "Max Pause Time";
    public static final String TOTAL_CREATED_BYTES = "Total Created Bytes";
    public static final String OBJECT_CREATION_RATE = "Object Creation Rate";
    public static final String OBJECT_PROMOTION_RATE = "Object Promotion Rate";
    public static final String ALLOCATED_HEAP_SIZE = "Allocated Heap Size";
    public static final String PEAK_HEAP_SIZE = "Peak Heap Size";
    public static final String HEAP_USAGE_GRAPH = "Heap Usage Graph";

    /**
     * Chart type names. The chart builders compare the type argument with COLUMN to choose axis
     * options, and callers pass the equal literals "column" and "bar".
     */
    public static final String BAR = "bar";
    public static final String COLUMN = "column";


    /**
     * Encodes a value for use as HTML text or attribute content
     *
     * @param value
     * @return
     */
    private static String escapeHtml(Object value) {
        // Makes a single pass over the text from String.valueOf and replaces the five characters
        // that can end element text or a quoted attribute. Output is never rescanned, so an
        // existing entity such as &amp; becomes &amp;amp; and nothing is escaped twice within one
        // call. A null value becomes the four letters null. Example: a<b & "c" becomes a&lt;b
        // &amp; &quot;c&quot;.
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // Single quotes are encoded as well, because several attributes built in this
                // class are quoted with ' rather than ".
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds Network Compare Table
     *
     * @param netstatReport
     * @param pingReport
     * @return
     */
    public static String buildNetworkCompareReport(CompareTable netstatReport, CompareTable pingReport) {
        // For every netstat row, writes a TCP state pie row and a host state column row, then
        // appends the whole output of buildPingRow for the separate ping table. The ping rows are
        // therefore repeated once for each netstat row. The try covers everything, including a
        // null table, a failed cast and failures inside buildPingRow, which has no catch of its
        // own.
        StringBuilder builder = new StringBuilder();
        try {
            for (CompareRow row : netstatReport.getRows()) {
                // Both sides are expected to be NetstatAnalysisResult. A null side is allowed and
                // renders the dash in place of a chart.
                NetstatAnalysisResult baselineNetstatData = (NetstatAnalysisResult) row.getData().getBaseLineValue();
                NetstatAnalysisResult benchmarkNetstatData = (NetstatAnalysisResult) row.getData().getBenchmarkValue();
                // The 6 passed to buildNetworkJSON keeps the six TCP states that MapSorter ranks
                // first as separate slices and folds the rest into one Others slice. The chart
                // script finds its div by the fixed ids tcpIPbase and tcpIPbench, and the 250px
                // argument is passed through to buildPieChartJS.
                builder.append(R_START)
                        .append(C_START).append(CC_START).append(TCP_IP).append(D_END).append(C_END)
                        .append("<td class=\"has-chart\">")
                        .append(CC_START)
                        .append(baselineNetstatData == null ? NO_DATA_CELL : buildPieChartJS("tcpIPbase",
                                buildNetworkJSON(baselineNetstatData.getTcpStates(), 6), "250px"))
                        .append(D_END).append(C_END)
                        .append("<td class=\"has-chart\">")
                        .append(CC_START)
                        .append(benchmarkNetstatData == null ? NO_DATA_CELL : buildPieChartJS("tcpIPbench",
                                buildNetworkJSON(benchmarkNetstatData.getTcpStates(), 6), "250px"))
                        .append(D_END).append(C_END).append(R_END);


                // Host state counts go through NetworkHTMLBuilder.buildNetStatHostStateJSON with
                // the same limit of 6. They are drawn as a plain column chart: with isArea false
                // there is no spline area overlay.
                builder.append(R_START)
                        .append(C_START).append(CC_START).append(HOST_STATES).append(D_END)
                        .append(C_END).append("<td class=\"has-chart\">").append(CC_START)
                        .append(baselineNetstatData == null ? NO_DATA_CELL : buildColumnBarChartJS("hostStatesbase",
                                NetworkHTMLBuilder.buildNetStatHostStateJSON(baselineNetstatData.getHostStatescount(), 6), "column", false))
                        .append(D_END).append(C_END).append("<td class=\"has-chart\">").append(CC_START)
                        .append(benchmarkNetstatData == null ? NO_DATA_CELL : buildColumnBarChartJS("hostStatesbench",
                                NetworkHTMLBuilder.buildNetStatHostStateJSON(benchmarkNetstatData.getHostStatescount(), 6), "column", false))
                        .append(D_END).append(C_END).append(R_END);

                // The ping table is read in full here, not the ping data that belongs to this
                // netstat row.
                builder.append(buildPingRow(pingReport));

            }
        } catch (Exception e) {
            // Returns the marker without logging and discards any rows already built for earlier
            // netstat entries.
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Builds Network Host Compare Table
     *
     * @param netstatReport
     * @return
     */
    public static String buildNetworkHostCompareReport(CompareTable netstatReport) {
        // For each netstat row, NetstatComparator.compareHosts fills a new CompareReportNetstat
        // with one CompareData per host. One item row is then written per host, in the iteration
        // order of getHosts(). A host seen on only one side gets the dash on the other.
        StringBuilder builder = new StringBuilder();
        try {
            for (CompareRow row : netstatReport.getRows()) {
                NetstatAnalysisResult baselineNetstatData = (NetstatAnalysisResult) row.getData().getBaseLineValue();
                NetstatAnalysisResult benchmarkNetstatData = (NetstatAnalysisResult) row.getData().getBenchmarkValue();
                // A fresh CompareReportNetstat for each row keeps the host lists of different
                // netstat rows from mixing.
                CompareReportNetstat netStats = new CompareReportNetstat();
                NetstatComparator.compareHosts(netStats, baselineNetstatData, benchmarkNetstatData);
                for (Map.Entry<String, CompareData> host : netStats.getHosts().entrySet()) {
                    // The host key is escaped, while the two values are appended through
                    // StringBuilder.append(Object), that is, as their toString text.
                    builder.append(R_R_START)
                            .append(C_START).append(CC_START).append(escapeHtml(host.getKey())).append(D_END).append(C_END)
                            .append(C_START).append(CC_START).append(host.getValue().getBaseLineValue() == null ?
                                    NO_DATA_CELL : host.getValue().getBaseLineValue()).append(D_END).append(C_END)
                            .append(C_START).append(CC_START).append(host.getValue().getBenchmarkValue() == null ?
                                    NO_DATA_CELL : host.getValue().getBenchmarkValue()).append(D_END).append(C_END).append(R_END);
                }

            }
        } catch (Exception e) {
            // Any failure in compareHosts or in reading the hosts returns the marker, and hosts
            // already written are discarded.
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Builds Ping Compare Table
     *
     * @param pingData
     * @return
     */
    public static String buildPingRow(CompareTable pingData) {
        // Writes one Ping row for each row of the ping table. A side shows the dash when its
        // PingData is null or when isValid rejects its times, which for a list means null or
        // empty. Otherwise NetworkHTMLBuilder.buildPingTimeJSON supplies the column chart's
        // points. There is no catch here, so an exception reaches the caller, and
        // buildNetworkCompareReport then turns its whole section into NO_DATA_FOUND_ROW.
        StringBuilder builder = new StringBuilder();
        for (CompareRow row : pingData.getRows()) {
            PingData baseline = (PingData) row.getData().getBaseLineValue();
            PingData benchmark = (PingData) row.getData().getBenchmarkValue();
            // The chart ids pingbase and pingbench are the same for every row, so each row's
            // script renders into the div that carries that id.
            builder.append(R_START)
                    .append(C_START).append(CC_START).append(PING).append(D_END).append(C_END)
                    .append("<td class=\"has-chart\">")
                    .append(CC_START)
                    .append(baseline == null || isValid(baseline.getTimes()) == false ? NO_DATA_CELL : buildColumnBarChartJS("pingbase",
                            NetworkHTMLBuilder.buildPingTimeJSON(baseline), "column", false))
                    .append(D_END).append(C_END)
                    .append("<td class=\"has-chart\">")
                    .append(CC_START)
                    .append(benchmark == null || isValid(benchmark.getTimes()) == false ? NO_DATA_CELL : buildColumnBarChartJS("pingbench",
                            NetworkHTMLBuilder.buildPingTimeJSON(benchmark), "column", false))
                    .append(D_END).append(C_END).append(R_END);
        }
        return builder.toString();
    }

    /**
     *  Builds Network JSON for graph
     *
     * @param netstats
     * @param numberOfData
     * @return
     */
    public static String buildNetworkJSON(Map<String, Integer> netstats, int numberOfData) {
        // Orders the entries with a TreeMap driven by MapSorter, which is built over the same map,
        // so that comparator decides which entries count as first. It then writes the first
        // numberOfData entries as CanvasJS points and sums the rest. Example with numberOfData 6
        // and eight states: entries one to six each become {y : n, name : "STATE"}, and entries
        // seven and eight, with counts 3 and 2, become one point {y : 5, name : "Others"}. An
        // empty map gives an empty string.
        StringBuilder builder = new StringBuilder();
        MapSorter sorter = new MapSorter(netstats);
        TreeMap<String, Integer> sorted_map = new TreeMap<>(sorter);
        sorted_map.putAll(netstats);
        int count = 0;
        int othersCount = 0;
        for (Map.Entry<String, Integer> netstat : sorted_map.entrySet()) {
            count++;
            if (count <= numberOfData) {
                // Every point ends with a comma, which the dataPoints array in the chart templates
                // accepts. The y and name keys are what legendText "{name} {y}" in buildPieChartJS
                // reads.
                builder.append("{y : " + netstat.getValue() + ", name : \"" + netstat.getKey() + "\"},");
            } else {
                othersCount += netstat.getValue();
            }
        }
        // When the loop ends, count holds the total number of entries, so Others is added only
        // when there were more than numberOfData. With exactly six entries and a limit of 6, no
        // Others point appears.
        if (count > numberOfData) {
            builder.append("{y : " + othersCount + ", name : \"Others\"},");
        }
        return builder.toString();
    }

    /**
     *  Builds GC Problems row
     * @param data
     * @return
     */
    public static StringBuilder buildGCProblems(GCEasyJSONResponse data) {
        // Each problem string is escaped and written as its own paragraph followed by two line
        // breaks, so three problems give three spaced paragraphs. A null response or a null
        // problem list gives the shared dash. An empty list gives an empty builder, so that cell
        // is blank rather than dashed.
        try {
            if (data == null || data.getProblem() == null) {
                return NO_DATA_CELL;
            }

            StringBuilder builder = new StringBuilder();
            for (String baselineProblem : data.getProblem()) {
                builder.append(P_START).append(escapeHtml(baselineProblem)).append(P_END).append("<br/><br/>");
            }
            return builder;
        }catch (Exception e) {
            // The failure is logged in brief and turned into the dash, so one bad cell does not
            // abort the GC table.
            s_logger.error("Failed to buildGCProblems: " + ExceptionUtil.getBriefDetails(e));
            return NO_DATA_CELL;
        }
    }

    /**
     * Builds GC throughput
     * @param data
     * @return
     */
    public static StringBuilder buildGCThroughput(GCEasyJSONResponse data) {
        // Reads gcKPI.throughputPercentage, formats it with DataFormatter.decimalFormat and
        // appends a percent sign. The response, the KPI object and the percentage are each
        // null-checked in turn, and any of them being null gives the dash.
        try {
            if (data == null || data.getGcKPI() == null || data.getGcKPI().getThroughputPercentage() == null) {
                return NO_DATA_CELL;
            }
            // The boxed Float is unwrapped only after the null check above, so floatValue cannot
            // meet null here.
            Float numeric = data.getGcKPI().getThroughputPercentage();
            return new StringBuilder(DataFormatter.decimalFormat(numeric.floatValue()) + "%");
        }catch (Exception e) {
            s_logger.error("Failed to buildGCThroughput: " + ExceptionUtil.getBriefDetails(e));
            return NO_DATA_CELL;
        }
    }

    /**
     * Builds Average Pause Time
     * @param data
     * @return
     */
    public static StringBuilder buildAvgPauseTime(GCEasyJSONResponse data) {
        // The average pause is passed as a float to DataFormatter.prettyTime, which produces the
        // display text. The links of the null chain are checked one by one, so a response without
        // KPIs still renders a dash rather than throwing.
        try {
            if (data == null || data.getGcKPI() == null || data.getGcKPI().getAveragePauseTime() == null) {
                return NO_DATA_CELL;
            }
            return new StringBuilder(DataFormatter.prettyTime(data.getGcKPI().getAveragePauseTime().floatValue()));
        }catch (Exception e) {
            s_logger.error("Failed to buildAvgPauseTime: " + ExceptionUtil.getBriefDetails(e));
            return NO_DATA_CELL;
        }
    }

    /**
     * Build Max Pause Time
     * @param data
     * @return
     */
    public static StringBuilder buildMaxPauseTime(GCEasyJSONResponse data) {
        // Same pattern as buildAvgPauseTime, but reads the maximum pause from the KPI object.
        try {
            if (data == null || data.getGcKPI() == null || data.getGcKPI().getMaxPauseTime() == null) {
                return NO_DATA_CELL;
            }
            return new StringBuilder(DataFormatter.prettyTime(data.getGcKPI().getMaxPauseTime().floatValue()));
        }  catch (Exception e) {
            s_logger.error("Failed to buildMaxPauseTime: " + ExceptionUtil.getBriefDetails(e));
            return NO_DATA_CELL;
        }
    }

    /**
     * Checks whether both GC results carry no data
     *
     * @param baselineData
     * @param benchmarkData
     * @return
     */
    public static boolean isGCCompareDataNull(GCEasyJSONResponse baselineData, GCEasyJSONResponse benchmarkData ) {

        // Returns false as soon as any of the four sections (problem, gcKPI, gcStatistics,
        // jvmHeapSize) is present on either side, and true only when all eight are null. Neither
        // argument is null-checked. When baseline is null, or baseline has all four sections empty
        // and benchmark is null, the dereference throws inside the try. The catch then logs and
        // returns false, so buildGCCompareReport goes on to render a table with dashes for the
        // missing side.
        try {
            if (baselineData.getProblem() != null || baselineData.getGcKPI() != null || baselineData.getGcStatistics() != null
                    || baselineData.getJvmHeapSize() != null || benchmarkData.getProblem() != null || benchmarkData.getGcKPI() != null
                    || benchmarkData.getGcStatistics() != null || benchmarkData.getJvmHeapSize() != null) {

                // The checks short-circuit: once a baseline section is found, the benchmark object
                // is never touched.
                return false;
            }
        }catch (Exception e) {
            s_logger.error("Failed to check isGCCompareDataNull: " + ExceptionUtil.getBriefDetails(e));
            return false;
        }
        return true;
    }

    /**
     * Build GC Compare Report HTML
     *
     * @param gcReport
     * @return
     */
    public static String buildGCCompareReport(CompareTable gcReport) {
        // Writes ten rows per compare row: problems, throughput, average and maximum pause, total
        // created bytes, creation rate, promotion rate, allocated heap, peak heap and the
        // heap-after-GC graph. Each label carries a tooltip whose text comes from
        // HelpTextReportCompare. The statistics strings are shown as they are when
        // StringUtil.isValid accepts them. The heap sizes are read from
        // getJvmHeapSize().getTotal(), so a null total throws, and the catch replaces the whole
        // section with NO_DATA_FOUND_ROW.
        try {
            List<CompareRow> rows = gcReport.getRows();
            StringBuilder builder = new StringBuilder();
            for (CompareRow row : rows) {
                GCEasyJSONResponse baselineData = (GCEasyJSONResponse) row.getData().getBaseLineValue();
                GCEasyJSONResponse benchmarkData = (GCEasyJSONResponse) row.getData().getBenchmarkValue();
                // If both sides are null, or both are present with all four sections empty, the
                // method ends with the marker, even when rows for earlier compare rows were
                // already built. A single null side falls through, because isGCCompareDataNull
                // returns false for it.
                if ((baselineData == null && benchmarkData == null) || isGCCompareDataNull(baselineData, benchmarkData)) {
                    return NO_DATA_FOUND_ROW;
                }
                // Four of the tooltips (throughput, total created bytes, creation rate and
                // promotion rate) carry data-int="true"; the others do not. The graph URL from
                // getHeapAfterGCGraph is used both as the link target, which opens in a new tab,
                // and as the image source.
                builder.append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(PROBLEMS)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportCompare.PROBLEMS.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END)
                        .append(C_START)
                        .append(CC_START).append(buildGCProblems(baselineData)).append(D_END)
                        .append(C_END)
                        .append(C_START).append(CC_START)
                        .append(buildGCProblems(benchmarkData)).append(D_END)
                        .append(C_END)
                        .append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(GC_THROUGHPUT)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\" ></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.GC_THROUGHPUT.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END)
                        .append(C_START)
                        .append(CC_START).append(buildGCThroughput(baselineData)).append(D_END).append(C_END)
                        .append(C_START).append(CC_START).append(buildGCThroughput(benchmarkData)).append(D_END).append(C_END)
                        .append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(AVG_PAUSE_TIME)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportCompare.AVG_PAUSE_TIME.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END)
                        .append(C_START)
                        .append(CC_START).append(buildAvgPauseTime(baselineData)).append(D_END).append(C_END)
                        .append(C_START).append(CC_START).append(buildAvgPauseTime(benchmarkData)).append(D_END).append(C_END)
                        .append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(MAX_PAUSE_TIME)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportCompare.MAX_PAUSE_TIME.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END).append(C_START)
                        .append(CC_START).append(buildMaxPauseTime(baselineData)).append(D_END)
                        .append(C_END).append(C_START)
                        .append(CC_START).append(buildMaxPauseTime(benchmarkData)).append(D_END)
                        .append(C_END)
                        .append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(TOTAL_CREATED_BYTES)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.TOTAL_CREATED_BYTES.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END).append(C_START)
                        .append(CC_START).append(baselineData == null || baselineData.getGcStatistics() == null || StringUtil.isValid(baselineData.getGcStatistics().getTotalCreatedBytes()) == false ?
                                NO_DATA_CELL : baselineData.getGcStatistics().getTotalCreatedBytes())
                        .append(D_END).append(C_END).append(C_START)
                        .append(CC_START).append(benchmarkData == null || benchmarkData.getGcStatistics() == null || StringUtil.isValid(benchmarkData.getGcStatistics().getTotalCreatedBytes()) == false ?
                                NO_DATA_CELL : benchmarkData.getGcStatistics().getTotalCreatedBytes()).append(D_END).append(C_END).append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(OBJECT_CREATION_RATE)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.OBJECT_CREATION_RATE.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END).append(C_START)
                        .append(CC_START).append(baselineData == null || baselineData.getGcStatistics() == null || StringUtil.isValid(baselineData.getGcStatistics().getAvgAllocationRate()) == false ?
                                NO_DATA_CELL : baselineData.getGcStatistics().getAvgAllocationRate())
                        .append(D_END).append(C_END).append(C_START)
                        .append(CC_START).append(benchmarkData == null || benchmarkData.getGcStatistics() == null || StringUtil.isValid(benchmarkData.getGcStatistics().getAvgAllocationRate()) == false ?
                                NO_DATA_CELL : benchmarkData.getGcStatistics().getAvgAllocationRate()).append(D_END).append(C_END).append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(OBJECT_PROMOTION_RATE)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.OBJECT_PROMOTION_RATE.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END).append(C_START)
                        .append(CC_START).append(baselineData == null || baselineData.getGcStatistics() == null || StringUtil.isValid(baselineData.getGcStatistics().getAvgPromotionRate()) == false ?
                                NO_DATA_CELL : baselineData.getGcStatistics().getAvgPromotionRate())
                        .append(D_END).append(C_END).append(C_START)
                        .append(CC_START).append(benchmarkData == null || benchmarkData.getGcStatistics() == null || StringUtil.isValid(benchmarkData.getGcStatistics().getAvgPromotionRate()) == false ?
                                NO_DATA_CELL : benchmarkData.getGcStatistics().getAvgPromotionRate()).append(D_END).append(C_END).append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(ALLOCATED_HEAP_SIZE)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportCompare.ALLOCATED_HEAP_SIZE.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END).append(C_START)
                        .append(CC_START).append(baselineData == null || baselineData.getJvmHeapSize() == null || StringUtil.isValid(baselineData.getJvmHeapSize().getTotal().getAllocatedSize()) == false ?
                                NO_DATA_CELL : baselineData.getJvmHeapSize().getTotal().getAllocatedSize())
                        .append(D_END).append(C_END).append(C_START)
                        .append(CC_START).append(benchmarkData == null || benchmarkData.getJvmHeapSize() == null || StringUtil.isValid(benchmarkData.getJvmHeapSize().getTotal().getAllocatedSize()) == false ?
                                NO_DATA_CELL : benchmarkData.getJvmHeapSize().getTotal().getAllocatedSize()).append(D_END).append(C_END).append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(PEAK_HEAP_SIZE)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportCompare.PEAK_HEAP_SIZE.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END).append(C_START)
                        .append(CC_START).append(baselineData == null || baselineData.getJvmHeapSize() == null || StringUtil.isValid(baselineData.getJvmHeapSize().getTotal().getPeakSize()) == false ?
                                NO_DATA_CELL : baselineData.getJvmHeapSize().getTotal().getPeakSize())
                        .append(D_END).append(C_END).append(C_START)
                        .append(CC_START).append(benchmarkData == null || benchmarkData.getJvmHeapSize() == null || StringUtil.isValid(benchmarkData.getJvmHeapSize().getTotal().getPeakSize()) == false ?
                                NO_DATA_CELL : benchmarkData.getJvmHeapSize().getTotal().getPeakSize()).append(D_END).append(C_END).append(R_END).append(R_START)
                        .append(C_START)
                        .append(CC_START)
                        .append(HEAP_USAGE_GRAPH)
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportCompare.HEAP_USAGE_GRAPH.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END)
                        .append(C_END)
                        .append(C_START)
                        .append(CC_START)
                        .append(baselineData == null || baselineData.getGraphs() == null ?
                                NO_DATA_CELL : "<a class=\"graph-link\" href='" + baselineData.getGraphs().getHeapAfterGCGraph() + "' target = \"_blank\"><img src='" + baselineData.getGraphs().getHeapAfterGCGraph() + "' alt=\"heap-after-gc\"></a>").append(D_END)
                        .append(C_END).append(C_START)
                        .append(CC_START)
                        .append(benchmarkData == null || benchmarkData.getGraphs() == null ?
                                NO_DATA_CELL : "<a class=\"graph-link\" href = '" + benchmarkData.getGraphs().getHeapAfterGCGraph() + "' target =\"_blank\"> <img src='" + benchmarkData.getGraphs().getHeapAfterGCGraph() + "' alt=\"heap-after-gc\"></a>")
                        .append(D_END).append(C_END).append(R_END);
            }
            // Reached only when every compare row had data on at least one side.
            return builder.toString();
        } catch (Exception e) {
            // Uses the full exception details, unlike the brief details the per-cell helpers log.
            s_logger.error("Failed to build GC Compare Report: " + ExceptionUtil.getDetails(e));
            return NO_DATA_FOUND_ROW;
        }
    }

    /**
     * Builds Thread Dump Compare Report
     *
     * @param threadReport
     * @return
     */
    public static String buildThreadCompareReport(CompareTable threadReport) {
        // Writes five rows per compare row: problems, thread count, thread groups, GC thread count
        // and a thread-state pie. A side that is null shows the dash in each of its cells. If both
        // sides are null, the marker is returned at once, and rows built earlier are discarded.
        StringBuilder builder = new StringBuilder();
        try {
            List<CompareRow> rows = threadReport.getRows();
            for (CompareRow row : rows) {
                YCrashThreadResult baselineData = (YCrashThreadResult) row.getData().getBaseLineValue();
                YCrashThreadResult benchmarkData = (YCrashThreadResult) row.getData().getBenchmarkValue();
                if (baselineData == null && benchmarkData == null) {
                    return NO_DATA_FOUND_ROW;
                }
                // The problem, count and group values are appended as they are, through
                // append(Object) or the primitive overloads. The pies use the fixed ids baselineTS
                // and benchmarkTS with a 150px argument, and their points come from
                // buildThreadStatesJSON.
                builder.append(R_START)
                        .append(C_START).append(CC_START).append("Thread Problems")
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\" ></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.THREAD_PROBLEMS.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(baselineData == null ? NO_DATA_CELL : baselineData.getProblem()).append(D_END)
                        .append(C_END).append(C_START).append(CC_START)
                        .append(benchmarkData == null ? NO_DATA_CELL : benchmarkData.getProblem()).append(D_END)
                        .append(C_END).append(R_END).append(R_START)
                        .append(C_START).append(CC_START).append("Thread Count")
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\" ></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.THREAD_COUNT.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(baselineData == null ? NO_DATA_CELL : baselineData.getThreadCount())
                        .append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(benchmarkData == null ? NO_DATA_CELL : benchmarkData.getThreadCount()).append(D_END)
                        .append(C_END).append(R_END).append(R_START).append(C_START)
                        .append(CC_START).append("Thread Groups")
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\" ></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.THREAD_GROUPS.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(baselineData == null ? NO_DATA_CELL : baselineData.getThreadGroups())
                        .append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(benchmarkData == null ? NO_DATA_CELL : benchmarkData.getThreadGroups()).append(D_END)
                        .append(C_END).append(R_END).append(R_START).append(C_START)
                        .append(CC_START).append("GC Thread Count")
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\" ></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.GC_THREAD_COUNT.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(baselineData == null ? NO_DATA_CELL : baselineData.getGcThreadCount())
                        .append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(benchmarkData == null ? NO_DATA_CELL : benchmarkData.getGcThreadCount()).append(D_END)
                        .append(C_END).append(R_END).append(R_START).append(C_START)
                        .append(CC_START).append("Thread States")
                        .append("<span class=\"info-tooltip\">" +
                                "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\" ></span>" +
                                "<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">" + HelpTextReportCompare.THREAD_STATES.getHelpText() + "</span>" +
                                "</span>")
                        .append(D_END).append(C_END).append("<td class=\"has-chart\">")
                        .append(CC_START).append(baselineData == null ? NO_DATA_CELL :
                                buildPieChartJS("baselineTS", buildThreadStatesJSON(baselineData.getThreadStates(), baselineData.getThreadCount()), "150px")).append(D_END)
                        .append(C_END).append("<td class=\"has-chart\">").append(CC_START)
                        .append(benchmarkData == null ? NO_DATA_CELL : buildPieChartJS("benchmarkTS", buildThreadStatesJSON(benchmarkData.getThreadStates(), benchmarkData.getThreadCount()), "150px"))
                        .append(D_END).append(C_END).append(R_END);
            }
            // Reached only when every compare row had at least one non-null side.
            return builder.toString();
        } catch (Exception e) {
            // A failed cast or a null table lands here. The whole thread section then becomes the
            // marker.
            s_logger.error("Failed to build Thread dump HTML Compare Report: " + ExceptionUtil.getDetails(e));
            return NO_DATA_FOUND_ROW;
        }
    }

    /**
     * Builds All thread stats JSON
     *
     * @param threadStates
     * @param threadCount
     * @return
     */
    private static String buildThreadStatesJSON(Map<String, Integer> threadStates, int threadCount) {
        // Writes one pie point per thread state, in the iteration order of the map. Example: a map
        // of RUNNABLE=12 and WAITING=5 gives {y: 12, name: "RUNNABLE"},{y: 5, name: "WAITING"},
        // with a trailing comma. A null map throws inside the try. The error is logged and the
        // empty builder is returned, so the pie renders with no points instead of breaking the
        // row.
        StringBuilder json = new StringBuilder();
        try {
            for (Map.Entry<String, Integer> threadState : threadStates.entrySet()) {
                json.append("{y: " + threadState.getValue() + ", name: \"" + threadState.getKey() + "\"},");
            }
        } catch (Exception e) {
            s_logger.error("Failed to build threadStates compare pie JSON: " + ExceptionUtil.getDetails(e));
        }
        return json.toString();
    }

    /**
     * Builds Pie Chart
     *
     * @param id
     * @param JSON
     * @param height
     * @return
     */
    private static String buildPieChartJS(String id, String JSON, String height) {

        // Writes a div with the given id, an empty legend-section sibling, and a script that
        // defines pieChart and calls it straight away. The function runs before a later script
        // block can declare pieChart again, so several pies on one page each use their own
        // definition. The chart is a doughnut with a 73% inner radius, colours from the page's
        // chartColorPalette, a hidden built-in legend, and a final call to separate_legend with
        // the rendered chart.
        StringBuilder pieChart = new StringBuilder();
        // The legend-vertical and legend-horizontal-m/-t classes on the container sit next to the
        // legend-section div that separate_legend receives the chart for.
        pieChart.append("<div class=\"chart-container legend-vertical legend-horizontal-m" +
                        " legend-horizontal-t\">")
                .append("<div class=\"chart-wrapper chart-wrapper-pie\" id='" + id + "'></div>")
                .append("<div class=\"legend-section\"></div>")
                .append("</div>").append("<script>")
                .append("function pieChart() {").append("CanvasJS.addColorSet(\"chartColors\", chartColorPalette);")
                .append("var chart_pie = new CanvasJS.Chart('" + id + "', {").append("colorSet:  \"chartColors\",")
                .append("animationEnabled: true,").append("toolTip: defaultTooltipOptions,")
                .append("legend: { ...hiddenLegendOptions },")
                .append("data: [{")
                .append("    type: \"doughnut\",")
                .append("    showInLegend: true,")
                .append("\t legendText: \"{name} {y}\",")
                .append(" \t legendMarkerType: \"square\",")
                .append(" \t indexLabel: \"{}\",")
                .append(" \t innerRadius: \"73%\",")
                .append("    radius: 72,")
                .append("    startAngle: 280,")
                .append("    dataPoints: [").append(JSON)
                .append("    ]").append("}]").append("});")
                .append("chart_pie.render();")
                .append("separate_legend(chart_pie, true);")
                .append("}").append("pieChart();")
                .append("</script>");
        // The id is placed inside single quotes both in the div and in the Chart constructor, so
        // the two must stay identical for the chart to find its target.
        return pieChart.toString();
    }

    /**
     * isValid Data
     *
     * @param result
     * @return
     */
    public static boolean isValid(YCrashHeapResult result) {
        // Only a null check. Each heap field is still null-checked separately by the caller before
        // it is shown.
        if (result == null) {
            return false;
        }
        return true;
    }

    /**
     * Builds Heap Dump Compare Report
     *
     * @param heapReport
     * @return
     */
    public static String buildHeapCompareReport(CompareTable heapReport) {
        // Writes thirteen rows per compare row: wasted memory, total size, class, object and
        // thread counts, and eight wasted-memory or header-size figures. Each cell shows the value
        // when the result is non-null and the field is non-null, and the dash otherwise. getRows
        // is called before the try, so a null table throws out of this method instead of returning
        // the marker.
        StringBuilder builder = new StringBuilder();
        List<CompareRow> rows = heapReport.getRows();
        try {
            for (CompareRow row : rows) {
                YCrashHeapResult baselineData = (YCrashHeapResult) row.getData().getBaseLineValue();
                YCrashHeapResult benchmarkData = (YCrashHeapResult) row.getData().getBenchmarkValue();
                if (baselineData == null && benchmarkData == null) {
                    // Both sides empty returns the marker and drops the rows of earlier compare
                    // rows.
                    return NO_DATA_FOUND_ROW;
                }
                // The nested ternary first tests the whole result with isValid, then tests the
                // single field, so a present result with one missing figure still fills its other
                // cells.
                builder.append(R_START)
                        .append(C_START).append(CC_START).append("Wasted Memory").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getWastedMemoryPercentage() != null ? baselineData.getWastedMemoryPercentage() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getWastedMemoryPercentage() != null ? benchmarkData.getWastedMemoryPercentage() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(R_END).append(R_START)
                        .append(C_START).append(CC_START).append("Total Size").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getTotalSize() != null ? baselineData.getTotalSize() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getTotalSize() != null ? benchmarkData.getTotalSize() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(R_END).append(R_START)
                        .append(C_START).append(CC_START).append("Class Count").append(D_END)
                        .append(C_END).append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getClassCount() != null ? baselineData.getClassCount() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(C_START)
                        .append(CC_START).append(isValid(benchmarkData) ? (benchmarkData.getClassCount() != null ? benchmarkData.getClassCount() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(R_END).append(R_START).append(C_START)
                        .append(CC_START).append("Object Count").append(D_END).append(C_END)
                        .append(C_START).append(CC_START).append(isValid(baselineData) ? (baselineData.getObjectCount() != null ? baselineData.getObjectCount() : NO_DATA_CELL) : NO_DATA_CELL)
                        .append(D_END).append(C_END).append(C_START).append(CC_START).append(isValid(benchmarkData) ? (benchmarkData.getObjectCount() != null ? benchmarkData.getObjectCount() : NO_DATA_CELL) : NO_DATA_CELL)
                        .append(D_END).append(C_END).append(R_END).append(R_START).append(C_START)
                        .append(CC_START).append("Thread Count").append(D_END).append(C_END)
                        .append(C_START).append(CC_START).append(isValid(baselineData) ? (baselineData.getThreadCount() != null ? baselineData.getThreadCount() : NO_DATA_CELL) : NO_DATA_CELL)
                        .append(D_END).append(C_END).append(C_START).append(CC_START).append(isValid(benchmarkData) ? (benchmarkData.getThreadCount() != null ? benchmarkData.getThreadCount() : NO_DATA_CELL) : NO_DATA_CELL)
                        .append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Memory wasted by boxed numbers").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getBoxedNumbersWastedMemory() != null ? baselineData.getBoxedNumbersWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getBoxedNumbersWastedMemory() != null ? benchmarkData.getBoxedNumbersWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Total Size of all headers").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getAllHeaderSize() != null ? baselineData.getAllHeaderSize() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getAllHeaderSize() != null ? benchmarkData.getAllHeaderSize() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Memory wasted by duplicate Strings").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getDuplicateStringsWastedMemory() != null ? baselineData.getDuplicateStringsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getDuplicateStringsWastedMemory() != null ? benchmarkData.getDuplicateStringsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Memory wasted by duplicate objects").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getDuplicateObjectsWastedMemory() != null ? baselineData.getDuplicateObjectsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getDuplicateObjectsWastedMemory() != null ? benchmarkData.getDuplicateObjectsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Memory wasted by primitive arrays").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getDuplicatePrimitveArraysWastedMemory() != null ? baselineData.getDuplicatePrimitveArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getDuplicatePrimitveArraysWastedMemory() != null ? benchmarkData.getDuplicatePrimitveArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Memory wasted by inefficent collections").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getInefficientCollectionsWastedMemory() != null ? baselineData.getInefficientCollectionsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getInefficientCollectionsWastedMemory() != null ? benchmarkData.getInefficientCollectionsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Memory wasted by inefficent object arrays").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getInefficientObjectArraysWastedMemory() != null ? baselineData.getInefficientObjectArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getInefficientObjectArraysWastedMemory() != null ? benchmarkData.getInefficientObjectArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Memory wasted by inefficent primitive arrays").append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(baselineData) ? (baselineData.getInefficientPrimitiveArraysWastedMemory() != null ? baselineData.getInefficientPrimitiveArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END)
                        .append(C_START).append(CC_START)
                        .append(isValid(benchmarkData) ? (benchmarkData.getInefficientPrimitiveArraysWastedMemory() != null ? benchmarkData.getInefficientPrimitiveArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(D_END).append(C_END).append(R_END);

            }
        } catch (Exception e) {
            // Any exception in a getter or a cast replaces the whole heap section with the marker.
            s_logger.error("Failed to build Heap dump HTML Compare Report: " + ExceptionUtil.getDetails(e));
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Builds Process Compare Report
     *
     * @param processTable
     * @return
     */
    public static String buildProcessCompareReport(CompareTable processTable) {
        // Writes seven rows per compare row: total processes, a process-type pie, a CPU stats bar
        // chart, a memory gauge, a load-average column chart with an area overlay, a CPU gauge,
        // and a memory/swap stacked bar. A total task count of 0 and an overall memory or CPU of
        // 0.0 are shown as the dash, so a real zero reads as no data. The CPU stats and
        // memory/swap charts appear only for LINUX top data that has a non-null table.
        StringBuilder builder = new StringBuilder();
        try {
            List<CompareRow> rows = processTable.getRows();
            for (CompareRow row : rows) {
                TopAnalysisResult baseLineData = (TopAnalysisResult) row.getData().getBaseLineValue();
                TopAnalysisResult benchMarkData = (TopAnalysisResult) row.getData().getBenchmarkValue();
                // getTopDataType() is called only after the null-table check. A null type would
                // throw in equals, and the catch then returns the marker for the whole section.
                builder.append(R_START).append(C_START).append(CC_START).append("Total Processes").append(D_END).append(C_END)
                        .append(C_START).append(CC_START).append(baseLineData == null || baseLineData.getTotalTasks() == 0 ? NO_DATA_CELL : baseLineData.getTotalTasks()).append(D_END).append(C_END)
                        .append(C_START).append(CC_START).append(benchMarkData == null || benchMarkData.getTotalTasks() == 0 ? NO_DATA_CELL : benchMarkData.getTotalTasks()).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Processes Types").append(D_END).append(C_END).append("<td class=\"has-chart\">")
                        .append(CC_START).append(baseLineData == null || baseLineData.getTaskTypeCount() == null ? NO_DATA_CELL : buildPieChartJS("baselinePT", ProcessHTMLBuilder.buildTaskTypeCountJSON(baseLineData.getTaskTypeCount()), "150px")).append(D_END).append(C_END)
                        .append("<td class=\"has-chart\">").append(CC_START).append(benchMarkData == null || benchMarkData.getTaskTypeCount() == null ? NO_DATA_CELL : buildPieChartJS("benchMarkPT", ProcessHTMLBuilder.buildTaskTypeCountJSON(benchMarkData.getTaskTypeCount()), "150px"))
                        .append(D_END).append(C_END).append(R_END).append(R_START).append(C_START).append(CC_START).append("CPU Stats").append(D_END).append(C_END)
                        .append("<td class=\"has-chart\">").append(CC_START).append(baseLineData == null || baseLineData.getTable() == null || !baseLineData.getTopDataType().equals(OSType.LINUX) ? NO_DATA_CELL :
                                buildColumnBarChartJS("baselineCS", ProcessHTMLBuilder.buildCPUStatsJSON(baseLineData.getCpuStats(), Boolean.TRUE), "bar", false)).append(D_END)
                        .append(C_END).append("<td class=\"has-chart\">").append(CC_START).append(benchMarkData == null || benchMarkData.getTable() == null || !benchMarkData.getTopDataType().equals(OSType.LINUX) ? NO_DATA_CELL :
                                buildColumnBarChartJS("benchMarkCS", ProcessHTMLBuilder.buildCPUStatsJSON(benchMarkData.getCpuStats(), Boolean.TRUE), "bar", false)).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Memory Usage").append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(baseLineData == null || baseLineData.getOverallMemory() == 0.0f ? NO_DATA_CELL : buildGaugeMeter("Memory", DataFormatter.decimalFormat(baseLineData.getOverallMemory()))).append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(benchMarkData == null || benchMarkData.getOverallMemory() == 0.0f ? NO_DATA_CELL : buildGaugeMeter("Memory", DataFormatter.decimalFormat(benchMarkData.getOverallMemory()))).append(D_END).append(C_END).append(R_END)
                        .append(R_START).append(C_START).append(CC_START).append("Load Average").append(D_END).append(C_END)
                        .append("<td class=\"has-chart\">").append(CC_START).append(baseLineData == null || baseLineData.getLoadAverage() == null ? NO_DATA_CELL : buildColumnBarChartJS("baselineLA", ProcessHTMLBuilder.buildLoadAveragesJSON(baseLineData.getLoadAverage()), "column", true)).append(D_END)
                        .append(C_END).append("<td class=\"has-chart\">").append(CC_START).append(benchMarkData == null || benchMarkData.getLoadAverage() == null ? NO_DATA_CELL : buildColumnBarChartJS("benchMarkLA", ProcessHTMLBuilder.buildLoadAveragesJSON(benchMarkData.getLoadAverage()), "column", true)).append(D_END)
                        .append(C_END).append(R_END).append(R_START).append(C_START).append(CC_START).append("CPU Usage").append(D_END).append(C_END).append(C_START)
                        .append(CC_START).append(baseLineData == null || baseLineData.getOverallCPU() == 0.0f ? NO_DATA_CELL : buildGaugeMeter("CPU", DataFormatter.decimalFormat(baseLineData.getOverallCPU()))).append(D_END).append(C_END).append(C_START).append(CC_START)
                        .append(benchMarkData == null || benchMarkData.getOverallCPU() == 0.0f ? NO_DATA_CELL : buildGaugeMeter("CPU", DataFormatter.decimalFormat(benchMarkData.getOverallCPU()))).append(D_END).append(C_END).append(R_END).append(R_START)
                        .append(C_START).append(CC_START).append("Memory, Swap").append(D_END).append(C_END)
                        .append("<td class=\"has-chart\">").append(CC_START).append(baseLineData == null || baseLineData.getTable() == null || !baseLineData.getTopDataType().equals(OSType.LINUX) ? NO_DATA_CELL : buildStackedBarChartJS("baselineMS", baseLineData)).append(D_END)
                        .append(C_END).append("<td class=\"has-chart\">").append(CC_START).append(benchMarkData == null || benchMarkData.getTable() == null || !benchMarkData.getTopDataType().equals(OSType.LINUX) ? NO_DATA_CELL : buildStackedBarChartJS("benchMarkMS", benchMarkData)).append(D_END)
                        .append(C_END).append(R_END);
            }
        } catch (Exception e) {
            // Any failure in a getter, a cast or a ProcessHTMLBuilder call replaces the whole
            // section with the marker.
            s_logger.error("Failed to build processes HTML Compare Report: " + ExceptionUtil.getDetails(e));
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Builds Guage Meter
     *
     * @param graphName
     * @param graphValue
     * @return
     */
    public static StringBuilder buildGaugeMeter(String graphName, float graphValue) {
        // The value appears only as the data-util attribute, with data-util-max fixed at 100. The
        // value and max spans are left empty in the markup. Example: buildGaugeMeter("CPU", 37.5f)
        // writes data-util="37.5". The two circles, marked no-mobile and mobile-only, give
        // different radii for the two layouts. graphName is written directly after the empty value
        // span.
        StringBuilder gaugeMeter = new StringBuilder();
        gaugeMeter.append("<div class=\"util-monitor-container\">")
                .append("<div class=\"util-monitor large-text mobile-small\" data-util=\"" + graphValue + "\" data-util-max=\"100\">")
                .append("<div class=\"util-graph\">").append("\t<svg>")
                .append("\t\t<circle class=\"no-mobile\" cx=\"71\" cy=\"71\" r=\"41\"></circle>")
                .append("\t\t<circle class=\"mobile-only\" cx=\"106.5\" cy=\"106.5\" r=\"61.5\"></circle>")
                .append("\t</svg>").append("\t<span class=\"util-pointer\"></span>")
                .append("\t<span class=\"util-max-value\"></span>").append("</div>")
                .append("<div class=\"util-text\">").append("\t<p><span class=\"util-value\"></span>" + graphName + "</p>")
                .append("</div></div></div>");
        return gaugeMeter;
    }

    /**
     *
     * Builds Coulmn Bar Chart
     * @param id
     * @param JSON
     * @param graphType
     * @param isArea
     * @return
     */
    public static StringBuilder buildColumnBarChartJS(String id, String JSON, String graphType, boolean isArea) {

        // Writes a div whose class includes chart-wrapper- followed by graphType, plus a script
        // that defines columnBarChart and calls it at once, so later blocks that declare the same
        // name do not affect this chart. For "column", the X axis gets defaultAxisXLineOptions and
        // the Y axis gets defaultAxisYLineOptions. Any other type, such as "bar", swaps them,
        // since CanvasJS draws bar charts horizontally and the category axis then runs vertically.
        StringBuilder columnBarChart = new StringBuilder();
        columnBarChart.append("<div class=\"chart-container\">")
                .append("<div class=\"chart-wrapper chart-wrapper-" + graphType + "\" id='" + id + "'></div>")
                .append("</div>");
        columnBarChart.append("<script>function columnBarChart() {")
                .append("var chart = new CanvasJS.Chart('" + id + "', {").append("animationEnabled: true,")
                .append("toolTip: defaultTooltipOptions,").append("dataPointWidth: 12,").append("axisX: {")
                .append("    ...defaultLabelOptions,");
        if (graphType.equals(COLUMN)) {
            columnBarChart.append("    ...defaultAxisXLineOptions");
        } else {
            columnBarChart.append("    ...defaultAxisYLineOptions");
        }
        columnBarChart.append("},").append("axisY: {").append("\t...defaultLabelOptions,");
        if (graphType.equals(COLUMN)) {
            columnBarChart.append("    ...defaultAxisYLineOptions");
        } else {
            columnBarChart.append("    ...defaultAxisXLineOptions");
        }
        columnBarChart.append("},").append("data: [").append("   {");
        // With isArea, the same JSON feeds two series: a grey splineArea named Area, drawn with
        // markers, and a column series on top. The overlay's type is always column, while its name
        // takes graphType.
        if (isArea) {
            columnBarChart.append("      type: \"splineArea\",").append("      name: \"Area\",")
                    .append("      color: 'rgba(215,215,215,0.65)',").append("      markerColor: chartAccentColorDark,")
                    .append("      markerSize: 6,").append("      markerBorderColor: \"#fff\",")
                    .append("      dataPoints: [").append(JSON).append("     ]").append("   },").append("   {")
                    .append("     type: \"column\",").append("     name: \"" + graphType + "\",")
                    .append("     color: chartAccentColorDark,").append("      dataPoints: [").append(JSON)
                    .append("     ]}]");

        } else {
            // The single-series branch uses graphType as the CanvasJS type and a "{label}: {y}"
            // tooltip, so the points in JSON need label and y keys. It adds the page's
            // showHoverColor and hideHoverColor handlers in place of the default highlight.
            columnBarChart.append("     type: \"" + graphType + "\",").append("mouseover: showHoverColor,")
                    .append("mouseout: hideHoverColor,").append("highlightEnabled: false,")
                    .append("color: chartAccentColorDark,").append("toolTipContent: \"{label}: {y}\",")
                    .append("     name: \"" + graphType + "\",").append("     dataPoints: [").append(JSON)
                    .append("     ]").append("   }]");
        }
        // The object literal closed here matches the "new CanvasJS.Chart(" opened above, whichever
        // branch filled the data array.
        columnBarChart.append("});").append("chart.render();").append("}").append("columnBarChart();").append("</script>");
        return columnBarChart;
    }

    /**
     *  builds Column Area Chart
     *
     * @param id
     * @param JSON
     * @param graphType
     * @return
     */
    public static StringBuilder buildColumnAreaChartJS(String id, String JSON, String graphType) {
        StringBuilder columnAreaChart = new StringBuilder();
        // Unlike the other chart builders, this output already wraps itself in a cell-content div.
        // Its script defines loadAverages and calls it at once.
        columnAreaChart.append("<div class=\"cell-content\"><div class=\"chart-container\">")
                .append("<div class=\"chart-wrapper\" id='" + id + "'></div>")
                .append("</div></div>")
                .append("<script>").append("function loadAverages() {")
                .append("var chart_bar_area = new CanvasJS.Chart('" + id + "', {").append("animationEnabled: true,")
                .append("toolTip: defaultTooltipOptions,").append("dataPointWidth: 12,").append("axisX: {")
                .append("    ...defaultLabelOptions,");
        if (graphType.equals(COLUMN)) {
            columnAreaChart.append("    ...defaultAxisXLineOptions");
        } else {
            columnAreaChart.append("    ...defaultAxisYLineOptions");
        }
        columnAreaChart.append("},").append("axisY: {").append("\t...defaultLabelOptions,");
        if (graphType.equals(COLUMN)) {
            columnAreaChart.append("    ...defaultAxisYLineOptions");
        } else {
            columnAreaChart.append("    ...defaultAxisXLineOptions");
        }
        columnAreaChart.append("},").append("data: [");
        // The spline area series is added only for COLUMN. For any other type the chart holds just
        // the one series below, named Bar.
        if (graphType.equals(COLUMN)) {
            columnAreaChart.append("    { ").append("      type: \"splineArea\",").append("      name: \"Area\",")
                    .append("      color: 'rgba(215,215,215,0.65)',").append("      markerColor: chartAccentColorDark,")
                    .append("      markerSize: 6,").append("      markerBorderColor: \"#fff\",")
                    .append("      dataPoints: [").append(JSON).append("      ]").append("    },");
        }
        columnAreaChart.append("    {").append("     type: \"" + graphType + "\",").append("mouseover: showHoverColor,")
                .append("mouseout: hideHoverColor,").append("highlightEnabled: false,")
                .append("color: chartAccentColorDark,").append("toolTipContent: \"{label}: {y}\",")
                .append("     name: \"Bar\",");
        columnAreaChart.append("     dataPoints: [").append(JSON).append("     ]").append("   }]").append("});")
                .append("chart_bar_area.render();").append("}").append("loadAverages();").append("</script>");
        return columnAreaChart;
    }

    /**
     * Builds Donut Chart
     * @param id
     * @param JSON
     * @param height
     * @return
     */
    public static StringBuilder buildDoughnutChartJS(String id, String JSON, String height) {
        StringBuilder doughnutChart = new StringBuilder();
        // Registers the page's colorset under the name colorset-portfolio and gives the doughnut
        // its own dark tooltip, built from the chart_* font globals, instead of
        // defaultTooltipOptions. Its script defines taskTypeCount and calls it at once. Like
        // buildColumnAreaChartJS, it includes its own cell-content wrapper.
        doughnutChart.append("<div class=\"cell-content\"><div class=\"chart-container\">")
                .append("<div class=\"chart-wrapper\" id='" + id + "'></div>").append("</div></div>")
                .append("<script>").append("function taskTypeCount() {")
                .append("CanvasJS.addColorSet(\"colorset-portfolio\", colorset);")
                .append("var chart_doughnut = new CanvasJS.Chart('" + id + "', {")
                .append("colorSet:  \"colorset-portfolio\",").append("animationEnabled: true,")
                .append("toolTip: {").append("    borderColor: 'rgba(0,0,0,0)',")
                .append("    backgroundColor: '#292929',").append("    fontFamily: chart_global_font_family,")
                .append("    fontColor: chart_tooltip_font_color,").append("    fontWeight: chart_global_font_weight,")
                .append("    fontSize: chart_tooltip_font_size,").append("    cornerRadius: chart_tooltip_border_radius,")
                .append("    content:'<span class=\"tooltip-c-align\">{y}</span>'").append("},").append("legend:{")
                .append("\t  fontSize: 15,").append("\t  fontFamily: chart_global_font_family,").append("\t },")
                .append("data: [{").append("    type: \"doughnut\",").append("    startAngle: 130,")
                .append("    showInLegend: true,").append("    legendMarkerType: \"square\",")
                .append("    innerRadius: 30,").append("    toolTipContent: \"{label}: {y}\",")
                .append("    dataPoints: [").append(JSON).append("    ]").append("}]").append("});")
                .append("chart_doughnut.render();").append("}").append("taskTypeCount();").append("</script>");
        return doughnutChart;
    }

    /**
     * Builds Stacked Bar Chart
     * @param id
     * @param result
     * @return
     */
    public static StringBuilder buildStackedBarChartJS(String id, TopAnalysisResult result) {
        StringBuilder stackedChart = new StringBuilder();
        // Draws two stackedBar series, Used and Free, each with a Swap point and a Memory point,
        // so each bar shows used and free stacked together. Each index label joins the raw number
        // with getMemSwapFormat(): a used swap of 2.5 with a format of GB gives the label 2.5GB.
        // result must be non-null, and buildProcessCompareReport checks this before calling.
        stackedChart.append("<div class=\"chart-container\">")
                .append("<div class=\"chart-wrapper chart-wrapper-stacked\" id='" + id + "'></div>").append("</div>")
                .append("<script>").append("function memSwap() {").append("var chart = new CanvasJS.Chart('" + id + "', {")
                .append("animationEnabled: true,").append("axisX: {").append("\t...defaultLabelOptions,")
                .append("\tlineThickness: 0,").append("\tgridColor: '#BABFCE',").append("\ttickLength: 3,")
                .append("\ttickColor: 'rgba(0, 0, 0, 0)'").append("},").append("axisY: {")
                .append("   ...defaultLabelOptions,").append("\tlineThickness: 1,").append("\tgridThickness: 0,")
                .append("\ttickLength: 13,").append("\ttickColor: 'rgba(0, 0, 0, 0)'").append("},").append("legend:{")
                .append("\t...defaultLegendOptions,").append("\tverticalAlign: \"bottom\",").append("},")
                .append("dataPointWidth: 24,").append("toolTip: defaultTooltipOptions,").append("data: [{")
                .append("\ttype: 'stackedBar',").append("\tname: 'Used',").append("\tmouseover: showHoverColor,")
                .append("\tmouseout: hideHoverColor,").append("\tshowInLegend: \"true\",")
                .append("\thighlightEnabled: false,").append("\tcolor: chartAccentColorDark,")
                .append("\tindexLabelFontFamily: chart_global_font_family,")
                .append("\tindexLabelPlacement: \"outside\",").append("\tindexLabelOrientation: \"vertical\",")
                .append("\tindexLabelFontColor: \"#2A2A2A\",").append("\tindexLabelFontSize: 8,")
                .append("\tindexLabelFontWeight: 500,").append("\tdataPoints: [")
                .append("\t\t{ y: " + result.getUsedSwap() + ", label: \"Swap\", toolTipContent: \"Swap Used : {y}\", indexLabel: '"
                        + result.getUsedSwap() + result.getMemSwapFormat() + "'},")
                .append("\t\t{ y: " + result.getUsedMemory() + ", label: \"Memory\", toolTipContent: \"Memory used : {y}\", indexLabel: '"
                        + result.getUsedMemory() + result.getMemSwapFormat() + "'},")
                .append("\t]").append("\t},").append("\t{").append("\ttype: \"stackedBar\",").append("\tname: \"Free\",")
                .append("\tshowInLegend: \"true\",").append("\thighlightEnabled: false,")
                .append("\tcolor: chartColorGray,").append("\tindexLabelFontFamily: chart_global_font_family,")
                .append("\tindexLabelPlacement: \"outside\",").append("\tindexLabelOrientation: \"vertical\",")
                .append("\tindexLabelFontColor: \"#2A2A2A\",").append("\tindexLabelFontSize: 8,")
                .append("\tindexLabelFontWeight: 500,").append("\tdataPoints: [")
                .append("\t\t{ y: " + result.getFreeSwap() + ", label: \"Swap\", toolTipContent: \"Swap Free : {y}\", indexLabel: '" + result.getFreeSwap()
                        + result.getMemSwapFormat() + "'},")
                .append("\t\t{ y: " + result.getFreeMemory() + ", label: \"Memory\", toolTipContent: \"Memory Free : {y}\", indexLabel: '" + result.getFreeMemory()
                        + result.getMemSwapFormat() + "'},")
                .append("\t]").append("}]").append("});").append("chart.render();").append("}").append("memSwap();")
                .append("</script>");
        return stackedChart;
    }

    /**
     * Builds Process Table
     *
     * @param processTable
     * @param order
     * @return
     */
    public static String buildProcessTable(CompareTable processTable, TopTableSorter.Order order) {
        // For each compare row, sorts each side's task table by the requested order, merges the
        // two sides with buildCommonData, and writes one row per merged process: a name cell and
        // the two value cells. On any exception it returns an empty string rather than a marker,
        // so the caller gets no rows at all.
        StringBuilder builder = new StringBuilder();
        final String START_P = "<p>";
        final String END_P = "</p>";
        try {
            List<CompareRow> rows = processTable.getRows();
            for (CompareRow row : rows) {
                String tooltip = null;
                TopAnalysisResult baseLineData = (TopAnalysisResult) row.getData().getBaseLineValue();
                TopAnalysisResult benchMarkData = (TopAnalysisResult) row.getData().getBenchmarkValue();
                // The whole task table of each non-null side is copied into a list and sorted
                // before merging, so the top-10 cut inside buildCommonData follows the chosen
                // order. A non-null side with a null table throws here.
                CompareTable table = buildCommonData((
                                        baseLineData != null ? TopTableSorter.sort(order, new ArrayList<>(baseLineData.getTable().values())) : null),
                                        (benchMarkData != null ? TopTableSorter.sort(order, new ArrayList<>(benchMarkData.getTable().values())) : null));
                List<CompareRow> commonData = table.getRows();
                // Every merged row has at least one non-null side: the first merge pass always
                // sets the baseline and the second always sets the benchmark. The else branches
                // below therefore read benchmarkTable without a null check.
                for (CompareRow commonRow : commonData) {
                    TaskTableRow baselineTable = (TaskTableRow) commonRow.getData().getBaseLineValue();
                    TaskTableRow benchmarkTable = (TaskTableRow) commonRow.getData().getBenchmarkValue();
                    builder.append(R_START).append(C_START).append(CC_START);
                    if (baselineTable != null) {
                        // The hidden tooltip always holds the full escaped command. It is appended
                        // only when the command is longer than 12 characters.
                        tooltip = "<span class=\"tooltip\" role=\"tooltip\">" + escapeHtml(baselineTable.getCommand()) + "</span>";
                        // A command longer than 12 characters is cut to its first 12 and followed
                        // by an ellipsis. For example, /usr/bin/python3 worker.py shows as
                        // /usr/bin/pyt..., with the full text in the tooltip. The process id comes
                        // after a dash.
                        builder.append(START_P)
                                .append(baselineTable.getCommand().length() > 12 ? "<span class = \"process-data tooltip-trigger\" aria-describedby=\"tooltip\">" +
                                        escapeHtml(baselineTable.getCommand().substring(0, 12)) + "..." + "</span>" + tooltip : "<span>"+escapeHtml(baselineTable.getCommand()) + "</span>")
                                .append(" - ").append(baselineTable.getProcessId())
                                .append(END_P).append(" \n");
                    } else {
                        tooltip = "<span class=\"tooltip\" role=\"tooltip\">" + escapeHtml(benchmarkTable.getCommand()) + "</span>";
                        builder.append(START_P)
                                .append(benchmarkTable.getCommand().length() > 12 ? "<span class = \"process-data tooltip-trigger\" aria-describedby=\"tooltip\">" +
                                        escapeHtml(benchmarkTable.getCommand().substring(0, 12)) + "..." + "</span>" + tooltip : "<span>"+escapeHtml(benchmarkTable.getCommand()) + "</span>")
                                .append(" - ").append(benchmarkTable.getProcessId())
                                .append(END_P).append(" \n");
                    }
                    builder.append(D_END).append(C_END).append(C_START).append(CC_START);
                    if (baselineTable != null) {
                        // With CPU_DESCENDING the cell shows the CPU percentage. Otherwise it
                        // shows memory: WINDOWS top data gives memory as bytes, converted to long
                        // and formatted by BytesFormatter, while other systems give a percentage.
                        builder.append(START_P).append(order == TopTableSorter.Order.CPU_DESCENDING ?
                                        DataFormatter.decimalFormat(baselineTable.getCpu()) + "%" : baseLineData.getTopDataType().equals(OSType.WINDOWS) ?
                                        BytesFormatter.toStringInputInBytes((long)baselineTable.getMemory()) : DataFormatter.decimalFormat(baselineTable.getMemory()) + "%")
                                .append(END_P).append(" \n");
                    } else {
                        // NO_DATA_CELL is joined into a String here, so the cell receives "- \n"
                        // and the shared builder itself is not changed.
                        builder.append(NO_DATA_CELL + " \n");
                    }
                    builder.append(D_END).append(C_END).append(C_START).append(CC_START);
                    if (benchmarkTable != null) {
                        builder.append(START_P).append(order == TopTableSorter.Order.CPU_DESCENDING ?
                                        DataFormatter.decimalFormat(benchmarkTable.getCpu()) + "%" : benchMarkData.getTopDataType().equals(OSType.WINDOWS) ?
                                        BytesFormatter.toStringInputInBytes((long)benchmarkTable.getMemory()) : DataFormatter.decimalFormat(benchmarkTable.getMemory()) + "%")
                                .append(END_P).append(" \n");
                    } else {
                        builder.append(NO_DATA_CELL + " \n");
                    }
                    builder.append(D_END).append(C_END).append(R_END);
                }
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build Process table HTML Compare Report: " + ExceptionUtil.getDetails(e));
            // An empty string, unlike the markers used by the other sections.
            return "";
        }
    }

    /**
     * Builds Process Table by comparing both baseline and benchmark data
     * @param baseLineData
     * @param benchMarkData
     * @return
     */
    public static CompareTable buildCommonData(List<TaskTableRow> baseLineData, List<TaskTableRow> benchMarkData) {
        // Builds at most 20 merged rows. The first pass takes the first ten baseline rows and
        // pairs each with the benchmark row that has the same PID, searching the whole benchmark
        // list. The second pass looks at the first ten benchmark rows and adds those whose PID is
        // not already present, pairing each with a baseline match found anywhere in the baseline
        // list. Example: baseline PIDs 100 to 109 first, benchmark 105, 200, 101 first. Then 105
        // and 101 are paired in pass one, and 200 is added in pass two.
        CompareTable table = new CompareTable();
        Set<Long> uniqueKeys = new HashSet<>();
        TaskTableRow baselineRow, benchMarkRow;
        if (baseLineData != null) {
            int counter = 0;
            for ( Iterator iterator = baseLineData.iterator(); iterator.hasNext(); ) {
                baselineRow = (TaskTableRow) iterator.next();
                counter++;
                // compareTopTable returns null when benchMarkData is null or has no such PID, so
                // the benchmark side of this row may be empty.
                benchMarkRow = compareTopTable(benchMarkData, baselineRow.getProcessId());
                CompareRow tableRow = new CompareRow();
                tableRow.setData(new CompareData(baselineRow, benchMarkRow));
                // Pass one does not check uniqueKeys, so a PID that appears twice in the first ten
                // baseline rows yields two rows. The set only keeps pass two from repeating PIDs.
                uniqueKeys.add(baselineRow.getProcessId());
                table.addRow(tableRow);
                // The counter is checked after the row is added, so exactly the first ten baseline
                // rows are taken, or fewer if the list is shorter.
                if (counter == 10) {
                    break;
                }
            }
        }
        TaskTableRow baseLineRow;
        if (benchMarkData != null) {
            int counter = 0;
            for (Iterator iterator = benchMarkData.iterator(); iterator.hasNext(); ) {
                benchMarkRow = (TaskTableRow) iterator.next();
                counter++;
                long uniqueKey = benchMarkRow.getProcessId();
                // The counter also counts PIDs that are skipped, so pass two looks only at the
                // first ten benchmark positions. A benchmark process ranked eleventh is never
                // added, even when most of the first ten were already present.
                if (uniqueKeys.contains(uniqueKey)) {
                    if (counter == 10) {
                        break;
                    }
                } else {
                    // The baseline lookup scans the full baseline list, so a process ranked below
                    // tenth in the baseline still shows its baseline value here.
                    baseLineRow = compareTopTable(baseLineData, benchMarkRow.getProcessId());
                    CompareRow tableRow = new CompareRow();
                    tableRow.setData(new CompareData(baseLineRow, benchMarkRow));
                    uniqueKeys.add(uniqueKey);
                    table.addRow(tableRow);
                    if (counter == 10) {
                        break;
                    }
                }
            }

        }
        return table;
    }

    /**
     * Compares Top Tables
     * @param topTableData
     * @param uniquePID
     * @return
     */
    public static TaskTableRow compareTopTable(List<TaskTableRow> topTableData, long uniquePID) {
        // Linear scan that returns the first row whose PID equals uniquePID. A null list, or no
        // match, gives null, which the table renders as the dash.
        if (topTableData == null) {
            return null;
        }
        for (TaskTableRow row : topTableData) {
            if (row.getProcessId() == uniquePID) {
                return row;
            }
        }
        return null;
    }

    /**
     * Builds Kernel Compare Table
     * @param kernelData
     * @return
     */
    public static String buildKernelData(CompareTable kernelData) {
        // For each compare row, writes one item row per kernel parameter group in a fixed order:
        // ABI, DEBUG, CRYPTO, DEV, FS, KERNEL, NET, SUNRPC, USER, VM, OTHERS. A group's row
        // appears only when either side has a non-empty list for it. In that row, a side whose map
        // is null, or whose list for the group is missing or empty, shows the dash. NO_DATA_FOUND
        // is returned when both maps are null, when nothing was written, or on any exception.
        StringBuilder builder = new StringBuilder();
        try {
            for (CompareRow row : kernelData.getRows()) {
                // Unchecked cast: both sides are expected to map a KernelParameterType to a list
                // of Pair entries.
                Map<KernelParser.KernelParameterType, List<Pair>> baselineMap = (Map<KernelParser.KernelParameterType, List<Pair>>) row.getData().getBaseLineValue();
                Map<KernelParser.KernelParameterType, List<Pair>> benchmarkMap = (Map<KernelParser.KernelParameterType, List<Pair>>) row.getData().getBenchmarkValue();
                if (baselineMap == null && benchmarkMap == null) {
                    // Returns at once for a row with both maps null, dropping groups already
                    // written for earlier rows.
                    return NO_DATA_FOUND;
                }

                // A group is shown when at least one side has entries for it. Groups missing on
                // both sides are left out entirely, which is why a result that writes no rows
                // means the settings are identical.
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.ABI))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.ABI)))) {
                    // The group label is the enum's text followed by PARAMETERS, plus a tooltip
                    // from HelpTextReportKernel. The div ids passed to buildKernelRows
                    // (baselineABI, benchmarkABI) differ per side and per group.
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">").append(KernelParser.KernelParameterType.ABI).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.ABI_PARAMETERS.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.ABI), "baselineABI") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.ABI), "benchmarkABI") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.DEBUG))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.DEBUG)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.DEBUG).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.DEBUG_PARAMETERS.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.DEBUG), "baselineDebug") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.DEBUG), "benchmarkDebug") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.CRYPTO))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.CRYPTO)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.CRYPTO).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.CRYPTO_PARAMETERS.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.CRYPTO), "baselineCrypto") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.CRYPTO), "benchmarkCrypto") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.DEV))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.DEV)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.DEV).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.DEVICE_PARAMETERS.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.DEV), "baselineDev") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.DEV), "benchmarkDev") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.FS))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.FS)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.FS).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.FS_PARAMETERS.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.FS), "baselineFS") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.FS), "benchmarkFS") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.KERNEL))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.KERNEL)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.KERNEL).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.KERNEL_ERROR_WARNINGS.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.KERNEL), "baselineKernel") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.KERNEL), "benchmarkKernel") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.NET))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.NET)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">").append(KernelParser.KernelParameterType.NET)
                            .append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.NETWORK_PARAMETER.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.NET), "baselineNet") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.NET), "benchmarkNet") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.SUNRPC))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.SUNRPC)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.SUNRPC).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.SUNRPC_PARAMETER.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.SUNRPC), "baselineSunrpc") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.SUNRPC), "benchmarkSunrpc") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.USER))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.USER)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.USER).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.USER.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.USER), "baselineUser") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.USER), "benchmarkUser") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.VM))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.VM)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.VM).append(PARAMETERS)
                            .append("<span class=\"info-tooltip\">" +
                                    "<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>" +
                                    "<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportKernel.VM_PARAMETER.getHelpText() + "</span>" +
                                    "</span>")
                            .append("</div>").append("</td>").append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.VM), "baselineVM") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.VM), "benchmarkVM") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                // OTHERS is the only group written without a help tooltip.
                if ((baselineMap != null && isValid(baselineMap.get(KernelParser.KernelParameterType.OTHERS))) ||
                        (benchmarkMap != null && isValid(benchmarkMap.get(KernelParser.KernelParameterType.OTHERS)))) {
                    builder.append("<tr class=\"item\">")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(KernelParser.KernelParameterType.OTHERS).append(PARAMETERS).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(baselineMap != null ? buildKernelRows(baselineMap.get(KernelParser.KernelParameterType.OTHERS), "baselineOthers") : NO_DATA_CELL).append("</div>").append("</td>")
                            .append("<td>").append("<div class=\"cell-content\">")
                            .append(benchmarkMap != null ? buildKernelRows(benchmarkMap.get(KernelParser.KernelParameterType.OTHERS), "benchmarkOthers") : NO_DATA_CELL)
                            .append("</div>").append("</td>").append("</tr>");
                }
                // The check runs inside the loop, after the first compare row. Since the builder
                // only grows, it can only be true for the first row.
                if (builder.length() == 0) {
                    return NO_DATA_FOUND;
                }
            }
        }catch (Exception e) {
            s_logger.error("Failed to build Kernel HTML Compare Report: " + ExceptionUtil.getDetails(e));
            // A failure here gives NO_DATA_FOUND, which reads as identical settings rather than as
            // an error.
            return NO_DATA_FOUND;
        }
        return builder.toString();
    }

    /**
     * validate pairs
     * @param list
     * @return
     */
    public static Boolean isValid(List list) {
        // Returns a boxed Boolean that is unboxed in the && conditions of the callers. It is true
        // only for a non-null, non-empty list.
        if (list == null) {
            return false;
        }
        if (list.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Writes each key = value pair as a paragraph inside a div with the given id. Values are cut
     * to their first 20 characters without an ellipsis. For example, reno cubic bbr htcp westwood
     * shows as "reno cubic bbr htcp " (with a trailing space). Keys and values are both escaped. A
     * null or empty list returns the shared dash, so a group present only on the other side still
     * shows a placeholder here.
     */
    public static StringBuilder buildKernelRows(List<Pair> kernelPairs, String id) {
        final String START_P = "<p class=\"item\">";
        StringBuilder builder = new StringBuilder();
        if (kernelPairs == null || kernelPairs.isEmpty()) {
            return NO_DATA_CELL;
        }
        builder.append("<div id='" + id + "'>");
        for (Pair kernelPair : kernelPairs) {
            // el1 is converted with toString only for the length test and the cut. A short value
            // goes to escapeHtml as the object itself, which converts it with String.valueOf.
            builder.append(START_P).append(escapeHtml(kernelPair.el0)).append(" = ").
                    append(escapeHtml(kernelPair.el1.toString().length() > 20 ? kernelPair.el1.toString().substring(0, 20) : kernelPair.el1)).append(P_END).append(" \n");
        }
        builder.append("</div>");
        return builder;
    }

    /**
     * Builds Storage Report Table
     * @param storageTable
     * @param request
     * @return
     */
    public static String buildStorageCompareReport(CompareTable storageTable, HttpServletRequest request) {
        // Writes one row per df entry: a label cell with the file system and mount point, then a
        // usage bar for each side. The label comes from the baseline when present, and otherwise
        // from the benchmark. A row with neither side throws in that else branch, and the catch
        // then returns NO_DATA_FOUND_ROW for the whole table without logging.
        StringBuilder builder = new StringBuilder();
        try {
            List<CompareRow> rows = storageTable.getRows();
            for (CompareRow row : rows) {
                DFData baseLineData = (DFData) row.getData().getBaseLineValue();
                DFData benchMarkData = (DFData) row.getData().getBenchmarkValue();
                builder.append(R_START);
                builder.append("<td class=\"left-aligned-text\">").append(CC_START);
                if (baseLineData != null) {
                    // Mount points longer than 20 characters are cut to their first 15, followed
                    // by an ellipsis. For example, /var/lib/containers/storage becomes
                    // /var/lib/contai.... A mount of exactly 20 characters is shown whole, and a
                    // null mount shows the dash.
                    builder.append("<p><span class=\"span-line\">FileSystem: " + escapeHtml(baseLineData.getFileSystem()) + "</span>");
                    builder.append(
                            "<span class=\"span-line\">MountedOn: " + (baseLineData.getMountedOn() != null ? (baseLineData.getMountedOn().length() > 20 ?
                                    escapeHtml(baseLineData.getMountedOn().substring(0, 15)) + "..." : escapeHtml(baseLineData.getMountedOn())) : NO_DATA_CELL) + "</span>" +
                                    "</p>");
                } else {
                    // The benchmark label adds a leading space before MountedOn that the baseline
                    // label does not have.
                    builder.append("<p><span class=\"span-line\">FileSystem: " + escapeHtml(benchMarkData.getFileSystem()) + "</span>");
                    builder.append(
                            "<span class=\"span-line\"> MountedOn: " + (benchMarkData.getMountedOn() != null ? (benchMarkData.getMountedOn().length() > 20 ?
                                    escapeHtml(benchMarkData.getMountedOn().substring(0, 15)) + "..." : escapeHtml(benchMarkData.getMountedOn())) : NO_DATA_CELL) + "</span>" +
                                    "</p>");
                }
                builder.append(D_END).append(C_END);
                builder.append(C_START);
                if (baseLineData != null) {
                    // The text lines use the decimalFormat of used and available. The progress bar
                    // width uses the raw used value, so getUsed() is read as a percentage from 0
                    // to 100.
                    builder.append("<div class=\"cell-content\"><div class=\"util\">" +
                                            "<div class=\"progress\">" +
                                            "<div class=\"text\">").
                                    append("<p class=\"used\"> " + "Used: " + DataFormatter.decimalFormat(baseLineData.getUsed()) + "%</p> \n").
                                    append("<p class=\"available\"> " + "Available: " + DataFormatter.decimalFormat(baseLineData.getAvailable()) + "% </p> \n").
                                    append("</div>").
                                    append("<div class=\"progress-bar\">").
                                    append("<div class=\"progress-info\" style=\"width: " + baseLineData.getUsed() + "%\">").
                                    append("<span class=\"progress-made\"></span>").
                                    append("</div></div></div>").
                                    append("<p class=\"total col-sort\">" + "Total " + baseLineData.getTotal() + "</p>");
                    // Threshold.DISK_PERCENTAGE.value(request) is evaluated for the comparison and
                    // again for the message. Usage equal to the threshold already triggers the
                    // inline error, so a threshold of 90 flags a disk at exactly 90%.
                    if (baseLineData.getUsed() >= Threshold.DISK_PERCENTAGE.value(request)) {
                        builder
                                .append("<p class=\"notification-message-inline error\">Disk usage is greater than " + Threshold.DISK_PERCENTAGE.value(request) + "%. </p> \n");
                    }
                    builder.append("</div></div>");
                } else {
                    // A missing side gets a centred dash paragraph, not NO_DATA_CELL, so that its
                    // layout matches the usage cells.
                    builder.append("<div class=\"cell-content\">\n" +
                            "<p class=\"text-center col-sort\"> - </p> \n" +
                            "</div>\n");
                }
                builder.append(C_END);
                builder.append("<td>");
                if (benchMarkData != null) {
                    builder.append("<div class=\"cell-content\"><div class=\"util\">" +
                                            "<div class=\"progress\">" +
                                            "<div class=\"text\">").
                                    append("<p class=\"used\"> " + "Used: " + DataFormatter.decimalFormat(benchMarkData.getUsed()) + "%</p> \n").
                                    append("<p class=\"available\"> " + "Available: " + DataFormatter.decimalFormat(benchMarkData.getAvailable()) + "% </p> \n").
                                    append("</div>").
                                    append("<div class=\"progress-bar\">").
                                    append("<div class=\"progress-info\" style=\"width: " + benchMarkData.getUsed() + "%\">").
                                    append("<span class=\"progress-made\"></span>").
                                    append("</div></div></div>").
                                    append("<p class=\"total col-sort\">" + "Total " + benchMarkData.getTotal() + "</p>");
                    if (benchMarkData.getUsed() >= Threshold.DISK_PERCENTAGE.value(request)) {
                        builder
                                .append("<p class=\"notification-message-inline error\">Disk usage is greater than " + Threshold.DISK_PERCENTAGE.value(request) + "%. </p> \n");
                    }
                    builder.append("</div></div>");
                } else {
                    builder.append("<div class=\"cell-content\">\n" +
                            "<p class=\"text-center col-sort\"> - </p> \n" +
                            "</div>\n");
                }
                builder.append(C_END);
                builder.append(R_END);
            }
        } catch (Exception e) {
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     *
     * Builds Heap subdump Compare Table
     * @param hdSubTable
     * @return
     */
    public static String buildHDSubCompareReport(CompareTable hdSubTable) {
        // For each compare row, merges the two class histograms with compareHDSub and writes one
        // row per class name, in the TreeMap's alphabetical order. Each side shows a percentage
        // bar plus size and instance count, or a dash when that class is not among its first 25
        // entries. When both sides are null, compareHDSub returns null, the entrySet call throws,
        // and the catch returns the marker without logging.
        StringBuilder builder = new StringBuilder();
        try {
            List<CompareRow> rows = hdSubTable.getRows();
            for (CompareRow row : rows) {
                HDSub baseLineData = row.getData().getBaseLineValue() == null ? null : (HDSub) row.getData().getBaseLineValue();
                HDSub benchMarkData = row.getData().getBenchmarkValue() == null ? null : (HDSub) row.getData().getBenchmarkValue();
                // Only the first 25 histogram entries of each side take part, so a class shown as
                // missing on one side may still exist further down that side's histogram.
                TreeMap<String, CompareData> compareData = compareHDSub(baseLineData, benchMarkData);
                for (Map.Entry<String, CompareData> data : compareData.entrySet()) {
                    builder.append("<tr class=\"item\">");
                    builder.append("<td class=\"left-aligned-text\">").append("<div class=\"cell-content\">");
                    // The class name is escaped because it is the only free text written into this
                    // row.
                    builder.append("<p><span class=\"span-line\">" + escapeHtml(data.getKey()) + "</span>").append("</p>");
                    builder.append("</div>").append("</td>").append("<td>");
                    ObjectStatistics baselineOS = (ObjectStatistics) data.getValue().getBaseLineValue();
                    ObjectStatistics benchmarkOS = (ObjectStatistics) data.getValue().getBenchmarkValue();
                    if (baselineOS != null) {
                        // The bar width is the raw getPercentage(), while the label uses its
                        // decimalFormat. Below the bar, BytesFormatter formats the size and
                        // DataFormatter.prettyNumber formats the count, shown in parentheses after
                        // the size.
                        builder.append("<div class=\"cell-content\"><div class=\"util\">" +
                                                "<div class=\"progress\">" +
                                                "<div class=\"text\">").
                                        append("<p class=\"used\">" + DataFormatter.decimalFormat(baselineOS.getPercentage()) + "%</p> \n").
                                        append("</div>").
                                        append("<div class=\"progress-bar\">").
                                        append("<div class=\"progress-info\" style=\"width: " + baselineOS.getPercentage() + "%\">").
                                        append("<span class=\"progress-made\"></span>").
                                        append("</div></div></div>").
                                        append("<p class=\"total col-sort\" style=\"text-align:center;\">" + BytesFormatter.toString(baselineOS.getSize()) + "("+ DataFormatter.prettyNumber(baselineOS.getCount()) +")</p>");
                        builder.append("</div></div>");
                    } else {
                        builder.append("<div class=\"cell-content\">\n" +
                                "<p class=\"text-center col-sort\"> - </p> \n" +
                                "</div>\n");
                    }
                    builder.append("</td>").append("<td>");
                    if (benchmarkOS != null) {
                        builder.append("<div class=\"cell-content\"><div class=\"util\">" +
                                                "<div class=\"progress\">" +
                                                "<div class=\"text\">").
                                        append("<p class=\"used\">" + DataFormatter.decimalFormat(benchmarkOS.getPercentage()) + "%</p> \n").
                                        append("</div>").
                                        append("<div class=\"progress-bar\">").
                                        append("<div class=\"progress-info\" style=\"width: " + benchmarkOS.getPercentage() + "%\">").
                                        append("<span class=\"progress-made\"></span>").
                                        append("</div></div></div>").
                                        append("<p class=\"total col-sort\" style=\"text-align:center;\">" + BytesFormatter.toString(benchmarkOS.getSize()) + "(" + DataFormatter.prettyNumber(benchmarkOS.getCount()) + ")</p>");
                        builder.append("</div></div>");
                    } else {
                        builder.append("<div class=\"cell-content\">\n" +
                                "<p class=\"text-center col-sort\"> - </p> \n" +
                                "</div>\n");
                    }
                    builder.append("</td>").append("</tr>");
                }
            }
        } catch (Exception e) {
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Checks whether baseline or benchmark of the first row has heap class histogram data
     *
     * @param hdSubTable
     * @return
     */
    public static boolean isHDSubExists(CompareTable hdSubTable) {
        // Looks only at the first compare row, so the table must hold at least one row, or get(0)
        // throws. It returns false when both sides are null, when the only present side has an
        // empty class histogram, or when both are present and both histograms are empty. In every
        // other case it returns true, including when one of two present histograms is empty. A
        // null histogram on a present side throws.
        if ((hdSubTable.getRows().get(0).getData().getBaseLineValue() == null) && (hdSubTable.getRows().get(0).getData().getBenchmarkValue() == null)) {
            return false;
        } else if ((hdSubTable.getRows().get(0).getData().getBaseLineValue() == null) && (hdSubTable.getRows().get(0).getData().getBenchmarkValue() != null)) {
            HDSub benchmarkHDSub = (HDSub) hdSubTable.getRows().get(0).getData().getBenchmarkValue();
            if (benchmarkHDSub.getHeapClassHistogram().isEmpty()) {
                return false;
            }
        } else if ((hdSubTable.getRows().get(0).getData().getBaseLineValue() != null) && (hdSubTable.getRows().get(0).getData().getBenchmarkValue() == null)) {
            HDSub baselineHDSub = (HDSub) hdSubTable.getRows().get(0).getData().getBaseLineValue();
            if (baselineHDSub.getHeapClassHistogram().isEmpty()) {
                return false;
            }
        } else if ((hdSubTable.getRows().get(0).getData().getBaseLineValue() != null) && (hdSubTable.getRows().get(0).getData().getBenchmarkValue() != null)) {
            HDSub baselineHDSub = (HDSub) hdSubTable.getRows().get(0).getData().getBaseLineValue();
            HDSub benchmarkHDSub = (HDSub) hdSubTable.getRows().get(0).getData().getBenchmarkValue();
            if (baselineHDSub.getHeapClassHistogram().isEmpty() && (benchmarkHDSub.getHeapClassHistogram().isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds Heap Dump Subdump data
     *
     * @param baseline
     * @param benchmark
     * @return
     */
    public static TreeMap<String, CompareData> compareHDSub(HDSub baseline, HDSub benchmark) {
        // Builds a map from class name to CompareData that is sorted by class name, filling the
        // baseline values first and then the benchmark values, so a class found on both sides ends
        // up with both set. Returns null rather than an empty map when both sides are null, and
        // callers iterating the result must handle that.
        TreeMap<String, CompareData> compareData = new TreeMap<>();
        try {
            if ((baseline == null) && (benchmark == null)) {
                return null;
            } else if ((baseline != null) && (benchmark == null)) {
                setData(baseline, compareData, "baseline");
            } else if ((baseline == null) && (benchmark != null)) {
                setData(benchmark, compareData, "benchmark");
            } else if ((baseline != null) && (benchmark != null)) {
                // The baseline is filled first, so the benchmark pass finds existing entries for
                // shared class names and sets only their benchmark value.
                setData(baseline, compareData, "baseline");
                setData(benchmark, compareData, "benchmark");
            }
        } catch (Exception e) {
            // failures are ignored; whatever was collected so far is returned
        }
        return compareData;
    }

    /**
     * Sets Data
     *
     * @param hdSub
     * @param compareData
     * @param type
     */
    private static void setData(HDSub hdSub, Map<String, CompareData> compareData, String type) {
        // subList gives a view of the first 25 entries, not a copy, so the order of the source
        // histogram decides which classes are compared. Example: if String is third in the
        // baseline but thirtieth in the benchmark, its benchmark cell shows the dash.
        List<ObjectStatistics> heapClassHistogram = hdSub.getHeapClassHistogram().size() > 25 ? hdSub.getHeapClassHistogram().subList(0, 25) : hdSub.getHeapClassHistogram();
        for (ObjectStatistics stat : heapClassHistogram) {
            // The CompareData is created on the first sight of a class name from either side. If a
            // class name appears twice within one histogram, the later entry's statistics
            // overwrite the earlier one's.
            if (compareData.get(stat.getClassName()) == null) {
                compareData.put(stat.getClassName(), new CompareData());
            }
            // Only the two literals passed by compareHDSub are handled. Any other type string
            // would create entries without setting either value.
            switch(type) {
                case "baseline":
                    compareData.get(stat.getClassName()).setBaseLineValue(stat);
                    break;
                case "benchmark":
                    compareData.get(stat.getClassName()).setBenchmarkValue(stat);
                    break;
            }
        }
    }
}
