/*
 * Summarizes a series of top snapshots into one TopAnalysisResult: time span, uptime, task and
 * user counts, average CPU, memory and swap usage, and a per-process table. analyze runs the
 * builder steps in a fixed order, each filling its own fields and logging its own failure, so one
 * failing step leaves the others' output in place. buildTaskTable merges each snapshot's tasks by
 * pid, optionally takes command and duration from a ps table, averages each row's CPU and memory,
 * then adds report items for rows over the CPU or memory thresholds.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;
import com.renvalor.ycrash.util.Threshold;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopAnalyzer {

    private static final Logger s_logger = LogManager.getLogger(TopAnalyzer.class);

    /**
     * Returns null for null or empty input, but a possibly partly filled result when a step
     * throws.
     */
    public static TopAnalysisResult analyze(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, HttpServletRequest request){

        TopAnalysisResult result = new TopAnalysisResult();
        try {
            if(topDatas==null || topDatas.size()==0){
                return null;
            }
            buildTime(result,topDatas);
            buildUpTime(result,topDatas);
            buildTaskStats(result,topDatas);
            buildUserStats(result,topDatas);
            buildOverallCPUStats(result,topDatas);
            buildOverallMemStats(result,topDatas);
            buildOverallSwapStats(result,topDatas);
            buildTaskTable(result,topDatas,psTable,rcaReport, request);
        } catch (Exception e){
            s_logger.error("Failed to analyze topDatas: "+ ExceptionUtil.getDetails(e));
        }

        return result;
    }

    protected static void buildTime(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            // With a single snapshot its timestamp string is used even when its timestamp is null.
            if (topDatas.size() == 1) {
                result.setTime(topDatas.get(0).getTimestampString());
            } else {
                // If no snapshot has a timestamp, startTime is null and equals throws; the
                // exception is logged and the time is left unset.
                String startTime = getFirstValidTimeStamp(topDatas);
                String endTime = getLastValidTimeStamp(topDatas);
                if (startTime.equals(endTime)) {
                    result.setTime(startTime);
                } else {
                    // E.g. first valid "10:00" and last valid "10:05" give "10:00 to 10:05".
                    String time = new StringBuilder(startTime).append(" to ").append(endTime).toString();
                    result.setTime(time);
                }
            }
        }catch (Exception e){
            s_logger.error("Failed to buildTime: "+ ExceptionUtil.getDetails(e));
        }
    }

    private static String getFirstValidTimeStamp(List<TopData> topDatas){
        for(int counter=0;counter<topDatas.size();counter++){
            if(topDatas.get(counter).getTimestamp()!=null){
                return  topDatas.get(counter).getTimestampString();
            }
        }
        return null;
    }

    private static String getLastValidTimeStamp(List<TopData> topDatas){
        // The counter is decremented before use, so indexes run from size-1 down to 0.
        for(int counter=topDatas.size(); counter>0;){
            counter--;
            if(topDatas.get(counter).getTimestamp()!=null){
                return  topDatas.get(counter).getTimestampString();
            }
        }
        return null;
    }

    protected static void buildUpTime(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            // Uptime comes from the last snapshot with a non-null uptime, or null when none has
            // one.
            String upTime = getLastValidUptTime(topDatas);
            result.setUpTime(upTime);
        }catch (Exception e){
            s_logger.error("Failed to buildUpTime: "+ ExceptionUtil.getDetails(e));
        }
    }

    protected static void buildTaskStats(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            int maxTasksCount = 0;
            List<DataPoint<Integer>> taskCount = new ArrayList<>();
            List<TaskTypeCount> selectedTaskTypeCount = null;

            for (TopData topData : topDatas) {
                taskCount.add(new DataPoint(topData.getTimestampString(), topData.getTotalTasks()));
                // Strict comparison keeps the first snapshot that reaches the maximum as the
                // source of task type counts; if every count is 0 the type counts stay null.
                if (maxTasksCount < topData.getTotalTasks()) {
                    maxTasksCount = topData.getTotalTasks();
                    selectedTaskTypeCount = topData.getTaskTypesCount();
                }
            }
            result.setTotalTasks(maxTasksCount);
            result.setTaskCount(taskCount);
            result.setTaskTypeCount(selectedTaskTypeCount);
        }catch (Exception e){
            s_logger.error("Failed to buildTaskStats: "+ ExceptionUtil.getDetails(e));
        }
    }

    private static String getLastValidUptTime(List<TopData> topDatas){
        for(int counter=topDatas.size(); counter>0;){
            counter--;
            if(topDatas.get(counter).getUpTime()!=null){
                return  topDatas.get(counter).getUpTime();
            }
        }
        return null;
    }

    protected static void buildUserStats(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            List<DataPoint<Integer>> userStats = new ArrayList<>(topDatas.size());
            int maxUserCount = 0;

            for (TopData topData : topDatas) {
                // Every snapshot adds a data point, while the total reported is the maximum user
                // count seen.
                if (maxUserCount < topData.getUsers()) {
                    maxUserCount = topData.getUsers();
                }
                userStats.add(new DataPoint(topData.getTimestampString(), topData.getUsers()));
            }
            result.setTotalUsers(maxUserCount);
            result.setUserStats(userStats);
        } catch (Exception e){
            s_logger.error("Failed to buildUserStats: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Linear search returning the usage of the first entry whose type matches; null when the list
     * is null, empty or has no such entry.
     */
    public static Float getCPUUsage(List<CPUTypeUsage> cpuTypesUsage, CPUType cpuType) {
        if(cpuTypesUsage==null || cpuTypesUsage.size()==0){
            return null;
        }
        for (CPUTypeUsage cpuTypeUsage : cpuTypesUsage) {
            if (cpuTypeUsage.getCpuType().equals(cpuType)) {
                return cpuTypeUsage.getUsage();
            }
        }
        return null;
    }

    protected static void buildOverallCPUStats(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            List<DataPoint<Float>> overallCPUStats = new ArrayList<>(topDatas.size());
            float totalCPU = 0;

            for (TopData topData : topDatas) {
                if (topData.getCpuTypesUsages() == null) {
                    overallCPUStats.add(new DataPoint(topData.getTimestampString(), 0f));
                    continue;
                }
                float activeCPUForAllProcessors = 0f;
                // Each inner list holds the per-type usages of one processor.
                for (List<CPUTypeUsage> cpuTypesUsage : topData.getCpuTypesUsages()) {
                    // active CPU is derived from the idle percentage
                    Float idleCPU = getCPUUsage(cpuTypesUsage, CPUType.id);
                    if (idleCPU != null) {
                        // E.g. idle 75 gives 25 active; a processor with no idle entry adds
                        // nothing but still counts in the divisor below.
                        float activeCPU = 100 - idleCPU;
                        activeCPUForAllProcessors += activeCPU;
                    }
                }
                // E.g. two processors with idle 90 and 70 give 10 + 30 = 40 active, averaged to 20
                // for this snapshot.
                int noOfProcessors = topData.getCpuTypesUsages().size();
                if (noOfProcessors > 0) {
                    totalCPU += activeCPUForAllProcessors / noOfProcessors;
                }
                overallCPUStats.add(new DataPoint(topData.getTimestampString(), activeCPUForAllProcessors / noOfProcessors));
            }
            // The overall figure is the mean of the per-snapshot averages over all snapshots, so
            // snapshots with no usage data pull it toward 0.
            result.setOverallCPU(totalCPU / topDatas.size());
            result.setOverallCPUStats(overallCPUStats);
        } catch (Exception e){
            s_logger.error("Failed to buildUserStats: "+ ExceptionUtil.getDetails(e));
        }
    }

    public static float round(float percentage){
        // Rounds to two decimals, e.g. 12.3456 becomes 1234.56, rounds to 1235, and is divided
        // back to 12.35.
        return Math.round(percentage*100) / 100f;
    }

    /**
     * Returns 0 for null or empty input, otherwise the rounded arithmetic mean of the data values.
     */
    private static float average(List<DataPoint<Float>> datapoints){
        if(datapoints==null || datapoints.size()==0){
            return 0f;
        }
        float sum=0f;
        for(DataPoint<Float> dataPoint : datapoints){
            sum += dataPoint.getData();
        }
        return round(sum/datapoints.size());
    }

    /**
     * Shared by memory and swap; MEM_STATS selects memory stats and fields, and any other line
     * type selects swap.
     */
    private static void buildOverallMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, TopParser.LineType lineType) {
        try {
            List<DataPoint<Float>> computedStats = new ArrayList<>(topDatas.size());
            List<DataPoint<Double>> totalStats = new ArrayList<>(topDatas.size());
            List<DataPoint<Double>> usedStats = new ArrayList<>(topDatas.size());

            double totalTotalMemory = 0;
            double totalUsedMemory = 0;
            double totalMemory;
            double usedMemory;
            TotalUsedFree rawStats;

            for (TopData topData : topDatas) {
                if(lineType== TopParser.LineType.MEM_STATS){
                    rawStats = topData.getMemStats();
                } else {
                    rawStats = topData.getSwapStats();
                }
                if (rawStats == null) {
                    // A snapshot without stats gets 0 in the percentage series but no entry in the
                    // total and used series, so those can be shorter.
                    computedStats.add(new DataPoint(topData.getTimestampString(), 0f));
                    continue;
                }
                totalMemory = rawStats.getTotal();
                usedMemory = rawStats.getUsed();
                totalTotalMemory += totalMemory;
                totalUsedMemory += usedMemory;
                // E.g. used 2048 of total 8192 gives 25.0 percent.
                float percentage = (float)(100.0 * usedMemory/ totalMemory );
                computedStats.add(new DataPoint(topData.getTimestampString(), round(percentage)));
                // Total and used series are keyed by the raw timestamp, unlike the percentage
                // series, which uses the timestamp string.
                totalStats.add(new DataPoint(topData.getTimestamp(), totalMemory));
                usedStats.add(new DataPoint(topData.getTimestamp(), usedMemory));
            }
            // The overall value is weighted by size, not a mean of percentages: used/total of 1/4
            // and 3/4 give 4/8 = 50 percent.
            float percentage = (float)(100.0 * totalUsedMemory/ totalTotalMemory );
            percentage = round(percentage);

            if(lineType== TopParser.LineType.MEM_STATS){
                result.setOverallMemory(percentage);
                result.setOverallMemoryStats(computedStats);
                result.setTotalMemoryStats(totalStats);
                result.setUsedMemoryStats(usedStats);
            } else {
                result.setOverallSwap(percentage);
                result.setOverallSwapStats(computedStats);
                result.setTotalSwapStats(totalStats);
                result.setUsedSwapStats(usedStats);
            }
        }catch (Exception e){
            s_logger.error("Failed to buildOverallMemSwapStats: "+ ExceptionUtil.getDetails(e));
        }
    }

    protected static void buildOverallMemStats(TopAnalysisResult result, List<TopData> topDatas) {
        buildOverallMemSwapStats(result, topDatas, TopParser.LineType.MEM_STATS);
    }


    protected static void buildOverallSwapStats(TopAnalysisResult result, List<TopData> topDatas) {
        buildOverallMemSwapStats(result, topDatas, TopParser.LineType.SWAP_STATS);
    }

    protected static void buildTaskTable(TopAnalysisResult result, List<TopData> topDatas, PSTable psTable,ProblemPrinter rcaReport, HttpServletRequest request){
        try {
            // Keyed by pid so the same process across snapshots accumulates into one row.
            Map<Long, TaskTableRow> resultMap = new HashMap<>();

            List<TopTask> topTasks;
            TaskTableRow outputTaskTableRow;
            for (TopData topData : topDatas) {
                topTasks = topData.getTopTasks();
                for (TopTask inputTopTask : topTasks) {
                    outputTaskTableRow = resultMap.get(inputTopTask.getPid());
                    if (outputTaskTableRow == null) {
                        outputTaskTableRow = new TaskTableRow();
                        resultMap.put(inputTopTask.getPid(), outputTaskTableRow);
                    }
                    // map overwrites the identity fields on each call, so the last snapshot's
                    // values win, while CPU and memory points are appended.
                    map(inputTopTask, outputTaskTableRow, topData,psTable);
                }
            }
            // Row order follows the HashMap's iteration and is unspecified; if aggregateTransform
            // returns null, the next call throws and the table stays unset.
            List<TaskTableRow> resultRows = aggregateTransform(resultMap);
            // Breach checks tag the averaged rows in place, after the averages have been set.
            findBreachedRecords(rcaReport, resultRows, request);
            result.setTable(resultRows);
        }catch (Exception e){
            s_logger.error("Failed to buildTaskTable: "+ ExceptionUtil.getDetails(e));
        }
    }

