/*
 * Orders disk-usage rows so that rows at or above the disk percentage threshold come first, each
 * tagged with a report item, followed by the remaining rows sorted by raw total, largest first.
 * analyze calls findBreaches, which pulls breaching rows out of the caller's list in place and
 * adds a disk-usage item to the report for each, then sort orders what is left. Each step catches
 * and logs its own exceptions, so a failure keeps whatever was built so far.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;
import com.renvalor.ycrash.util.Threshold;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFAnalyzer {

    private static final Logger s_logger = LogManager.getLogger(DFAnalyzer.class);

    public final static int MAX_ROWS=6;


    /**
     * Null or empty input is returned as is, so a null list comes back null; otherwise the result
     * is a new list and the input list has lost its breached rows.
     */
    public static List<DFData> analyze(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest request){
        if(dfDatas==null || dfDatas.size()==0){
            return dfDatas;
        }
        List<DFData> breachedRecords = findBreaches(dfDatas, rcaReport, request);
        // Sorting runs after the breaches are removed, so only the non-breached rows are ordered;
        // breached rows keep their input order at the front.
        sort(dfDatas);
        List<DFData> result = new ArrayList<>(dfDatas.size());
        result.addAll(breachedRecords);
        result.addAll(dfDatas);
        return result;
    }

    private static List<DFData> findBreaches(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest request) {
        List<DFData> breachedRecords = new ArrayList<>();
        try{
            String url= ReportURL.disk.get(request);
            ProblemCountDescription rcaReportItem;
            for (Iterator<DFData> iterator = dfDatas.iterator(); iterator.hasNext(); ) {
                DFData dfData = iterator.next();
                // The comparison is inclusive: a row exactly at the threshold counts as breached.
                if(dfData.getUsed()>=Threshold.DISK_PERCENTAGE){
                    rcaReportItem = RCAReportItemFactoryYC.buildDiskUsageItem(rcaReport, url);
                    dfData.addRCAReportItem(rcaReportItem.getCounter());
                    breachedRecords.add(dfData);
                    // Removal goes through the iterator so the list can shrink during the loop
                    // without a ConcurrentModificationException.
                    iterator.remove();
                }
            }
        } catch (Exception e){
            s_logger.error("Failed to find breaches: "+ ExceptionUtil.getDetails(e));
        }
        return breachedRecords;
    }

    private static void sort(List<DFData> dfDatas) {
        try {
            Collections.sort(dfDatas, new Comparator<DFData>() {
                @Override
                public int compare(DFData first, DFData second) {
                    // Descending by raw total, e.g. totals 10 and 50 put the 50 row first;
                    // explicit comparisons are used instead of subtraction.
                    return second.getRawTotal() > first.getRawTotal() ? 1 : (second.getRawTotal() < first.getRawTotal() ? -1 : 0);
                }
            });
        }catch (Exception e){
            s_logger.error("Failed to sort: "+ ExceptionUtil.getDetails(e));
        }
    }

}
