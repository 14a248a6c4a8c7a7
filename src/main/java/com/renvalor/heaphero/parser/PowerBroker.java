/*
 * Picks the engine that analyzes an uploaded heap dump for the web report and records which one
 * ran. If MatInvoker reports a configured home, it is tried first, and on an Exception the flow
 * falls back to SuperPowerInvoker, whose HeapStats TimedWebResponseBuilder turns into the web and
 * API responses. Whichever path is taken, including a failure, the outer finally writes the web
 * response to disk when its heap stats total count is valid.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.matpower.invoke.MatInvoker;
import com.renvalor.heaphero.reporter.TimedWebResponseBuilder;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerBroker {
	private static final Logger s_logger = LogManager.getLogger(PowerBroker.class);

    /**
     * The engine that produced the report, stored in webResponse.processor.
     */
    public static enum Type {
        SUPER_POWER, MAT_POWER
    }

    public static void webInvoke(String hdFilePath, HDMetaData metaData, ProblemPrinter rcaReport, HttpServletRequest request, WebResponse webResponse, HeapHeroJSONResponse apiResponse) 
    		throws Throwable {
        try {
            if (MatInvoker.isMatHomeConfigured()) {
                try {
                    s_logger.info("Mat Power invoked");
                    // When this call succeeds, the return below skips Super Power, but the outer
                    // finally still runs and may persist the response.
                    MatInvoker.invoke(hdFilePath, request, webResponse, apiResponse);
                    webResponse.processor = Type.MAT_POWER;
                    return;
                } catch (Exception e) {
                    // Only Exception triggers the fallback. An Error thrown by MatInvoker leaves
                    // the method without trying Super Power.
                    s_logger.error("Failed to analyze heap dumps through MAT. Super Power will be invoked");
                }
            }
    
            HeapStats hs = null;
            try {
                s_logger.info("Super Power invoked");
                hs = SuperPowerInvoker.invoke(hdFilePath);
                MemoryProfiler.printMemoryUsage("After invoking SuperPower");
                TimedWebResponseBuilder.buildResponse(hs, rcaReport, request, webResponse, apiResponse);
                MemoryProfiler.printMemoryUsage("Json result computed!");
                webResponse.processor = Type.SUPER_POWER;
            } finally {
                // Runs even when invoke throws, in which case hs is still null. cleanup resets the
                // static primitive-array class cache whatever argument it gets.
                SuperPowerInvoker.cleanup(hs);
                hs = null;
            }
        }
        finally {
            // The response is persisted only when heapStatsResponse.totalCount passes
            // StringUtil.isValid. This check runs after success and after failure alike.
            if (StringUtil.isValid(webResponse.heapStatsResponse.totalCount)) {
                WebResponseUtil.writeToDisk(webResponse, metaData);
            }
        }
    }
}
