/*
 * Renders reference-chain histograms for seven problem kinds: duplicate strings, objects and
 * primitive arrays; inefficient collections, object arrays and primitive arrays; and boxed
 * numbers. Each kind has a pair of methods. The is-check computes bad-object clusters, turns them
 * into reference chains and caches them in summariesMap under the ProblemType. The matching build
 * method renders the cached chains as a table, so the check must run first on the same instance.
 * Static helpers map bad-container labels to the display phrases used on type-reference pages and
 * in histogram summaries.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.stats.ProblemKind.BadContainer;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class OnewayReferenceChainHTMLBuilder extends BaseHTMLBuilder {

    /**
     * Only the two-argument constructor passes hs and generator to the superclass, and both are
     * needed by isReferencesHistogram.
     */
    public OnewayReferenceChainHTMLBuilder(){
    }

    public OnewayReferenceChainHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * Keyed by ProblemType; a successful check overwrites the entry, while a failed check leaves
     * any earlier entry in place.
     */
    public Map<ProblemType,List<ReferenceChain>> summariesMap= new HashMap<>();

    public boolean isDuplicateStringsReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.DUP_STRINGS,ProblemType.DUPLICATE_STRINGS);
    }

    public String buildDuplicateStringsReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.DUP_STRINGS,ProblemType.DUPLICATE_STRINGS,tableId, request);
    }

    public boolean isDuplicateObjectsReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS,ProblemType.DUPLICATE_OBJECTS);
    }

    public String buildDuplicateObjectsReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS,ProblemType.DUPLICATE_OBJECTS,tableId, request);
    }

    public boolean isDuplicatePrimitiveArraysReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS,ProblemType.DUPLICATE_PRIMITIVE_ARRAYS);
    }

    public String buildDuplicatePrimitiveArraysReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS,ProblemType.DUPLICATE_PRIMITIVE_ARRAYS,tableId, request);
    }

    public boolean isInefficientCollectionReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.BAD_COLLECTIONS,ProblemType.INEFFICIENT_COLLECTIONS);
    }

    public String buildInefficientCollectionReferencesHistogram(int tableId, HttpServletRequest request) {
       return buildReferencesHistogram(ProblemKind.BAD_COLLECTIONS,ProblemType.INEFFICIENT_COLLECTIONS,tableId, request);
    }

    public boolean isInefficientObjectArraysReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS,ProblemType.INEFFICIENT_OBJ_ARRAYS);
    }

    public String buildInefficientObjectArraysReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS,ProblemType.INEFFICIENT_OBJ_ARRAYS,tableId, request);
    }

    public boolean isInefficientPrimitiveArraysReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS,ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS);
    }

    public String buildInefficientPrimitiveArraysReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS,ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS,tableId, request);
    }

    public boolean isBoxedReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.BOXED_NUMBERS,ProblemType.BOXED_NUMBERS);
    }

    public String buildBoxedReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.BOXED_NUMBERS,ProblemType.BOXED_NUMBERS,tableId, request);
    }

    /**
     * Checks whether reference chains exist for the given problem kind and caches them.
     * @param pk
     * @param pt
     * @return
     */
    public boolean isReferencesHistogram(ProblemKind pk,ProblemType pt){
        try{
            List<FinalObjCluster>[] clusters = hs.getBadObjectClusters(pk, generator.memNums, generator.f);

            // A null or empty cluster array means nothing was found, so nothing is cached.
            if(clusters == null || clusters.length <= 0)
                return Boolean.FALSE;

            List<ReferenceChain> referenceChains = InefficientTypeHelper.buildReferenceChains(generator, hs, clusters,pt);
            if(referenceChains == null || referenceChains.size() == 0)
                return Boolean.FALSE;

            // This cache is the only way buildReferencesHistogram obtains the chains.
            summariesMap.put(pt,referenceChains);

            return Boolean.TRUE;
        }
        catch(Exception e){
            s_logger.error("Failed to isReferencesHistogram(): " + ExceptionUtil.getDetails(e));
        }
        // Reached after an exception, so a failed computation reads as no histogram.
        return Boolean.FALSE;
    }

    public String buildReferencesHistogram(ProblemKind pk, ProblemType pt, int tableId, HttpServletRequest request) {
        try{

            // In trial mode, the purchase notice is returned before the cache is read.
            if(AppOffering.isTrial())
                return "<p>To see this section, please purchase <a href=\"http://vendor.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></p>";

            // This is null when isReferencesHistogram has not succeeded for pt on this instance.
            List<ReferenceChain> referenceChains =summariesMap.get(pt);
            return new StringBuilder().
                    append(String.format("<div id=\"readMoreReadLess%d\"><div class=\"table-responsive\"><table class=\"table table-bordered\"><tr><th>Object Tree</th><th>Percentage</th><th>size</th></tr>",tableId)).
                    append(InefficientTypeHelper.buildReferenceHistogram(referenceChains,pt, request)).
                    append("</table></div>").
                    append("</div>").
                    toString();
        }
        catch(Exception e){
            s_logger.error("Failed to buildInefficientCollectionReferencesHistogram(): " + ExceptionUtil.getDetails(e));
        }
        // Reached only after an exception, since a successful build returns earlier; the caller
        // then gets "n/a".
        s_logger.error("Reference Histogram completed: " + pk);
        return "n/a";
    }

    public static BadContainer getBadContainer(String badContainerString) {
        // The short labels are checked first; otherwise a lower-cased enum name matches, e.g.
        // "small" gives SMALL. The string must be non-null because equals is called on it, and an
        // unmatched label gives null.
        if(badContainerString.equals("1-elem"))
            return BadContainer.SINGLE_ELEM;
        else if(badContainerString.equals("0-length"))
            return BadContainer.LEN_ZERO;
        else if(badContainerString.equals("1-length"))
            return BadContainer.LEN_ONE;
        else if(badContainerString.equals("trail-0s"))
            return BadContainer.TRAIL_ZEROES;
        else if(badContainerString.equals("sparse"))
            return BadContainer.SPARSE;

        for(BadContainer badContainer : BadContainer.values()){
            if(badContainer.name().toLowerCase().equals(badContainerString))
                return badContainer;
        }
        return null;
    }

    public static String toDetailedSummaryString(String badContainerString){
        // An unknown label yields null, which toTypeReferencePageString turns into an empty
        // string.
        BadContainer badContainer = getBadContainer(badContainerString);
        return toTypeReferencePageString(badContainer);
    }

    public static String toTypeReferencePageString(BadContainer badContainer){
        if(badContainer == null)
            return "";

        // Any constant not listed falls through to its lower-cased name after the switch.
        switch (badContainer){
            case SMALL:
                return "2 - 4 elements only";
            case EMPTY:
                return "no elements";
            case LEN_ZERO:
                return "declared with 0 length";
            case LEN_ONE:
                return "declared with 1 length";
            case TRAIL_ZEROES:
                return "lot of 0s";
            case SPARSE:
                return "half empty elements";
            case SINGLE_ELEM:
                return "1 element only";
        }
        return badContainer.name().toLowerCase();
    }

    public static String toHistogramSummaryString(BadContainer badContainer){
        if(badContainer == null)
            return "";

        // These are the same phrases as the type-reference page, with "contains" added except for
        // the two declared-length cases.
        switch (badContainer){
            case SMALL:
                return "contains 2 - 4 elements only";
            case EMPTY:
                return "contains no elements";
            case LEN_ZERO:
                return "declared with 0 length";
            case LEN_ONE:
                return "declared with 1 length";
            case TRAIL_ZEROES:
                return "contains lot of 0s";
            case SPARSE:
                return "contains half empty elements";
            case SINGLE_ELEM:
                return "contains 1 element only";
        }
        return badContainer.name().toLowerCase();
    }

}
