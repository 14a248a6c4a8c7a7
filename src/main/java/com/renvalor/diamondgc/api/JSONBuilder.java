/*
 * Turns a GCAnalysisResult into a JSON string for a client, or builds a JSON fault response
 * instead. buildResponse stamps an incident id from UserErrorUtil, then calls each build* helper
 * in turn to fill one section of a GCEasyJSONResponse before serialising it with Gson. Every
 * helper catches its own exceptions, logs them and falls back to null or a partly filled object,
 * so one failing section does not stop the rest of the response. Sections with nothing to report
 * come back as null rather than empty, and Gson's default settings leave null fields out of the
 * output.
 */
package com.renvalor.diamondgc.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.analyzer.GCCauseStatsAnalyzer;
import com.renvalor.diamondgc.api.pojo.Fault;
import com.renvalor.diamondgc.api.pojo.GCCause;
import com.renvalor.diamondgc.api.pojo.GCDurationSummary;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.api.pojo.GCStatistics;
import com.renvalor.diamondgc.api.pojo.GenSize;
import com.renvalor.diamondgc.api.pojo.Group;
import com.renvalor.diamondgc.api.pojo.JVMHeapSize;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.ApplicationWaitingHTMLBuilder;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ConsecutiveFullGCHTMLBuilder;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.EvacuationFailureIntelligence;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.diamondgc.reporter.MetadataThresholdHTMLBuilder;
import com.renvalor.diamondgc.reporter.SafePointHTMLBuilder;
import com.renvalor.diamondgc.reporter.SysMoreUserTimeHTMLBuilder;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Statistics;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;

/**
 * Construct JSON Object to be returned back to client
 */
public class JSONBuilder {

    /**
     * Shared by all helpers; their exceptions are logged here instead of being thrown to the
     * caller.
     */
    private static final Logger s_logger = LogManager.getLogger(JSONBuilder.class);

    /**
     * Builds a fault-only response holding the incident id and a Fault with the reason and
     * details, with no analysis sections set.
     */
    public static String buildErrorResponse(String reason, String details){
        Fault fault = new Fault(reason, details);
        GCEasyJSONResponse jsonResponse = new GCEasyJSONResponse();
        jsonResponse.setResponseId(UserErrorUtil.getIncidentId());
        jsonResponse.setFault(fault);
        Gson gson =  new Gson();
        return gson.toJson(jsonResponse);
    }

    /**
     * Takes the details from the throwable's message; a null throwable gives null details, which
     * Gson then omits.
     */
    public static String buildErrorResponse(Throwable e, String reason){
        String details = e != null ? e.getMessage() : null;
        return buildErrorResponse(reason, details);
    }

    /**
     * Reason-only variant; details is null and so is left out of the JSON.
     */
    public static String buildErrorResponse(String reason){
        return buildErrorResponse(reason, null);
    }

    /**
     * Main success path; sharedURL is copied into graphURL unchanged.
     */
    public static String buildResponse(GCAnalysisResult result, String sharedURL){
        GCEasyJSONResponse jsonResponse = new GCEasyJSONResponse();
        jsonResponse.setResponseId(UserErrorUtil.getIncidentId());
        jsonResponse.setProblem(JSONBuilder.buildProblems(result));
        // Must run after setProblem because it reads the value just stored. buildProblems returns
        // null rather than an empty list, so isProblem is true only when at least one problem text
        // was found.
        jsonResponse.setIsProblem(jsonResponse.getProblem() != null);
        jsonResponse.setJvmHeapSize(JSONBuilder.buildJVMHeapSize(result));
        jsonResponse.setGcStatistics(JSONBuilder.buildGCStatistics(result));
        jsonResponse.setGcDurationSummary(JSONBuilder.buildGCDurationSummary(result));
        jsonResponse.setGcCauses(JSONBuilder.buildGCCauses(result));
        jsonResponse.setCommandLineFlags(JSONBuilder.buildCommandLineFlags(result));
        jsonResponse.setHeapTuningTips(JSONBuilder.buildHeapTuningTips(result));
        jsonResponse.setTipsToReduceGCTime(JSONBuilder.buildGCTimeReductionTips(result));
        jsonResponse.setThroughputPercentage(JSONBuilder.buildThroughput(result));
        jsonResponse.setGraphURL(sharedURL);

        // HTML escaping is off so characters such as <, > and & stay literal in the output.
        // Problem texts are stripped of tags before being added, so no markup passes through.
        Gson gson =  new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(jsonResponse);
    }

