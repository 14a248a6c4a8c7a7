/*
 * Builds only the per-process task table from top snapshots by calling TopAnalyzer.buildTaskTable
 * with no ps table, a ProblemPrinter built with FALSE and a new MockHttpServletRequest. All other
 * result fields stay unset.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class TopHAnalyzer {

    private static final Logger s_logger = LogManager.getLogger(TopHAnalyzer.class);

    public static TopAnalysisResult analyze(List<TopData> topDatas){

        TopAnalysisResult result = new TopAnalysisResult();
        try {
            if(topDatas==null || topDatas.size()==0){
                // Null or empty input gives null rather than an empty result.
                return null;
            }
            TopAnalyzer.buildTaskTable(result,topDatas,null,new ProblemPrinter(Boolean.FALSE), new MockHttpServletRequest());
        } catch (Exception e){
            s_logger.error("Failed to analyze topDatas: "+ ExceptionUtil.getDetails(e));
        }

        return result;
    }
}
