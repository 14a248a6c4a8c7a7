/*
 * Assembles a heap-dump report from one HeapHTMLBuilders built over the HeapStats. It fills a
 * WebResponse and, when one is given, a HeapHeroJSONResponse. buildResponse fills the heap
 * statistics and the large-object section on the calling thread, queues the other section jobs,
 * and sets the heap size recommendation. It then runs the queued jobs on a FastThreadExecutor
 * under one time limit. Every job receives the same webResponse, apiResponse and builders, so they
 * all write into shared objects, and after the jobs return the reference-chain summaries and a
 * timestamp are copied into the web response. The remaining static helpers render HTML fragments
 * or parse statistics, and they log failures rather than throw them.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.heaphero.api.JsonBuilderSuper;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.jobs.BoxedRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicateObjectsRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicatePrimitiveArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicateStringsRBJob;
import com.renvalor.heaphero.reporter.jobs.FinalizationRBJob;
import com.renvalor.heaphero.reporter.jobs.ICollectionsRBJob;
import com.renvalor.heaphero.reporter.jobs.IObjectArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.IPrimitiveArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.LargeClassesRBJob;
import com.renvalor.heaphero.reporter.jobs.LargeObjectsRBJob;
import com.renvalor.heaphero.reporter.jobs.ObjectsHeaderRBJob;
import com.renvalor.heaphero.reporter.jobs.OthersSectionRBJob;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimedWebResponseBuilder {

    private static final Logger s_logger = LogManager.getLogger(TimedWebResponseBuilder.class);
    /**
     * SimpleDateFormat pattern used by buildTimeStamp: four-digit year, month and day, then
     * 24-hour time (HH), with no time zone in the text.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd-HH:mm:ss";


    /**
     * Equals 900,000; it is handed to executeJobs together with the whole list of queued section
     * jobs.
     */
    public static final long TIMEOUT_PERIOD = 15 * (60 * 1000); //15 minutes
    /**
     * Equals 840,000, one minute less than TIMEOUT_PERIOD.
     */
    public static final long FINAL_OBJECT_CLUSTER_TIMEOUT_PERIOD = 14 * (60 * 1000); //14 minutes


    /**
     * Both response objects are filled in place and nothing is returned; failures are only logged,
     * so a caller can receive a partly filled webResponse. apiResponse may be null, and the
     * helpers here check for that before writing to it.
     */
    public static void buildResponse(HeapStats hs, ProblemPrinter rcaReport, HttpServletRequest request, final WebResponse webResponse, HeapHeroJSONResponse apiResponse) {
        // Created per call and shut down in the finally block, so its threads do not outlive this
        // report even when building fails.
        FastThreadExecutor executor = new FastThreadExecutor("HDWorker", 15, 15, 100);
        try {
            // One builder set is shared by every step below. Heap statistics are filled on this
            // thread first, before any section job is queued or run.
            HeapHTMLBuilders heapHTMLBuilders = new HeapHTMLBuilders(hs);
            List<Job> jobs = new ArrayList<Job>();
            
            //Blocking Job for Heap Statistics
            buildHeapStatistics(webResponse, apiResponse, heapHTMLBuilders);
            s_logger.error("TimedWeb Heap Stats computed");

            //Top Largest Classes
            jobs.add(new LargeClassesRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            // The large-classes job is only queued at this point and runs later inside
            // executeJobs. Large objects, by contrast, run at once through call() on this thread,
            // before anything else is queued.
            s_logger.info("TimedWeb Large class built");

            //Blocking Job for Big Objects In Large Classes
            new LargeObjectsRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request).call();
            s_logger.info("TimedWeb Large object built");

            // From here on each section job is only added to the list, so these log lines mark
            // queuing, not completion.
            jobs.add(new ObjectsHeaderRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb ObjectHeaderSize built");

            jobs.add(new DuplicateStringsRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb DuplicateString built");

            jobs.add(new ICollectionsRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb ICollections built");

            jobs.add(new IObjectArraysRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb IObjectArrays built");

            jobs.add(new IPrimitiveArraysRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb IPrimitiveArrays built");

            jobs.add(new BoxedRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb BoxedNumbers built");

            jobs.add(new DuplicateObjectsRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb DuplicateObject built");

            jobs.add(new DuplicatePrimitiveArraysRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb DuplicatePrimitiveArrays built");

            jobs.add(new FinalizationRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb Finalization built");

            jobs.add(new OthersSectionRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
            s_logger.info("TimedWeb Others section built");

            //Recommendations
            buildRecommendations(apiResponse, heapHTMLBuilders);
            // Recommendations are filled on this thread before the queued jobs start; they read
            // only statsHB and write only to apiResponse.
            s_logger.info("TimedWeb Recommendations built");

            //Invoke executor to execute these jobs
            executor.executeJobs(jobs, TimedWebResponseBuilder.TIMEOUT_PERIOD);
            // Reached once executeJobs returns. The steps below read what the jobs wrote through
            // the shared builders.
            s_logger.info("TimedWeb Jobs executed");

            // The map is keyed by problem type and holds the lists that TypeRefResponseExtractor
            // later indexes by request id. It is read only after executeJobs, so anything the jobs
            // added is present.
            webResponse.summariesMap = heapHTMLBuilders.refChainHB.summariesMap;
            webResponse.timestamp = buildTimeStamp();
            s_logger.info("TimedWeb Web response built");

        } catch (Exception e) {
            // An exception from a blocking step or from executeJobs lands here and skips the
            // summaries and timestamp assignments.
            s_logger.error("TimedWeb: Failed to buildResponse : " + ExceptionUtil.getDetails(e));
        } finally {
            executor.shutdown();
        }

    }


    /**
     * Formats the current time in the default time zone and locale. A fresh SimpleDateFormat is
     * made per call because that class is not thread-safe. If formatting fails, the error is
     * logged and null is returned.
     */
    public static String buildTimeStamp() {
        try {
            Calendar currentTime = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            return dateFormat.format(currentTime.getTime());
        } catch (Exception e) {
            s_logger.error("Failed to build timestamp: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * The web and API parts run in separate try blocks, so a failure filling one does not stop the
     * other.
     */
    public static void buildHeapStatistics(WebResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder) {
    	buildHeapStatisticsWeb(webResponse, heapHtmlBuilder);
    	buildHeapStatisticsAPI(apiResponse, heapHtmlBuilder);
    }
    
    /**
     * Assigns the fields one by one, so an exception midway leaves the earlier fields set and the
     * later ones untouched. A null webResponse or statsHB ends in a logged exception.
     */
    public static void buildHeapStatisticsWeb(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder) {
        try {
            webResponse.heapStatsResponse.totalCount = heapHtmlBuilder.statsHB.heapSize();
            webResponse.heapStatsResponse.objectCount = heapHtmlBuilder.statsHB.objectCount();
            webResponse.heapStatsResponse.classCount = heapHtmlBuilder.statsHB.classCount();
            webResponse.heapStatsResponse.threadCount = heapHtmlBuilder.statsHB.threadCount();

            webResponse.heapStatsResponse.wastedMemory = heapHtmlBuilder.statsHB.wastedMemory();
            webResponse.heapStatsResponse.wastedMemoryJSON = heapHtmlBuilder.statsHB.toWastedMemoryJSON();

        } catch (Exception e) {
            s_logger.error("Failed to build heap statistics response : " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * All values are read and parsed before the first setter runs, so a failure while parsing
     * leaves apiResponse unchanged.
     */
    public static void buildHeapStatisticsAPI(HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder) {
        try {
            if(apiResponse == null){
                return;
            }

            String totalSize = heapHtmlBuilder.statsHB.heapSize();
            String objectCount = heapHtmlBuilder.statsHB.objectCount();
            String classCount = heapHtmlBuilder.statsHB.classCount();
            String wastedMemory = heapHtmlBuilder.statsHB.wastedMemory();
            // Takes the first two space-separated tokens as size and percentage. For a value like
            // "120MB (4.5%)" the parts are "120MB" and "(4.5%)", and stripping the brackets gives
            // "4.5%". With fewer than two tokens the index throws and the catch below handles it.
            String[] wastedMemoryParts = wastedMemory.split(" ");
            String wastedMemorySize = wastedMemoryParts[0];
            String wastedMemoryPercentage = wastedMemoryParts[1];
            wastedMemoryPercentage = wastedMemoryPercentage.replaceAll("[\\[\\](){}]","");

            apiResponse.setTotalSize(totalSize);
            apiResponse.setObjectCount(objectCount);
            apiResponse.setClassCount(classCount);
            // The thread count comes from JsonBuilderSuper.getThreadCount, whereas the web half
            // uses statsHB.threadCount.
            apiResponse.setThreadCount(JsonBuilderSuper.getThreadCount(heapHtmlBuilder));
            apiResponse.setWastedMemorySize(wastedMemorySize);
            apiResponse.setWastedMemoryPercentage(wastedMemoryPercentage);

        } catch (Exception e) {
            s_logger.error("Failed to build heap statistics api response : " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Returns true only when topBadContainers, called with generator.minReportedSize, returns a
     * non-empty array. Any exception, including one from a null array, gives false.
     */
    public static boolean isHistogram(BadContainerStats stats, ReportGenerator generator) {

        try {
            BadContainerStats.BadContainerRec[] topBCs = stats.topBadContainers(generator.minReportedSize);
            //Return if no bad containers...
            if (topBCs.length <= 0)
                return Boolean.FALSE;
            else
                return Boolean.TRUE;


        } catch (Exception e) {
            s_logger.error("Failed to compute isHistogram: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Renders one table row per duplicate type: the escaped class name, a progress bar sized by
     * its overhead percentage, the overhead as formatted bytes, and the number of duplicate
     * instances. Null, empty or failing input all yield "None", so callers get either every row or
     * "None", never a partial table.
     */
    public static String buildDuplicateTypesHistogram(List<DupObjStats.DupObjType> dots, ReportGenerator generator) {
        try {
            if (dots == null || dots.size() == 0) {
                return "None";
            }

            // The US locale makes counts render with comma grouping, e.g. 12,345, whatever the
            // server locale.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

            //SB for concatenation
            StringBuilder builder = new StringBuilder();
            for (DupObjStats.DupObjType dot : dots) {

                // ovhd feeds the size, the numeric percentage and the percentage text, so the bar
                // and the size column describe the same overhead.
                String size = BytesFormatter.toStringInputInBytes(dot.ovhd);
                double percentage = generator.f.percentDouble(dot.ovhd);
                String percentageText = generator.f.percentText(dot.ovhd);
                // The duplicate count is nObjs minus nUniqObjs; for example, 10 instances with 4
                // unique values give 6. Only the class name is escaped. The numeric percentage
                // fills aria-valuenow, while the text form is used as the bar width, the title and
                // the label.
                builder.append("<tr class=\"item\">")
                        .append("<td>").append(escapeHtml(dot.objClazz.humanFriendlyName)).append("</td>")

                        .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\"" +
                                " aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")

                        .append("<td>").append(size).append("</td>")
                        .append("<td>").append(nf.format(dot.nObjs - dot.nUniqObjs)).append("</td>")
                        .append("</tr>")

                ;
            }

            return builder.toString();

        } catch (Exception e) {
            s_logger.error("Failed to build Duplicate Types: " + ExceptionUtil.getDetails(e));
        }
        return "None";

    }

    /**
     * Replaces & < > " ' with entities so a name cannot end a tag or a quoted attribute, for
     * example a<b becomes a&lt;b. A null value is passed through, and StringBuilder then appends
     * it as "null".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The capacity is only a starting size; the builder grows when entities make the output
        // longer.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    
    /**
     * A null apiResponse (the web report) leaves nothing to fill.
     */
    public static void buildRecommendations(HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder) {
        try {
            // Returning here prevents a NullPointerException that the catch would otherwise log as
            // a failure.
            if(heapHtmlBuilder.statsHB == null || apiResponse == null) return;

            // Only the API response gets the heap size recommendation; the web response is left as
            // it is.
            apiResponse.setHeapSizeRecommendation(    heapHtmlBuilder.statsHB.heapSizeConfig());
            
        } catch (Exception e) {
            s_logger.error("Failed to build heap size recommendation - " + ExceptionUtil.getDetails(e));
        }
    }

}