    /**
     * Lists each GC cause with its count, taken from the log's failuresCount map; the list follows
     * that map's key set order.
     */
    public static List<GCCause> buildGCCauses(GCAnalysisResult result){
        try {
            GCLog gcLog = result.getGcLog();
            // Short-circuits to null when the analyzer reports no failures, so the map is never
            // read in that case.
            boolean noFailures = GCCauseStatsAnalyzer.noFailures(gcLog);
            if(noFailures){
                return null;
            }
            List<GCCause> gcCauses = new ArrayList<>();
            for(GCCauseType causeType : gcLog.getFailuresCount().keySet()){
                // Pairs the cause type's display text with its count converted to long.
                gcCauses.add(new GCCause(causeType.getDisplayText(), gcLog.getFailuresCount().get(causeType).getCount().longValue()));
            }
            // An empty map yields an empty list, which is turned into null so the section is
            // omitted.
            return gcCauses.size() <=0 ? null : gcCauses;

        } catch(Exception e){
            s_logger.error("Failed to buildGCCauses: " + ExceptionUtil.getDetails(e));

        }
        return null;
    }

    /**
     * Converts each duration group into a Group whose start and end are formatted as decimal
     * strings, keeping the source list's order.
     */
    public static GCDurationSummary buildGCDurationSummary(GCAnalysisResult result){
        try {
            List<GCDurationGroup> gcDurationGroups = result.getJVMHeapStats().getGCStats().getGcDurationGroups();
            // Null groups mean no summary. An empty list, by contrast, yields a summary object
            // with no groups.
            if(gcDurationGroups == null){
                return null;
            }
            GCDurationSummary gcDurationSummary = new GCDurationSummary();
            for(GCDurationGroup gcDurationGroup : gcDurationGroups){
                Group group = new Group(DataFormatter.decimalFormatAsString(gcDurationGroup.getStart()),
                        DataFormatter.decimalFormatAsString(gcDurationGroup.getEnd()),
                        gcDurationGroup.getCount());
                gcDurationSummary.addGroup(group);
            }
            return gcDurationSummary;

        } catch(Exception e){
            s_logger.error("Failed to get command line Flags : " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Returns the raw flag string from the log, or null when the log carries no command line flags
     * or reading them throws.
     */
    public static String buildCommandLineFlags(GCAnalysisResult result){
        try {
            if(result.getGcLog().getCommandLineFlags() == null){
                return null;
            }
            return result.getGcLog().getCommandLineFlags().getRawString();
        } catch(Exception e){
            s_logger.error("Failed to get command line Flags : " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Reduces each heap-size recommendation to its problem statement text. Null or empty
     * recommendations give null.
     */
    private static List<String> buildHeapTuningTips(GCAnalysisResult result){
        try {
            List<String> recStrings = new ArrayList<>();
            if(result.getJvmHeapSizeRecommendations() == null || result.getJvmHeapSizeRecommendations().size() <= 0){
                return null;
            }
            for(Recommendation recommendation : result.getJvmHeapSizeRecommendations()){
                recStrings.add(recommendation.getProblemStatement());
            }
            return recStrings;
        } catch(Exception e){
            s_logger.error("Failed to buildHeapTuningTips: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Passes the GC cause recommendations through as whole Recommendation objects, unlike the heap
     * tips, which are reduced to strings. Null or empty gives null.
     */
    private static List<Recommendation> buildGCTimeReductionTips(GCAnalysisResult result){
        try {
            if(result.getGCCauseRecommendations() == null || result.getGCCauseRecommendations().size() <= 0){
                return null;
            }
            return result.getGCCauseRecommendations();
        } catch(Exception e){
            s_logger.error("Failed to buildHeapTuningTips: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Throughput is 100 minus the GC time percentage from a freshly processed
     * ThroughputHTMLBuilder. For example, 2.5 percent of time in GC gives 97.5, which is then
     * passed through decimalFormat with 3. A percentage of zero or below, or an exception, returns
     * null.
     */
    private static Float buildThroughput(GCAnalysisResult result){
        try {
            // This builder is separate from the one in buildProblems, so the throughput analysis
            // runs twice for each buildResponse call.
            ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
            throughputHTMLBuilder.process(result);
            if(throughputHTMLBuilder.getGCTimePercentage() > 0){
                return DataFormatter.decimalFormat(100 - throughputHTMLBuilder.getGCTimePercentage(), 3);
            }
        } catch(Exception e){
            s_logger.error("Failed to buildThroughput: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Runs each detector in a fixed order and collects plain-text problem statements. A detector
     * counts as firing when its fireDrillIcon, or toLongPauseIcon for long pauses, returns a valid
     * string. All checks share one try block, so an exception stops the remaining checks, while
     * the problems already gathered are kept.
     */
    public static List<String> buildProblems(GCAnalysisResult result){
        List<String> problems = new ArrayList<>();
        try {
            // The memory leak text is a fixed sentence rather than builder HTML, so it needs no
            // tag stripping.
            if(result.isMemoryLeak()){
                String memoryLeakProblem = "Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption.";
                problems.add(memoryLeakProblem);
            }

            ConsecutiveFullGCHTMLBuilder consecutiveFullGCHTMLBuilder = new ConsecutiveFullGCHTMLBuilder();
            consecutiveFullGCHTMLBuilder.process(result);
            boolean isConsecutiveFullGC = StringUtil.isValid(consecutiveFullGCHTMLBuilder.fireDrillIcon());
            if(isConsecutiveFullGC){
                String consecutiveFullGCProblem = "Our analysis tells that Full GCs are consecutively running in your application. It might cause intermittent OutOfMemoryErrors or degradation in response time or high CPU consumption or even make application unresponsive.";
                problems.add(consecutiveFullGCProblem);
            }

            GCDurationHTMLBuilder gcDurationHTMLBuilder = new GCDurationHTMLBuilder();
            gcDurationHTMLBuilder.process(result);
            boolean isLongPause = StringUtil.isValid(gcDurationHTMLBuilder.toLongPauseIcon());
            if(isLongPause){
                String html = gcDurationHTMLBuilder.getTextLongPauseContent();
                // Jsoup parses the HTML fragment, and text() returns only its visible text with
                // the tags dropped.
                String doc = Jsoup.parse(html).text();
                problems.add(doc);
            }

            // The application-waiting, sys-time and safepoint checks below reuse this processed
            // builder, so it must be created and processed before them.
            ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
            throughputHTMLBuilder.process(result);
            boolean isThroughputSuffering = StringUtil.isValid(throughputHTMLBuilder.fireDrillIcon());
            if(isThroughputSuffering){
                String html = throughputHTMLBuilder.toThroughputContent();
                String doc = Jsoup.parse(html).text();
                problems.add(doc);
            }

            ApplicationWaitingHTMLBuilder appWaitingHTMLBuilder = new ApplicationWaitingHTMLBuilder();
            // Takes the already processed throughput builder as input alongside the result.
            appWaitingHTMLBuilder.process(result, throughputHTMLBuilder);
            boolean isAppWaiting = StringUtil.isValid(appWaitingHTMLBuilder.fireDrillIcon());
            if(isAppWaiting){
                String html = appWaitingHTMLBuilder.toTimeAnalysisContent();
                String doc = Jsoup.parse(html).text();
                problems.add(doc);
            }

            SysMoreUserTimeHTMLBuilder sysMoreUserTimeHTMLBuilder = new SysMoreUserTimeHTMLBuilder();
            // Has the same dependency on the processed throughput builder as the
            // application-waiting check.
            sysMoreUserTimeHTMLBuilder.process(result, throughputHTMLBuilder);
            boolean isSysTimeGreater = StringUtil.isValid(sysMoreUserTimeHTMLBuilder.fireDrillIcon());
            if(isSysTimeGreater){
                String html = sysMoreUserTimeHTMLBuilder.toTimeAnalysisContent();
                String doc = Jsoup.parse(html).text();
                problems.add(doc);
            }

            MetadataThresholdHTMLBuilder metadataThresholdHTMLBuilder = new MetadataThresholdHTMLBuilder();
            metadataThresholdHTMLBuilder.process(result);
            boolean isMetadataThersholdHit = StringUtil.isValid(metadataThresholdHTMLBuilder.fireDrillIcon());
            if(isMetadataThersholdHit){
                String html = metadataThresholdHTMLBuilder.toContent();
                // Like the other checks, this content is stripped to plain text with Jsoup.
                String doc = Jsoup.parse(html).text();
                problems.add(doc);
            }

            EvacuationFailureIntelligence evacuationFailureIntelligence = new EvacuationFailureIntelligence();
            evacuationFailureIntelligence.process(result);
            boolean isEvacuationFailure = StringUtil.isValid(evacuationFailureIntelligence.fireDrillIcon());
            if(isEvacuationFailure){
                String html = evacuationFailureIntelligence.toContent();
                String doc = Jsoup.parse(html).text();
                problems.add(doc);
            }

            SafePointHTMLBuilder safePointIntelligence = new SafePointHTMLBuilder();
            // Also depends on the processed throughput builder, so this check must stay after the
            // throughput check.
            safePointIntelligence.process(result, throughputHTMLBuilder);
            boolean isSafePointFailure = StringUtil.isValid(safePointIntelligence.fireDrillIcon());
            if(isSafePointFailure){
                String html = safePointIntelligence.toTrimmedErrorContent().toString();
                String doc = Jsoup.parse(html).text();
                problems.add(doc);
            }

        } catch(Exception e){
            s_logger.error("Failed to buildProblems : " + ExceptionUtil.getDetails(e));
        }
        // No problems maps to null, not to an empty list; buildResponse relies on this to set
        // isProblem.
        if(problems.size() > 0){
            return problems;
        } else {
            return null;
        }
    }

    /**
     * Fills the allocated and peak sizes for each memory area, each formatted by BytesFormatter. A
     * null result or missing heap stats gives null. An area whose allocated size is null or not
     * positive is left unset, so it is omitted from the JSON.
     */
    public static JVMHeapSize buildJVMHeapSize(GCAnalysisResult result){
        if(result == null){
            return null;
        }
        JVMHeapSize jvmHeapSize = new JVMHeapSize();
        try {
            JVMHeapStats jvmHeapStats = result.getJVMHeapStats();
            if(jvmHeapStats == null){
                return null;
            }

            //young
            if(jvmHeapStats.getYoungGenSize() != null && jvmHeapStats.getYoungGenSize() > 0){
                String allocatedYoungSize = BytesFormatter.toString(jvmHeapStats.getYoungGenSize().longValue());
                String peakYoungSize = BytesFormatter.toString(jvmHeapStats.getPeakYoungGenSize().longValue());
                jvmHeapSize.setYoungGen(new GenSize(allocatedYoungSize, peakYoungSize));
            }
            //old

            if(jvmHeapStats.getOldGenSize() != null && jvmHeapStats.getOldGenSize() > 0){
                String allocatedOldSize = BytesFormatter.toString(jvmHeapStats.getOldGenSize().longValue());
                String peakOldSize = BytesFormatter.toString(jvmHeapStats.getPeakOldGenSize().longValue());
                jvmHeapSize.setOldGen(new GenSize(allocatedOldSize, peakOldSize));
            }
            //perm
            if(jvmHeapStats.getPermGenSize() != null && jvmHeapStats.getPermGenSize() > 0){
                String allocatedPermSize = BytesFormatter.toString(jvmHeapStats.getPermGenSize().longValue());
                String peakPermSize = BytesFormatter.toString(jvmHeapStats.getPeakPermGenSize().longValue());
                jvmHeapSize.setPermGen(new GenSize(allocatedPermSize, peakPermSize));
            }

            //meta space
            if(jvmHeapStats.getMetaSpaceSize() != null && jvmHeapStats.getMetaSpaceSize() > 0){
                String allocatedMetaSize = BytesFormatter.toString(jvmHeapStats.getMetaSpaceSize().longValue());
                String peakMetaSpaceSize = BytesFormatter.toString(jvmHeapStats.getPeakMetaSpaceSize().longValue());
                jvmHeapSize.setMetaSpace(new GenSize(allocatedMetaSize, peakMetaSpaceSize));
            }

            //total
            if(jvmHeapStats.getOverallSize() != null && jvmHeapStats.getOverallSize() > 0){
                String allocatedOverallSize = BytesFormatter.toString(jvmHeapStats.getOverallSize().longValue());
                String peakOverallSize = BytesFormatter.toString(jvmHeapStats.getPeakOverallSize().longValue());
                jvmHeapSize.setTotal(new GenSize(allocatedOverallSize, peakOverallSize));
            }

        } catch(Exception e){
            s_logger.error("Failed to buildJVMHeapSize : " + ExceptionUtil.getDetails(e));
        }
        return jvmHeapSize;
    }

    /**
     * Fills the allocation and promotion rates, the measurement duration, and the GC counts and
     * times for each kind of GC. An exception in the outer block is logged, and the partly filled
     * object is still returned.
     */
    public static GCStatistics buildGCStatistics(GCAnalysisResult result){
        GCStatistics gcStatistics = new GCStatistics();
        try {
            float allocationRateInBytesPerSecond = 0;
            float promotionAllocationRateInBytesPerSecond = 0;

            JVMHeapStats jvmHeapStats = result.getJVMHeapStats();
            GCLog gcLog = result.getGcLog();
            GCStats gcStats = jvmHeapStats.getGCStats();

            // The rate calculation has its own try block, so a failure there leaves both rates at
            // 0 while the remaining statistics are still built.
            try {
                long jvmRawDuration = GCUtil.rawJVMDuration(gcLog);
                // The factor 1000 turns a per-millisecond figure into the per-second rate the
                // variable name states, which holds when rawJVMDuration is in milliseconds. For
                // example, 2,000,000,000 bytes over a duration of 100,000 gives 2,000,000,000 *
                // 1000 / 100,000 = 20,000,000 bytes per second.
                allocationRateInBytesPerSecond = jvmHeapStats.getTotalCreatedObjectsSize() * 1000L / jvmRawDuration;
                promotionAllocationRateInBytesPerSecond = jvmHeapStats.getTotalPromotedObjectsSize() * 1000L / jvmRawDuration;
            } catch(Exception e){
                s_logger.error("Failed to get calculate creation/Promotion Rate: " + ExceptionUtil.getDetails(e));
            }

            String avgAllocRate = BytesFormatter.toString((long)allocationRateInBytesPerSecond);
            String avgPromotionRate = BytesFormatter.toString((long)promotionAllocationRateInBytesPerSecond);
            // When BytesFormatter returns "n/a", the rate is sent as null and so dropped from the
            // JSON; otherwise "/sec" is appended.
            if(!"n/a".equals(avgAllocRate)){
                avgAllocRate = avgAllocRate + "/sec";
            } else {
                avgAllocRate = null;
            }
            if(!"n/a".equals(avgPromotionRate)){
                avgPromotionRate = avgPromotionRate + "/sec";
            } else {
                avgPromotionRate = null;
            }

            gcStatistics.setTotalCreatedBytes(BytesFormatter.toString(jvmHeapStats.getTotalCreatedObjectsSize().longValue()));
            gcStatistics.setMeasurementDuration(GCUtil.toJVMDurationPrettyFormat(gcLog));
            gcStatistics.setAvgAllocationRate(avgAllocRate);
            gcStatistics.setAvgPromotionRate(avgPromotionRate);

            // With no young GCs, only the count "0" is set; the other minor fields remain null and
            // are left out of the JSON.
            if(gcStats.getYoungGCCount() > 0) {
                gcStatistics.setMinorGCCount(String.valueOf(gcStats.getYoungGCCount()));
                gcStatistics.setMinorGCTotalTime(DataFormatter.prettyTime(1000 * gcStats.getYoungGCCumulativeTime()));
                gcStatistics.setMinorGCAvgTime(DataFormatter.prettyTime(1000 * gcStats.getYoungGCAvgTime()));
                // The standard deviation is computed from the list of individual young GC times,
                // not from the formatted values.
                gcStatistics.setMinorGCAvgTimeStdDeviation(Statistics.computeStdDev(gcStats.getYoungGCTimes()));
                gcStatistics.setMinorGCMinTIme(DataFormatter.prettyTime(1000 * gcStats.getYoungGCMinTime()));
                gcStatistics.setMinorGCMaxTime(DataFormatter.prettyTime(1000 * gcStats.getYoungGCMaxTime()));
                // The average interval is the total interval divided by the count of valid
                // intervals, both of which GCStats keeps.
                gcStatistics.setMinorGCIntervalAvgTime(Statistics.computeAvgTime(gcStats.getTotalYoungGCInterval(), gcStats.getValidYoungGCIntervalCount()));
            } else {
                gcStatistics.setMinorGCCount("0");
            }

            // Full GCs follow the same pattern as minor GCs. A zero count sets only "0", and the
            // other full GC fields stay null.
            if(gcStats.getFullGCCount() > 0) {
                gcStatistics.setFullGCCount(String.valueOf(gcStats.getFullGCCount()));
                gcStatistics.setFullGCTotalTime(DataFormatter.prettyTime(1000 * gcStats.getFullGCCumulativeTime()));
                gcStatistics.setFullGCAvgTime(DataFormatter.prettyTime(1000 * gcStats.getFullGCAvgTime()));
                gcStatistics.setFullGCAvgTimeStdDeviation(Statistics.computeStdDev(gcStats.getFullGCTimes()));
                gcStatistics.setFullGCMinTIme(DataFormatter.prettyTime(1000 * gcStats.getFullGCMinTime()));
                gcStatistics.setFullGCMaxTime(DataFormatter.prettyTime(1000 * gcStats.getFullGCMaxTime()));
                gcStatistics.setFullGCIntervalAvgTime(Statistics.computeAvgTime(gcStats.getTotalFullGCInterval(), gcStats.getValidFullGCIntervalCount()));
            } else {
                gcStatistics.setFullGCCount("0");
            }

        } catch(Exception e){
            s_logger.error("Failed to buildGCStatistics : " + ExceptionUtil.getDetails(e));
        }
        return gcStatistics;
    }
}
