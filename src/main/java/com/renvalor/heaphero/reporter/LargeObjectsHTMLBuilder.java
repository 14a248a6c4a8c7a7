/*
 * Builds the large-objects section of a heap report by walking hs.sortedAggrRoots in order. It
 * writes one HTML table row, plus a detail page keyed by row index, for each root whose retained
 * memory reaches the minimum reported size; when an API response is given, it also writes
 * ObjectType entries for the first five. Roots past the cut-off are summed into a single trailing
 * row. A root holding more than 30 percent that is not the unreachable-objects root is flagged as
 * a leak suspect, which adds a problem count to the RCA report and marks its row. Row indexes
 * double as indexes into sortedAggrRoots for the title and tree methods, so that list must keep
 * its order between building rows and serving detail pages.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.util.RCAReportItemFactoryHH;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LargeObjectsHTMLBuilder extends BaseHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(LargeObjectsHTMLBuilder.class);
    /**
     * Compared with percentDouble's result using a strict greater-than, so a root at exactly 30 is
     * not flagged but one at 30.1 is.
     */
    public static final int MEM_LEAK_SUSPECT_THRESHOLD = 30;
    public static final String  MEM_LEAK_SUSPECT_TEXT = "Object might be causing memory leak.";
    /**
     * The single %s is filled with the same detail-page link as the row, so the warning text opens
     * that root's tree.
     */
    public static final String  MEM_LEAK_SUSPECT_HTML = "<br/><a href='%s' target='new' style='color:#FB4D2A;text-decoration:underline;'>&lt;&lt;"+MEM_LEAK_SUSPECT_TEXT+"&gt;&gt;</a>";
    /**
     * Also the first entry of COLORS.
     */
    public static final String MAIN_COLOR = "#FC603B";

    public LargeObjectsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }


    /**
     * Determines whether a particular object aggregated retained size is more than 30% of the total heap.
     */
    public static boolean isMemoryLeakSuspect(ObjTreeNode.GCRoot root, HeapStats hs, ReportGenerator generator){
        long retainedMem = root.getRetainedMemForAllGens();
        double percentage = generator.f.percentDouble(retainedMem);
        String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator);
        // The unreachable check looks at the rendered root name, so a root whose name contains
        // that text is never flagged, however much it retains.
        return !rootStr.contains("Unreachable (garbage) objects") && percentage > MEM_LEAK_SUSPECT_THRESHOLD;
    }

    public void build(WebResponse webResponse, HeapHeroJSONResponse apiResponse, ProblemPrinter rcaReport,
            HttpServletRequest request) {
        try {
            StringBuilder builder = new StringBuilder();
            int nPrintedRoots = 0;
            int counter = 0; //create and use a counter
            Map<Integer, PageDetail> objectDetails = new HashMap<>();
            List<ObjectType> apiObjectTypes = new ArrayList<>();

            // The counter starts at 0 and rises once per printed root with nothing skipped, so it
            // always equals the root's index in sortedAggrRoots.
            for (ObjTreeNode.GCRoot root : hs.sortedAggrRoots) {
                long retainedMem = root.getRetainedMemForAllGens();
                // This is a break, not a continue, so every root after the first undersized one is
                // left for the summary row; this relies on the list running largest first.
                if (retainedMem < generator.memNums.minReportedSize) break;

                nPrintedRoots++;
                String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator);
                double percentage = generator.f.percentDouble(retainedMem);
                String percentageText = generator.f.percentText(retainedMem);
                String retainedMemSize = BytesFormatter.toStringInputInBytes(retainedMem);
                String startText = "<font class=\"ClsName\">";
                String endText = "</font>";
                String formattedObjectName = ParserUtil.plough(rootStr, startText, startText.length(), endText);
                boolean isMemoryLeakSuspect = isMemoryLeakSuspect(root, hs, generator);
                if(isMemoryLeakSuspect) {
                    // Each suspect root adds its own problem count, so three suspects give three
                    // entries in the RCA report.
                    ProblemCountDescription pc = RCAReportItemFactoryHH.buildMemoryLeakItem(rcaReport);
                    rcaReport.addProblemCount(pc);
                }

                // web response
                buildWebResponse(builder, isMemoryLeakSuspect, rootStr, retainedMemSize, percentage, percentageText, counter, objectDetails, request);

                // API response
                buildAPIResponse(apiResponse, isMemoryLeakSuspect, formattedObjectName, retainedMemSize, percentage, percentageText, counter, apiObjectTypes, request);

                counter++;
            } //end for-loop

            // The unprinted roots are exactly the indexes from nPrintedRoots to the end, e.g. 12
            // roots with 4 printed leave indexes 4 to 11 to be summed.
            int nUnprintedRoots = hs.sortedAggrRoots.size() - nPrintedRoots;
            if (nUnprintedRoots > 0) {
                long remainingMem = 0;
                for (int i = nPrintedRoots; i < hs.sortedAggrRoots.size(); ++i) {
                    ObjTreeNode.GCRoot root = hs.sortedAggrRoots.get(i);
                    remainingMem += root.getRetainedMemForAllGens();
                }
                String percentageText = generator.f.percentText(remainingMem);
                builder.append("<tr><td>").
                        append("... and " + nUnprintedRoots + " more objects retaining " + BytesFormatter.toStringInputInBytes(remainingMem)).
                        append(" (" + percentageText + ")").
                        append("</td><td></td><td></td></tr>");
            }

            // These fields are set only when the loop finishes; an exception before this point is
            // logged and swallowed, leaving the web response's large-object fields as they were.
            webResponse.largeObjectsResponse.largeObjects = builder.toString();
            webResponse.largeObjectsResponse.objectDetails = objectDetails;
            if (apiResponse != null) {
                apiResponse.setLargeObjects(apiObjectTypes);
            }

        }
        catch(Exception e){
            s_logger.error("Failed to buildHistogram(): " + ExceptionUtil.getDetails(e));
        }
    }

    // web response building for large objects, "content"-related
    protected void buildWebResponse(StringBuilder builder, Boolean isMemoryLeakSuspect, String rootStr, String retainedMemSize, double percentage, String percentageText, int counter,
            Map<Integer, PageDetail> objectDetails, HttpServletRequest request) {
        // The id is the row counter, which buildLargeObjectTreeTitle and buildLargeObjectTree
        // later use as an index into sortedAggrRoots.
        String hyperLink = "./heap-report-a-object.jsp?id=" + counter + ReportURL.ycParam(request);
        builder.append("<tr class=\"item\">").
                append("<td>").
                append((isMemoryLeakSuspect ? "<i class=\"fas fa-bomb orange fa-3x\"></i>&nbsp;" : "")).
                append("<a target=\"_blank\" href=\"" + hyperLink + "\"><u>").
                append(rootStr +
                        " <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>").append("</u></a>").
                append(isMemoryLeakSuspect ? String.format(MEM_LEAK_SUSPECT_HTML, hyperLink) : "").
                append("</td>").
                append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage +
                        "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>").
                append("<td>").
                append(retainedMemSize).
                append("</td>").
                append("</tr>");

        // build page details
        PageDetail pageDetail = new PageDetail();
        // Title and content fetch the same root again by index rather than reusing rootStr.
        pageDetail.title = buildLargeObjectTreeTitle(counter);
        pageDetail.content = buildLargeObjectTree(counter);

        // add to map
        objectDetails.put(counter, pageDetail);
    }

    /**
     * Builds the API part of apiResponse.
     * @param apiResponse
     * @param objectName
     * @param retainedMemSize
     * @param counter
     * @param apiObjectTypes
     */
    private void buildAPIResponse(HeapHeroJSONResponse apiResponse, boolean isMemoryLeak, String objectName, String retainedMemSize, double percentage, String percentageText, int counter, List<ObjectType> apiObjectTypes, HttpServletRequest request) {
        // A null apiResponse means only the web output is wanted.
        if (apiResponse == null) {
            return;
        }

        // Counters 0 to 4 are kept, so at most five objects reach the API whatever the number of
        // printed rows.
        if (counter < 5) {
            String problem = isMemoryLeak ? MEM_LEAK_SUSPECT_TEXT : null;
            apiObjectTypes.add(new ObjectType(objectName, (float) percentage, retainedMemSize, problem));
        }
    }

    //use objectId to fetch Object data
    public String buildLargeObjectTreeTitle(int objectId) {
        try {
            // An id outside the list throws here; the catch logs it and returns an empty title.
            ObjTreeNode.GCRoot root = hs.sortedAggrRoots.get(objectId);
            long retainedMem = root.getRetainedMemForAllGens();
            String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator);
            String percentageText = generator.f.percentText(retainedMem);
            return "What does " + BytesFormatter.toStringInputInBytes(retainedMem) +
                    " (" + percentageText + ") of " + rootStr + " contain? ";
        }
        catch (Exception e){
            s_logger.error("Failed to buildObjectTreeTitle(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    //use objectId to fetch Object data
    public String buildLargeObjectTree(int objectId){
        // This method has no catch, so an exception from an out-of-range id reaches the caller,
        // unlike the title method.
        ObjTreeNode.GCRoot root = hs.sortedAggrRoots.get(objectId);
        return ObjectTreeHTMLBuilder.buildObjectTree(root, hs, generator);
    }

    /**
     * A palette of 21 hex colours starting with MAIN_COLOR.
     */
    public static final String[] COLORS = new String[] {
                    MAIN_COLOR,
                    "#E28E41",
                    "#07C8FA",
                    "#C24642",
                    "#86b402",
                    "#004586",
                    "#7E0021",
                    "#FFD320",
                    "#FF420E",
                    "#4661EE",
                    "#8dc21f",
                    "#ea1515",
                    "#1BCDD1",
                    "#8FAABB",
                    "#B08BEB",
                    "#3EA0DD",
                    "#578D1C",
                    "#F5A52A",
                    "#23BFAA",
                    "#FAA586",
                    "#EB8CC6"
    };

}
