/*
 * Builds the HTML fragments and chart data strings for a log viewer from a CyriZo object: a table
 * header, table rows, a per-record detail modal, a list view, and chart points for error counts,
 * statement counts and top errors. All members are static and share no state. Most builders catch
 * any exception, log it, and return what they built so far. The table and modal builders share one
 * rule for labelling columns: types NO_DATA, UNKNOWN and NUMERIC are named Data_1, Data_2 and so
 * on, in column order. Graph data passes through avgDataPoints into twenty time buckets, then
 * through buildDateString to become JavaScript Date expressions.
 */
package io.cyrizo.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.search.CyriZoSearchEngine;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CyriZoHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(CyriZoHTMLBuilder.class);

    /**
     * Label prefix for header columns whose type has no usable name; a running number starting at
     * 1 is appended to it.
     */
    public static final String DATA = "Data_";

    public static final String TABLE_START = "<table>";
    public static final String TABLE_HEAD_START = "<thead>";
    public static final String TABLE_ROW_START = "<tr>";
    /**
     * Used instead of TABLE_ROW_START or TABLE_COLUMN_START when a line or element has a non-null
     * highlight.
     */
    public static final String TABLE_ERROR_ROW_START = "<tr class=\"color-bg-red\">";
    public static final String TABLE_ERROR_COLUMN_START = "<td class=\"color-bg-red\">";
    public static final String TABLE_BODY_START = "<tbody>";
    public static final String TABLE_COLUMN_START = "<td>";
    public static final String TABLE_HEAD_COLUMN_START = "<th>";
    public static final String TABLE_END = "</table>";
    public static final String TABLE_HEAD_END = "</thead>";
    public static final String TABLE_ROW_END = "</tr>";
    public static final String TABLE_BODY_END = "</tbody>";
    public static final String TABLE_COLUMN_END = "</td>";
    public static final String TABLE_HEAD_COLUMN_END = "</th>";
    public static final String HYPHEN = "-";

    /**
     * Emits a complete table with a header row and an empty tbody; rows are produced separately by
     * buildTableViewRows. If an exception occurs, the unclosed markup built so far is returned.
     */
    public static String buildTableViewHeader(CyriZo cyriZo, String searchString, CyriZoView cyriZoView) {
        StringBuilder tableViewHeader = new StringBuilder();
        tableViewHeader.append(TABLE_START).append(TABLE_HEAD_START);
        try {
            LogElementType[] elements = cyriZo.getTableHeaderElements();
            // For header types [X, NO_DATA, NUMERIC], the second and third columns become Data_1
            // and Data_2, the same numbering buildSilderModalHTML uses.
            int noData_count = 1;
            if(elements != null) {
                for (LogElementType element : elements) {
                    tableViewHeader.append(TABLE_HEAD_COLUMN_START);
                    if(element == LogElementType.NO_DATA || element == LogElementType.UNKNOWN || element == LogElementType.NUMERIC) {
                        tableViewHeader.append(DATA + noData_count);
                        noData_count++;
                    } else {
                        tableViewHeader.append(element.getName());
                    }
                    tableViewHeader.append(TABLE_HEAD_COLUMN_END);
                }
            }
            tableViewHeader.append(TABLE_HEAD_END).append(TABLE_BODY_START).append(TABLE_BODY_END).append(TABLE_END);
        } catch (Exception e) {
            s_logger.error("Failed to build table view header: " + ExceptionUtil.getDetails(e));
        }

        return tableViewHeader.toString();
    }

    /**
     * Renders table-view records from startIndex inclusive to endIndex exclusive. endIndex must
     * not exceed the record count, or get throws and only the rows built so far are returned. When
     * showErrors is a valid string, only highlighted lines are emitted.
     */
    public static String buildTableViewRows(CyriZo cyriZo, int startIndex, int endIndex, String searchString, CyriZoView cyriZoView, AtomicInteger rowsCount, String showErrors) {
        StringBuilder tableViewRows = new StringBuilder();
        try {
            // True only when the error filter is on and the analytics hold no top errors; the
            // placeholder row then reads "No Errors Found!".
            boolean isErrorsExists = isErrorsExists(cyriZo, showErrors);
            if(cyriZo.getTableViewRecords() == null || cyriZo.getTableViewRecords().isEmpty() || isErrorsExists) {
                // The placeholder cell spans every header column, or 0 when there is no header.
                int colSpan = cyriZo.getTableHeaderElements() == null ? 0 : cyriZo.getTableHeaderElements().length;
                tableViewRows.append(TABLE_ROW_START).append("<td colspan='").append(colSpan).append("'>").append("<h2 class=\"table-nodata\">" + (isErrorsExists ? "No Errors Found!" : "No Data Found!") + "</h2>").append(TABLE_COLUMN_END).append(TABLE_ROW_END);
            } else {
                // Stores the total number of records, not the number of rows appended by this
                // call.
                rowsCount.set(cyriZo.getTableViewRecords().size());
                while (startIndex < endIndex) {
                    MultiElementLogLine multiLogLine = cyriZo.getTableViewRecords().get(startIndex);
                    if(StringUtil.isValid(showErrors) && multiLogLine.getHighlight() == null) {
                        startIndex++;
                        continue;
                    }
                    tableViewRows.append(multiLogLine.getHighlight() == null ? TABLE_ROW_START : TABLE_ERROR_ROW_START);
                    for (LogLineElement logLineElement : multiLogLine.getElements()) {
                        // Each cell shows the escaped content, or a hyphen when the content is
                        // invalid or a single space. An element with additional statements also
                        // gets its first lines, a "more..." link and the modal itself, all keyed
                        // by startIndex so the link's #modal-app-N matches the modal's id.
                        tableViewRows.append(logLineElement.getHighlight() == null ? TABLE_COLUMN_START : TABLE_ERROR_COLUMN_START).append(StringUtil.isValid(logLineElement.getContent()) && !logLineElement.getContent().equals(" ") ? SecurityUtil.forHtmlContent(logLineElement.getContent()) : HYPHEN).append(logLineElement.getAdditionalStatements() != null ? buildSixAdditionalLines(logLineElement.getAdditionalStatements()).append("<a href=\"#modal-app-" + startIndex + "\"  rel=\"modal:open\">more...</a>") : "").append(logLineElement.getAdditionalStatements() != null ? buildSilderModalHTML(multiLogLine.getElements(), cyriZo.getTableHeaderElements(), startIndex) : "").append(TABLE_COLUMN_END);
                    }
                    tableViewRows.append(TABLE_ROW_END);
                    startIndex++;
                }
                // A trailing loader row spanning all header columns is appended after every
                // non-empty batch.
                tableViewRows
                    .append("<tr id=\"rows-loader\">")
                        .append("<td colspan='").append(cyriZo.getTableHeaderElements().length).append("'>")
                        .append("<p>")
                            .append("<svg width=\"22\" height=\"22\">")
                            .append("<use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-load\"></use>")
                        .append("</svg>")
                        .append("Loading...")
                        .append("</p>")
                        .append("</td>")
                    .append("</tr>");
            }
        } catch (Exception e) {
            s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
        }
        return tableViewRows.toString();
    }

    /**
     * When showErrors is valid, the table-view analytics must be non-null; otherwise the call
     * returns false without reading them.
     */
    public static boolean isErrorsExists(CyriZo cyriZo, String showErrors) {
        if(StringUtil.isValid(showErrors)) {
            return cyriZo.getTableViewLogAnalytics().getTopErrors() == null || cyriZo.getTableViewLogAnalytics().getTopErrors().isEmpty();
        }
        return Boolean.FALSE;
    }

    /**
     * Emits at most the first seven lines, each HTML-escaped inside its own paragraph. An
     * exception leaves the paragraphs built so far.
     */
    public static StringBuilder buildSixAdditionalLines(List<String> additionalLines) {
        StringBuilder builder = new StringBuilder();
        try {
            additionalLines.stream().limit(7).forEach(line -> builder.append("<p>").append(SecurityUtil.forHtmlContent(line)).append("</p>"));
        } catch (Exception e) {
            s_logger.error("Failed to build 6 additional lines: " + ExceptionUtil.getDetails(e));
        }
        return builder;
    }

    /**
     * Builds the detail modal with id modal-app-<id>. logLineElements is read at the same index as
     * headerElements, so it must have at least as many entries. MESSAGE columns become full-width
     * blocks, and all other columns are grouped into three-column rows.
     */
    public static StringBuilder buildSilderModalHTML(List<LogLineElement> logLineElements, LogElementType[] headerElements, int id) {
        StringBuilder builder = new StringBuilder();
        try {
            int noDataCounter = 1;
            builder
                .append("<div id=\"modal-app-" + id  + "\" class=\"modal\">\n")
                    .append("<header class=\"modal-header\">\n")
                        .append("<h2 class=\"modal-heading\">Log Details</h2>\n")
                    .append("</header>\n")
                    .append("<div class=\"modal-content\">\n");
            for(int counter=0;counter<headerElements.length;counter++) {
                if(headerElements[counter] != LogElementType.MESSAGE) {
                    String content = logLineElements.get(counter).getContent();
                    // Non-message elements are laid out three per row
                    if(counter%3 == 0) {
                        builder.append("<div class=\"modal-row\">");
                    }
                    builder.append("<div class=\"modal-column\">").append("<p class=\"title\">");
                    if(headerElements[counter] == LogElementType.NO_DATA || headerElements[counter] == LogElementType.UNKNOWN || headerElements[counter] == LogElementType.NUMERIC) {
                        builder.append(DATA + noDataCounter);
                        noDataCounter++;
                    } else {
                        builder.append(headerElements[counter].getName());
                    }
                    builder.append("</p>").append("<p class=\"value\">").append(StringUtil.isValid(content) && !content.equals(" ") ? SecurityUtil.forHtmlContent(content) : HYPHEN).append("</p>").append("</div>");
                    // Since && binds tighter, a row closes after every third index, at the last
                    // header, or just before a MESSAGE column. The length check comes before
                    // headerElements[counter+1], so that read never runs past the end. For [A, B,
                    // MESSAGE, C, D]: a row opens at 0 and closes at 1 (MESSAGE follows), then
                    // opens at 3 and closes at 4 (last header).
                    if(counter != 0 && (counter + 1)%3 == 0 || counter + 1 >= headerElements.length || (headerElements[counter+1] == LogElementType.MESSAGE)) {
                        builder.append("</div>");
                    }
                } else {
                     builder
                        .append("<div class=\"row\">")
                    .append("<p class=\"msg-title\">Message</p>")
                        .append("<p class=\"stacktrace\">").append(SecurityUtil.forHtmlContent(logLineElements.get(counter).getContent())).append("</p>");
                    // Every additional statement of the message element, such as stack trace
                    // lines, is shown, not just the seven shown in the table cell.
                    for (String stackTrace : logLineElements.get(counter).getAdditionalStatements()) {
                        builder
                                .append("<p class=\"stacktrace\">").append(SecurityUtil.forHtmlContent(stackTrace)).append("</p>");
                    }
                    builder.append("</div>");
                }
            }
                // Closes the modal-content and modal divs opened before the loop.
                builder.append("</div>\n")
                .append("</div>");
        } catch (Exception e) {
            s_logger.error("Failed to build log data modal: " + ExceptionUtil.getDetails(e));
        }
        return builder;
    }

    /**
     * Empty list-view shell; buildListView produces its rows.
     */
    public static String buildListViewTable() {
        return new StringBuilder("<table class=\"list-view-table\">")
                        .append("<tbody>")
                        .append("</tbody>")
                        .append("</table>").toString();
    }

    /**
     * Runs the search on searchString and cyriZoView first, then renders the text-view records of
     * the result over [startIndex, endIndex). Skipping, rowsCount and the placeholder work as in
     * buildTableViewRows.
     */
    public static String buildListView(CyriZo cyriZo, int startIndex, int endIndex, String searchString, CyriZoView cyriZoView, AtomicInteger rowsCount, String showErrors) {
        StringBuilder listView = new StringBuilder();
        try {
            cyriZo = CyriZoSearchEngine.search(cyriZo, searchString, null, null, cyriZoView);

            boolean isErrorsExists = isErrorsExists(cyriZo, showErrors);
            if(cyriZo.getTextViewRecords() == null || cyriZo.getTextViewRecords().isEmpty() || isErrorsExists) {
                listView.append(TABLE_ROW_START).append("<td>").append("<h2 class=\"table-nodata\">" + (isErrorsExists ? "No Errors Found!" : "No Data Found!") + "</h2>").append(TABLE_COLUMN_END).append(TABLE_ROW_END);
            } else {
                rowsCount.set(cyriZo.getTextViewRecords().size());
                while (startIndex < endIndex) {
                    SingleElementLogLine singleLogLine = cyriZo.getTextViewRecords().get(startIndex);
                    if(StringUtil.isValid(showErrors) && singleLogLine.getHighlight() == null) {
                        startIndex++;
                        continue;
                    }
                    // The first cell holds a one-based line number, so record 0 displays as 1;
                    // only the content cell is coloured for a highlighted line.
                    listView.append(TABLE_ROW_START).append(TABLE_COLUMN_START).append(startIndex+1).append(TABLE_COLUMN_END).append(singleLogLine.getHighlight() == null ? TABLE_COLUMN_START : TABLE_ERROR_COLUMN_START).append(SecurityUtil.forHtmlContent(singleLogLine.getContent())).append(TABLE_COLUMN_END);
                    listView.append(TABLE_ROW_END);
                    startIndex++;
                }
                // colspan 2 matches the two cells of each list row.
                listView
                    .append("<tr id=\"rows-loader\">")
                        .append("<td colspan='2'>")
                        .append("<p>")
                            .append("<svg width=\"22\" height=\"22\">")
                            .append("<use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-load\"></use>")
                            .append("</svg>")
                            .append("Loading...")
                            .append("</p>")
                        .append("</td>")
                    .append("</tr>");
            }
        } catch(Exception e) {
            s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
        }
        return listView.toString();
    }



    /**
     * Produces JavaScript object literals, not strict JSON: each bucket becomes "{y: count, x: new
     * Date(...)}," with a trailing comma after every entry, including the last.
     */
    public static String buildErrorGraphJSON(CyriZo cyriZo) {
        StringBuilder array = new StringBuilder();
        try {
            LogAnalytics analytics = cyriZo.getTableViewLogAnalytics();
            Map<LocalDateTime, Integer> errorAnalytics = avgDataPoints(analytics.getErrorGraph(), analytics.getDurationInMillis());
            for (Map.Entry<LocalDateTime, Integer> errorAnalytic : errorAnalytics.entrySet()) {
                String dateString = CyriZoHTMLBuilder.buildDateString(errorAnalytic.getKey());
                array.append("{y: " + errorAnalytic.getValue()).append(", x: "+ dateString + "},");
            }
            return array.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
        }
        return array.toString();
    }

    // The eight most frequent errors are listed individually, the rest are summed up as "Others"
    public static JSONArray buildTopErrorJSON(CyriZo cyriZo) {
        JSONArray array = new JSONArray();
        try {
            LogAnalytics analytics = cyriZo.getTableViewLogAnalytics();
            // Entries come back ordered from highest count to lowest, so the first eight listed
            // are the most frequent.
            Map<String, Integer> topErrorAnalytics = sortMapByValueAsc(analytics.getTopErrors());
            int count = 0;
            int othersErrorCount = 0;
            for (Map.Entry<String, Integer> topErrorAnalytic : topErrorAnalytics.entrySet()) {
                // From the ninth entry on, counts are only summed into othersErrorCount; count
                // keeps rising so the check after the loop knows how many entries there were.
                if(count > 7) {
                    othersErrorCount += topErrorAnalytic.getValue();
                    count++;
                    continue;
                }
                array.put(
                        new JSONObject()
                                .put("y", topErrorAnalytic.getValue())
                                .put("label", topErrorAnalytic.getKey())
                                .put("legendText", topErrorAnalytic.getKey())
                );
                count++;
            }
            // True only when more than eight entries exist. With ten errors, eight are listed and
            // the last two are summed as "Others"; with exactly eight, no "Others" slice is added.
            if(count > 8) {
                array.put(
                        new JSONObject()
                                .put("y", othersErrorCount)
                                .put("label", "Others")
                                .put("legendText", "Others")
                );
            }
            return array;
        } catch (Exception e) {
            s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
        }
        return array;
    }

    /**
     * Sorts by count in descending order; the LinkedHashMap keeps that order for iteration. If
     * sorting throws, for example on a null map or a null count, the input map is returned
     * unchanged.
     */
    public static Map<String, Integer> sortMapByValueAsc(Map<String, Integer> topErrorAnalytics) {
        try {
            Map<String, Integer> sortedMap = new LinkedHashMap<>();
            topErrorAnalytics.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())).forEachOrdered(entry -> {
                Integer integer = sortedMap.put(entry.getKey(), entry.getValue());
            });
            return sortedMap;
        } catch(Exception e) {
            return topErrorAnalytics;
        }
    }

    /**
     * Same output format as buildErrorGraphJSON, built from the statement graph.
     */
    public static String buildStatementsJSON(CyriZo cyriZo) {
        StringBuilder array = new StringBuilder();
        try {
            LogAnalytics analytics = cyriZo.getTableViewLogAnalytics();
            TreeMap<LocalDateTime, Integer> statementsAnalytics = avgDataPoints(analytics.getStatementGraph(), analytics.getDurationInMillis());
            for (Map.Entry<LocalDateTime, Integer> errorAnalytic : statementsAnalytics.entrySet()) {
                String dateString = CyriZoHTMLBuilder.buildDateString(errorAnalytic.getKey());
                array.append("{y: " + errorAnalytic.getValue()).append(", x: "+ dateString + "},");
            }
            return array.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
        }
        return array.toString();
    }

    /**
     * Emits a JavaScript Date constructor call. Months there are zero-based, so December (12) is
     * written as 11; a null time yields an empty string.
     */
    public static String buildDateString(LocalDateTime dateTime) {
        StringBuilder dateString = new StringBuilder();
        if(dateTime == null) {
            return dateString.toString();
        }
        dateString
                .append("new Date(")
                .append(dateTime.getYear()).append(',')
                .append(dateTime.getMonthValue() - 1).append(',')
                .append(dateTime.getDayOfMonth()).append(',')
                .append(dateTime.getHour()).append(',')
                .append(dateTime.getMinute()).append(',')
                .append(dateTime.getSecond())
                .append(')');
        return dateString.toString();
    }


    // Splits the total duration into 20 intervals and averages the data points within each interval
    public static TreeMap<LocalDateTime, Integer> avgDataPoints(Map<LocalDateTime, Integer> graph, long duration) {
        // Keys are bucket start times and values are integer averages; buckets with no data points
        // get no key.
        TreeMap<LocalDateTime, Integer> averages = new TreeMap<>();
        if(graph == null || graph.isEmpty()) {
            return averages;
        }
        try {
            // Copies the graph into a TreeMap so entries are visited in time order whatever the
            // input map's order.
            TreeMap<LocalDateTime, Integer> sortedGraph = new TreeMap<>(graph);

            LocalDateTime firstTimestamp = sortedGraph.firstKey();
            // Integer division: a duration of 60000 ms gives 3000 ms buckets. Below 20 ms the size
            // is 0 and no entry falls inside a bucket.
            long intervalSize = duration / 20;

            LocalDateTime currentTimestamp = firstTimestamp;
            int sum = 0;
            int count = 0;

            for (Map.Entry<LocalDateTime, Integer> entry : sortedGraph.entrySet()) {
                LocalDateTime timestamp = entry.getKey();
                int value = entry.getValue();

                // Bucket ends are exclusive: an entry exactly one interval after the bucket start
                // opens the next bucket.
                if (timestamp.isBefore(currentTimestamp.plus(Duration.ofMillis(intervalSize)))) {
                    sum += value;
                    count++;
                } else {
                    // Integer division truncates, so values 3 and 4 average to 3.
                    int average = count > 0 ? sum / count : 0;
                    averages.put(currentTimestamp, average);
                    // The key moves forward by whole intervals until the bucket holds the entry.
                    // Keys are therefore always the first timestamp plus whole multiples of
                    // intervalSize.
                    currentTimestamp = currentTimestamp.plus(Duration.ofMillis(intervalSize));
                    // With 3000 ms buckets and entries at 0 s, 1 s and 7 s: the first two average
                    // into the bucket at 0 s. The 7 s entry flushes it, and the key moves to 3 s,
                    // then to 6 s. The 3 s bucket gets no key. The intervalSize > 0 check keeps
                    // this loop from running forever when the size is 0.
                    while (intervalSize > 0 && !timestamp.isBefore(currentTimestamp.plus(Duration.ofMillis(intervalSize)))) {
                        currentTimestamp = currentTimestamp.plus(Duration.ofMillis(intervalSize));
                    }
                    // The entry that triggered the flush starts the new bucket's sum and count.
                    sum = value;
                    count = 1;
                }
            }

            // The last bucket is never flushed inside the loop, so it is written here.
            int average = count > 0 ? sum / count : 0;
            averages.put(currentTimestamp, average);
        } catch (Exception e) {
            // On failure the buckets written so far are returned.
            s_logger.error("Failed to average the datapoints: " + ExceptionUtil.getDetails(e));
        }
        return averages;
    }
}