/**
 * Returns null for null or empty input; otherwise the rows where
 * isCPUConsistentlyGreater(Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE) holds.
 */
protected static List<TaskTableRow> identifyCPUConsumingThreads(List<TaskTableRow> resultRows){
    if(resultRows==null || resultRows.size()==0){
        return null;
    }
    List<TaskTableRow> breachedRecords = new ArrayList<>();
    // The input list is only read; matching rows are collected by reference into a new list.
    for (Iterator<TaskTableRow> iterator = resultRows.iterator(); iterator.hasNext(); ) {
        TaskTableRow ttrow = iterator.next();
        if(ttrow.isCPUConsistentlyGreater(Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE)){
           breachedRecords.add(ttrow);
        }
    }
    return breachedRecords;
}

public static int MAX_ROWS=20;
/**
 * User name that marks a row as root in map; the constant is the receiver of equals, so a null
 * user simply doesn't match.
 */
public static final String ROOT="root";
    protected static void findBreachedRecords(ProblemPrinter rcaReport, List<TaskTableRow> resultRows, HttpServletRequest request){
        ProblemCountDescription rcaReportItem;
        String url= ReportURL.top.get(request);
        // id is the row's position in the list and is passed to both item builders, so a row over
        // both thresholds gets two items with the same id.
        int id = 0;
        for (Iterator<TaskTableRow> iterator = resultRows.iterator(); iterator.hasNext(); ) {
            TaskTableRow ttrow = iterator.next();
            if(ttrow.isCPUGreater(Threshold.CPU_PERCENTAGE)){
                rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id);
                ttrow.addRCAReportItem(rcaReportItem.getCounter());
            }

            if(ttrow.isMemoryGreater(Threshold.MEMORY_PERCENTAGE)){
                rcaReportItem = RCAReportItemFactoryYC.buildTopMemoryUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id);
                ttrow.addRCAReportItem(rcaReportItem.getCounter());
            }
            id++;
        }
    }

    private static void map(TopTask inputTopTask, TaskTableRow outputTaskTableRow, TopData topData, PSTable psTable){
        try {
            outputTaskTableRow.setProcessId(inputTopTask.getPid());
            outputTaskTableRow.setUser(inputTopTask.getUser());
            // The root flag is only ever set to true, so a pid seen once as root stays marked.
            if (ROOT.equals(inputTopTask.getUser())) {
                outputTaskTableRow.setRoot(Boolean.TRUE);
            }
            outputTaskTableRow.setCommand(inputTopTask.getCommand());
            // A ps entry for the pid overrides the top command when its command is valid, and
            // always supplies the duration.
            if(psTable!=null && psTable.getPSDatas()!=null) {
                PSData psData = psTable.getPSDatas().get(inputTopTask.getPid());
                if(psData!=null) {
                    if(StringUtil.isValid(psData.getCommand())){
                        outputTaskTableRow.setCommand(psData.getCommand());
                    }
                    outputTaskTableRow.setDuration(psData.getTime());
                }
            }
            // A process adds one CPU and one memory point only for snapshots that list it, so its
            // averages cover just those snapshots.
            DataPoint<Float> cpuDataPoint = new DataPoint<Float>(topData.getTimestampString(), inputTopTask.getCpu());
            outputTaskTableRow.addCPUStat(cpuDataPoint);
            DataPoint<Float> memDataPoint = new DataPoint<Float>(topData.getTimestampString(), inputTopTask.getMem());
            outputTaskTableRow.addMemoryStat(memDataPoint);
        }catch (Exception e){
            s_logger.error("Failed to map: "+ ExceptionUtil.getDetails(e));
        }
    }

    private static List<TaskTableRow> aggregateTransform(Map<Long, TaskTableRow> resultMap){
        try {
            List<TaskTableRow> result = new ArrayList<>(resultMap.size());
            // Each row's stored cpu and memory become the rounded averages of its collected
            // points.
            for (Iterator<Long> iterator = resultMap.keySet().iterator(); iterator.hasNext(); ) {
                Long key = iterator.next();
                TaskTableRow row = resultMap.get(key);
                float cpuAvg = average(row.getCpuStats());
                float memAvg = average(row.getMemoryStats());
                row.setCpu(cpuAvg);
                row.setMemory(memAvg);
                result.add(row);
            }
            return result;
        }catch (Exception e){
            s_logger.error("Failed to transformToRow: "+ ExceptionUtil.getDetails(e));
        }
        // Reached only when an exception was caught; the caller then gets null instead of a list.
        return null;
    }

}
