/*
 * Builds the finalization section of a heap report, covering objects waiting for finalization.
 * build checks the detection flag from the statistics builder. It then fills the web response with
 * the overhead and an object tree from the object-tree builder, and fills the API response with
 * the retained size and percentage of the first unfinalized root. When nothing is detected, only a
 * default API object is set. buildSummaryText is separate and gives a short sentence based on
 * retained memory.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectsWaitingFinalization;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FinalizationHTMLBuilder extends BaseHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(FinalizationHTMLBuilder.class);
    public static final String MEM_NOT_WASTED = "Memory is not wasted because of objects waiting for finalization.";

    public FinalizationHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * Exceptions are logged and swallowed, so web fields already assigned stay set even if a later
     * step fails.
     */
    public void build(WebResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            long startTime = System.currentTimeMillis();
            ObjectsWaitingFinalization objectsWaitingFinalization = new ObjectsWaitingFinalization();
            boolean isFinalizationDetected = heapHtmlBuilder.statsHB.isFinalizationDetected();
            // On this path the web response's finalization fields are never assigned; the API gets
            // an object with only defaults.
            if (!isFinalizationDetected) {
                // if flag is false, then it can be simply set to ObjectsWaitingFinalization with all defaults
                if (apiResponse != null) {
                    apiResponse.setObjectsWaitingFinalization(objectsWaitingFinalization);
                }
                return;
            }
            webResponse.finalizationResponse.isFinalizationDetected = isFinalizationDetected;
            s_logger.error("Finalization isFinalizationDetected: " + (System.currentTimeMillis() - startTime));
            webResponse.finalizationResponse.finalizationOverhead = heapHtmlBuilder.statsHB.finalizationOverhead();
            s_logger.error("Finalization finalizationOverhead: " + (System.currentTimeMillis() - startTime));
            webResponse.finalizationResponse.finalizationObjectTree = heapHtmlBuilder.objectTreeHB.buildFinalizationObjectTree();
            s_logger.error("Finalization finalizationObjectTree: " + (System.currentTimeMillis() - startTime));

            // buildApiResponse only fills the object; it is attached to apiResponse in the
            // following step.
            buildApiResponse(apiResponse, objectsWaitingFinalization, heapHtmlBuilder);
            if (apiResponse != null) {
                apiResponse.setObjectsWaitingFinalization(objectsWaitingFinalization);
            }

            s_logger.error("Finalization Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            s_logger.error("Failed to build finalization Response : " + ExceptionUtil.getDetails(e));

        }
    }


    /**
     * Builds API JSON
     *
     * @param apiResponse
     * @param objectsWaitingFinalization
     */
    public void buildApiResponse(HeapHeroJSONResponse apiResponse, ObjectsWaitingFinalization objectsWaitingFinalization, HeapHTMLBuilders heapHtmlBuilder) {
        if (apiResponse == null) {
            return;
        }
        // Only the first root in unfinalizedObjRoots is read, so that list must be non-empty here;
        // an empty list throws and build's catch logs it.
        ObjTreeNode.GCRoot root = heapHtmlBuilder.hs.unfinalizedObjRoots.get(0);
        // Retained memory is summed across generations, then formatted as a size string and as a
        // percentage through the shared generator.
        long retainedMem = root.getRetainedMemForAllGens();
        String size = BytesFormatter.toStringInputInBytes(retainedMem);
        String percentageText = heapHtmlBuilder.generator.f.percentText(retainedMem);
        objectsWaitingFinalization.setSize(size);
        objectsWaitingFinalization.setPercentage(percentageText);

    }

    /**
     * Returns MEM_NOT_WASTED when the retained memory of unfinalized objects is zero or negative.
     * Any exception yields an empty string.
     */
    public String buildSummaryText() {
        try {
            StringBuilder builder = new StringBuilder();
            if (hs.unfinalizedObjsRetainedMemory <= 0) {
                return MEM_NOT_WASTED;
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to buildSummaryText(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
}
