/*
 * Reads the HTML pages of a report directory with Jsoup and copies their figures and tables into a
 * WebResponse, and some figures into an optional HeapHeroJSONResponse. scrape checks the directory
 * and then runs one method per page. Each page method catches and logs its own exceptions, so a
 * missing or malformed page leaves its part of the response unset while the others still fill.
 * Call order matters: the overview stores the heap size that the class histogram and biggest
 * objects methods divide by, and the leak suspects method creates the container that the detail
 * method adds to.
 */
package com.renvalor.heaphero.matpower.scraper;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.LargeObjectsResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.OthersSectionHTMLBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MScraper {

    public static final Logger s_logger = LogManager.getLogger(MScraper.class);
    public static final String UTF_8 = "UTF-8";

    /**
     * Opening markup for the inbound-references table on a leak detail page. The table tag is left
     * open, and scrapeMemoryLeakDetailInboundReferences closes it after the rows.
     */
    public static final String ML_INBOUND_REFERENCES_TABLE_HEADER = "<table class='table table-bordered'>" +
            "<tr>" +
            "\t<th>Class Name</th>" +
            " \t<th>Shallow Heap</th>" +
            " \t<th>Retained Heap</th>" +
            " </tr>";

    /**
     * Same as the inbound header with an extra object-count column;
     * scrapeMemoryLeakDetailOutboundReferences closes it.
     */
    public static final String ML_OUTBOUND_REFERENCES_TABLE_HEADER = "<table class='table table-bordered'>" +
            "<tr>" +
            "\t<th>Class Name</th>" +
            " \t<th>Number of Objects</th>" +
            " \t<th>Shallow Heap</th>" +
            " \t<th>Retained Heap</th>" +
            " </tr>";

    /**
     * Starts the builder in scrapeThreads, which appends one row per thread and then the closing
     * table tag. Its three columns match the three cells that each thread row emits.
     */
    public static final String THREAD_TABLE_HEADER = "<table class='table table-bordered'>" +
            "<tr>" +
            "\t<th>Thread Name</th>" +
            " \t<th>Size</th>" +
            " \t<th>Is Daemon</th>" +
            " </tr>";


    /**
     * Throws IllegalArgumentException when the path is missing or is not a directory; failures
     * inside the page methods are logged there and not rethrown. The overview must run before the
     * class histogram and biggest objects pages, because they read heapStatsResponse.totalCount to
     * compute percentages.
     */
    public static void scrape(String mDirPath, HttpServletRequest request, WebResponse response, HeapHeroJSONResponse apiResponse) {
        File mDir = new File(mDirPath);
        if (!(mDir.exists() && mDir.isDirectory())) {
            throw new IllegalArgumentException(mDirPath + " doesn't exist!");
        }

        /** scrape overview page */
        scrapeOverview(mDirPath, response, apiResponse);

        /** scrape leak suspects page */
        scrapeLeakSuspects(mDirPath, request, response, apiResponse);

        /** scrape class histogram page */
        scrapeClassHistogram(mDirPath, response, apiResponse);

        /** scrape biggest objects page */
        scrapeBiggestObjects(mDirPath, response, apiResponse);

        /** scrape system properties page */
        scrapeSystemProperties(mDirPath, response, apiResponse);

        /** scrape thread page */
        scrapeThreads(mDirPath, response, apiResponse);
    }

    /**
     * Fills heapStatsResponse from the overview table. The label in each row's first cell is
     * matched through PageOverviewElement.fromText, and the second cell's text is stored under the
     * matching field. Class count, heap size and object count also go to apiResponse when it is
     * non-null.
     */
    protected static void scrapeOverview(String mDirPath, WebResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.Overview.filePath());
            if (!pagePath.exists()) {
                s_logger.error("Unable to read " + MPage.Overview);
                return;
            }

            Document doc = Jsoup.parse(pagePath, UTF_8);
            Element table = doc.select("table.result").first(); //select the first table.

            List<Element> rows = table.select("tr");
            for (Element row : rows) {
                List<Element> cols = row.getElementsByTag("td");
                // select("tr") takes every row in the table, and there is no per-row catch here. A
                // row with no td cell therefore throws, and the outer catch ends the scan, leaving
                // later rows unread.
                String name = cols.get(0).text();
                PageOverviewElement overviewElement = PageOverviewElement.fromText(name);
                // Labels that fromText does not recognise come back as null and are skipped, so
                // extra rows are ignored.
                if (overviewElement == null) {
                    continue;
                }
                String value = cols.get(1).text();
                switch (overviewElement) {
                    case classCount:
                        response.heapStatsResponse.classCount = value;
                        if (apiResponse != null) {
                            apiResponse.setClassCount(value);
                        }
                        break;
                    case HeapSize:
                        // The heap size is kept as page text; computePercentage later strips any
                        // commas and converts it through BytesFormatter.
                        response.heapStatsResponse.totalCount = value;
                        if (apiResponse != null) {
                            apiResponse.setTotalSize(value);
                        }
                        break;
                    case ObjectCount:
                        response.heapStatsResponse.objectCount = value;
                        if (apiResponse != null) {
                            apiResponse.setObjectCount(value);
                        }
                        break;
                    case classLoaders:
                        response.heapStatsResponse.classLoaders = value;
                        break;
                    case gcRoots:
                        response.heapStatsResponse.gcRoots = value;
                        break;
                    case compressedOP:
                        response.heapStatsResponse.compressedObjectPointers = value;
                        break;
                    case identifierSize:
                        response.heapStatsResponse.identifierSize = value;
                        break;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to scrape overview page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds an ordered list with one item per div.important block and tries to store a detail
     * page for each under the same index. counter is incremented only after both the link and the
     * detail call have used it, so the ids match. For example, the third suspect links to id=2 and
     * its detail is stored at 2.
     */
    protected static void scrapeLeakSuspects(String mDirPath, HttpServletRequest request, WebResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.LeakSuspects.filePath());
            if (!pagePath.exists()) {
                s_logger.error("Unable to read " + MPage.LeakSuspects);
                return;
            }

            Document doc = Jsoup.parse(pagePath, UTF_8);
            // Created before the loop because scrapeMemoryLeakDetail adds details to this object.
            // If the page file is missing, the method returns before this line and memLeakSuspects
            // is left as it was.
            response.memLeakSuspects = new LargeObjectsResponse();

            Elements suspectElements = doc.select("div.important");
            int counter = 0;
            StringBuilder builder = new StringBuilder("<ol>");
            for (Element element : suspectElements) {
                final String hyperlink = "./heap-report-a-memory-leak.jsp?id=" + counter + ReportURL.ycParam(request);
                // Jsoup's getElementsByTag includes the element itself, so get(0) is the suspect
                // div and the description is its first paragraph. A block without a paragraph or a
                // link throws and ends the whole loop through the outer catch.
                Element description = element.getElementsByTag("div").get(0)
                        .getElementsByTag("p").get(0);

                // trimMemLeakDescription returns HTML-escaped text, so it is appended below
                // without further escaping.
                final String descriptionText = MScraperUtil.trimMemLeakDescription(description.text());
                Elements links = element.select("a[href]");
                // The block's first link is the suspect's detail page, resolved relative to the
                // report directory.
                final String pageLink =  links.get(0).attr("href");

                final boolean isDetails = scrapeMemoryLeakDetail(mDirPath, pageLink, descriptionText, response, counter++);
                builder.append("<li>")
                        .append(descriptionText);
                // The link is added only when a detail was stored, so every rendered id has a
                // matching entry.
                if (isDetails) {
                    builder.append(" <a href='" + hyperlink + "' target='_blank' style='color:#FB4D2A;text-decoration:underline;'>More details</a><br/>");
                }
                builder.append("</li>");

            }

            builder.append("</ol>");
            response.memLeakSuspects.largeObjects = builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to scrape class Histogram page: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Parses one suspect's detail page and stores the description plus rebuilt inbound and
     * outbound reference tables as a PageDetail at index counter in response.memLeakSuspects,
     * which the caller must already have created. Returns false and stores nothing when the page
     * is missing, does not have exactly four result tables, or parsing throws.
     */
    protected static boolean scrapeMemoryLeakDetail(String mDirPath, String pageLink, String description, WebResponse response, int counter) {
        try {
            File pagePath = new File(mDirPath + File.separator + pageLink);
            if (!pagePath.exists()) {
                s_logger.error("Unable to read " + mDirPath + File.separator + pageLink);
                return Boolean.FALSE;
            }

            Document doc = Jsoup.parse(pagePath, UTF_8);
            Elements tableElements = doc.select("table.result");
            if (tableElements.size() != 4) { // if the page doesn't have exactly four result tables, don't parse it
                return Boolean.FALSE;
            }

            // Of the four tables, the first is read as inbound references and the third as
            // outbound references.
            Element inboundReferencesTable = tableElements.get(0);
            Element outboundReferencesTable = tableElements.get(2);

            StringBuilder builder = new StringBuilder();
            // A section whose table cannot be read contributes an empty string, but the detail is
            // still stored.
            builder.append(description).append("<br/><br/>")
                    .append(scrapeMemoryLeakDetailInboundReferences(inboundReferencesTable)).append("<br/>")
                    .append(scrapeMemoryLeakDetailOutboundReferences(outboundReferencesTable));

            PageDetail pageDetail = new PageDetail();
            pageDetail.title = "Memory Leak Suspect";
            pageDetail.content = builder.toString();
            response.memLeakSuspects.addObjectDetail(counter, pageDetail);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to scrapeMemoryLeakDetail: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Turns the rows of the table's first tbody into three-column HTML rows under a heading and
     * then closes the table. A row is skipped if its class name contains "Total: " or if reading
     * it throws, e.g. when the first cell has no link. A table with no tbody makes the whole
     * section an empty string.
     */
    private static String scrapeMemoryLeakDetailInboundReferences(Element shortestPathToAccumulationTable) {
        try {
            List<Element> rows = shortestPathToAccumulationTable.getElementsByTag("tbody").get(0).getElementsByTag("tr");
            StringBuilder builder = new StringBuilder();
            builder.append("<h3>Who is referencing Suspect Object?</h3>").append(ML_INBOUND_REFERENCES_TABLE_HEADER);
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String className = cols.get(0).getElementsByTag("a").get(0).text();
                    String shallowHeap = cols.get(1).text();
                    // Shallow and retained heap are copied here as escaped page text, whereas the
                    // outbound table converts them with smartBytes.
                    String retainedHeap = cols.get(2).text();
                    if (className.contains("Total: ")) {
                        continue;
                    }

                    builder.append("<tr class=\"item\">")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(MScraperUtil.trim(className)) + "</td>")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(shallowHeap) + "</td>")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(retainedHeap) + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            builder.append("</table>");
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the same row handling as the inbound method, with four source columns: class name,
     * object count, shallow heap and retained heap. The heap columns go through smartBytes, so a
     * value that does not parse is shown as n/a instead of failing the row.
     */
    private static String scrapeMemoryLeakDetailOutboundReferences(Element outboundReferencesTable) {
        try {
            List<Element> rows = outboundReferencesTable.getElementsByTag("tbody").get(0).getElementsByTag("tr");
            StringBuilder builder = new StringBuilder();
            builder.append("<h3>What does Suspect Object hold?</h3>").append(ML_OUTBOUND_REFERENCES_TABLE_HEADER);
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String className = cols.get(0).getElementsByTag("a").get(0).text();
                    String objectCount = cols.get(1).text();
                    String shallowHeap = cols.get(2).text();
                    String retainedHeap = cols.get(3).text();
                    if (className.contains("Total: ")) {
                        continue;
                    }

                    builder.append("<tr class=\"item\">")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(MScraperUtil.trim(className)) + "</td>")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(objectCount) + "</td>")
                            .append("<td>" + MScraperUtil.smartBytes(shallowHeap) + "</td>")
                            .append("<td>" + MScraperUtil.smartBytes(retainedHeap) + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            builder.append("</table>");
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes one HTML row per class from the first tbody of the first result table into
     * largeClassesResponse.buildLargeClasses, with no surrounding table tag. The source columns
     * are class name, object count, shallow heap and retained heap. The output columns are class
     * name, a percentage bar, formatted retained heap and object count.
     */
    protected static void scrapeClassHistogram(String mDirPath, WebResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.ClassHistogram.filePath());
            if (!pagePath.exists()) {
                s_logger.error("Unable to read " + MPage.ClassHistogram);
                return;
            }

            Document doc = Jsoup.parse(pagePath, UTF_8);
            Element table = doc.select("table.result").first(); //select the first table.
            StringBuilder builder = new StringBuilder();
            List<Element> rows = table.getElementsByTag("tbody").get(0).getElementsByTag("tr");
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String className = cols.get(0).getElementsByTag("a").get(0).text();
                    String objectCount = cols.get(1).text();
                    String shallowHeap =cols.get(2).text();
                    String retainedHeap = cols.get(3).text();
                    if (className.contains("Total: ")) {
                        continue;
                    }

                    // The percentage compares the formatted retained heap with the overview's heap
                    // size, so it depends on scrapeOverview having set totalCount. If
                    // computePercentage fails it yields null, the bar text is empty and
                    // aria-valuenow renders as null. For example, a retained heap converting to
                    // 5,000,000 bytes against a heap converting to 100,000,000 gives 5.0 and the
                    // text 5.0%.
                    String retainedHeapSmartBytes = MScraperUtil.smartBytes(retainedHeap);
                    Float percentage = MScraperUtil.computePercentage(retainedHeapSmartBytes, response.heapStatsResponse.totalCount);
                    final String percentageText = MScraperUtil.prettyPercent(percentage);
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(MScraperUtil.trim(className)) + "</td>")
                            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
                            .append("<td>" + retainedHeapSmartBytes + "</td>")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(objectCount) + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            response.largeClassesResponse.buildLargeClasses = builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to scrape class Histogram page: " + ExceptionUtil.getDetails(e));
        }
    }


    protected static void scrapeBiggestObjects(String mDirPath, WebResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.BiggestObjects.filePath());
            if (!pagePath.exists()) {
                s_logger.error("Unable to read " + MPage.BiggestObjects);
                return;
            }

            Document doc = Jsoup.parse(pagePath, UTF_8);
            // Selects the first div whose id ends with exp10 and reads the rows of its first
            // tbody. If no such div exists, table is null and the outer catch logs the failure,
            // leaving largeObjects unset.
            Element table = doc.select("div[id$=exp10]").first(); //select the first table.
            StringBuilder builder = new StringBuilder();
            List<Element> rows = table.getElementsByTag("tbody").get(0).getElementsByTag("tr");
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    // The output row holds the class name, a percentage bar and the formatted
                    // retained heap, computed the same way as in the class histogram.
                    String className = cols.get(0).getElementsByTag("a").get(0).text();
                    String objectCount = cols.get(1).text();
                    String retainedHeap = cols.get(2).text();
                    if (className.contains("Total: ")) {
                        continue;
                    }
                    String retainedHeapSmartBytes = MScraperUtil.smartBytes(retainedHeap);
                    Float percentage = MScraperUtil.computePercentage(retainedHeapSmartBytes, response.heapStatsResponse.totalCount);
                    final String percentageText = MScraperUtil.prettyPercent(percentage);
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(MScraperUtil.trim(className)) + "</td>")
                            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
                            .append("<td>" + MScraperUtil.smartBytes(retainedHeap) + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }

            response.largeObjectsResponse.largeObjects = builder.toString();
       } catch (Exception e) {
            s_logger.error("Failed to scrape biggestObejcts page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Copies name/value pairs from the first tbody of the first div whose id ends with exp4 into
     * escaped two-cell rows. Rows whose name fails StringUtil.isValid are skipped. Each value is
     * passed through OthersSectionHTMLBuilder.getMaskData with its name before escaping.
     */
    protected static void scrapeSystemProperties(String mDirPath, WebResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.SystemProperties.filePath());
            if (!pagePath.exists()) {
                s_logger.error("Unable to read " + MPage.SystemProperties);
                return;
            }

            Document doc = Jsoup.parse(pagePath, UTF_8);
            Element table = doc.select("div[id$=exp4]").first(); //select the first table.
            StringBuilder builder = new StringBuilder();
            List<Element> rows = table.getElementsByTag("tbody").get(0).getElementsByTag("tr");
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String propertyName = cols.get(0).text();
                    String propertyValue = cols.get(1).text();
                    if (!StringUtil.isValid(propertyName)) {
                        continue;
                    }
                    propertyValue = OthersSectionHTMLBuilder.getMaskData(propertyName, propertyValue);
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(propertyName) + "</td>")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(propertyValue) + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            response.ee.systemProperties = builder.toString();
            // Set only after the table was read, so a missing page or table leaves it untouched.
            // An empty tbody still sets it, with an empty string of rows.
            response.ee.isSystemPropertiesDetected = Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to scrape biggestObejcts page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Rebuilds the first result table's rows as a three-column thread table (name, formatted
     * retained heap, daemon flag) and stores it along with the thread count. Each source row needs
     * at least six td cells; a shorter row throws, is logged, and is neither shown nor counted.
     */
    protected static void scrapeThreads(String mDirPath, WebResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.ThreadsOverview.filePath());
            if (!pagePath.exists()) {
                s_logger.error("Unable to read " + MPage.ThreadsOverview);
                return;
            }

            Document doc = Jsoup.parse(pagePath, UTF_8);
            Element table = doc.select("table.result").first(); //select the first table.
            int threadCount = 0;
            StringBuilder builder = new StringBuilder(THREAD_TABLE_HEADER);
            List<Element> rows = table.getElementsByTag("tbody").get(0).getElementsByTag("tr");
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String stackFrame = cols.get(0).text();
                    String threadName = cols.get(1).text();
                    String localVariablesObjectsCount = cols.get(2).text();
                    String retainedHeap = cols.get(3).text();
                    String contextClassLoader = cols.get(4).text();
                    String isDaemon = cols.get(5).text();
                    // Rows whose first column contains "Total: " are skipped before counting, so
                    // threadCount equals the number of rows written.
                    if (stackFrame.contains("Total: ")) {
                        continue;
                    }
                    threadCount++;
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(threadName) + "</td>")
                            .append("<td>" + MScraperUtil.smartBytes(retainedHeap) + "</td>")
                            .append("<td>" + StringEscapeUtils.escapeHtml4(isDaemon) + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            builder.append("</table>");
            // These fields are set only once the table was read. A missing page returns early, and
            // an exception before this point skips all of them.
            response.heapStatsResponse.threadCount = String.valueOf(threadCount);
            response.ee.isThreadDumpAvailable = Boolean.TRUE;
            response.ee.threadReportHyperlinkContent = "<i class=\"fas fa-code-branch orange fa-3x\"></i></i>&nbsp;To view all threads stacktrace <a href=\"heap-thread-progress.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";
            response.ee.htmlThreadDump = builder.toString();

            // apiResponse receives the count as an int, while heapStatsResponse gets its string
            // form.
            if (apiResponse != null) {
                apiResponse.setThreadCount(threadCount);
            }
        } catch (Exception e) {
            s_logger.error("Failed to scrape scrapeThreads page: " + ExceptionUtil.getDetails(e));
        }
    }
}
