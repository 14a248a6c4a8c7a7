/*
 * Runs the GC problem detectors over one analysis result and keeps each builder in a public field
 * for rendering. Their findings are condensed into boolean flags, an ordered list of problem types
 * and a happy-face verdict. build fixes the order: the duration unit is computed first, and
 * throughput is processed before the builders that are handed its instance. processErrors runs
 * only after every builder whose icon it reads, and the premium-feature builder comes last because
 * it consumes the problem list. A problem counts as found when its builder left a valid icon
 * string.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class HTMLBuilders {
    public final static String HTML_BUILDERS = "HTML_BUILDERS";
    public final static String HAPPY_FACE_2X = "<i class=\"fa fa-smile-o fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public final static String FROWN_FACE_2X = "<i class=\"fa fa-frown-o fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public final static String WARNING_2X = "<i class=\"fa fa-exclamation-triangle fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public final static String HAPPY_FACE = "<i class=\"fa fa-smile-o fa-3x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public final static String FROWN_FACE = "<i class=\"fa fa-frown-o fa-3x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public static final String FROWN_FACE_5X = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public static final String LIGHTBULB_5X = "<i class=\"fa fa-lightbulb-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";

    public GCDurationHTMLBuilder gcDurationHTMLBuilder;
    public ConsecutiveFullGCHTMLBuilder consecutiveFullGCHTMLBuilder;
    public ThroughputHTMLBuilder throughputHTMLBuilder;
    public ApplicationWaitingHTMLBuilder appWaitingHTMLBuilder;
    public SysMoreUserTimeHTMLBuilder sysMoreUserTimeHTMLBuilder;
    public MetadataThresholdHTMLBuilder metadataThresholdHTMLBuilder;
    public EvacuationFailureIntelligence evacuationFailureIntelligence;
    public SafePointHTMLBuilder safePointIntelligence;
    public AllocationStallHTMLBuilder allocationStallHTMLBuilder;
    public GCCauseHTMLBuilder gcCauseHTMLBuilder;
    public PremiumFeatureHTMLBuilder premirumFeatureHTMLBuilder;
    public StringDedupHTMLBuilder stringdedupHTMLBuilder;
    public TimeFilterUIOptionsBuilder timeFilterUIOptionsBuilder;

    /**
     * Filled only by processErrors, which appends without clearing, so running build twice on one
     * instance lists each found problem twice.
     */
    public List<GCProblemType> gcProblems = new ArrayList<>();

    public boolean isMemoryLeak;
    public boolean isConsecutiveFullGC;
    public boolean isLongPause;
    public boolean isThroughputSuffering;
    public boolean isAppWaitingForResources;
    public boolean isSysMoreThanUserTime;
    public boolean isMetadataGCThresholdHit;
    public boolean isEvacuationFailure;
    public boolean isSafePointFailure;
    public boolean isAllocationStall;
    /**
     * Boxed and left null until processErrors assigns the GCUtil verdict.
     */
    public Boolean isHappyFace;
    /**
     * Duration time unit picked for this result; it is set at the start of build and passed to the
     * duration builder.
     */
    public TimeUnitType tu;

    /**
     * Each call creates fresh builders, replacing those of any earlier call.
     */
    public void build(GCAnalysisResult result, GCThreshold threshold, HttpServletRequest request) {
        tu = WebJSONBuilder.durationTimeUnit(result);

        gcDurationHTMLBuilder = new GCDurationHTMLBuilder();
        gcDurationHTMLBuilder.process(result, threshold, tu, request);

        consecutiveFullGCHTMLBuilder = new ConsecutiveFullGCHTMLBuilder();
        consecutiveFullGCHTMLBuilder.process(result, request);

        throughputHTMLBuilder = new ThroughputHTMLBuilder();
        // Must come before the app-waiting, sys-time and safepoint builders, which are given this
        // instance. The first two read its severity to choose between warning and danger.
        throughputHTMLBuilder.process(result, request);

        appWaitingHTMLBuilder = new ApplicationWaitingHTMLBuilder();
        appWaitingHTMLBuilder.process(result, throughputHTMLBuilder, request);

        sysMoreUserTimeHTMLBuilder = new SysMoreUserTimeHTMLBuilder();
        sysMoreUserTimeHTMLBuilder.process(result, throughputHTMLBuilder, request);

        metadataThresholdHTMLBuilder = new MetadataThresholdHTMLBuilder();
        metadataThresholdHTMLBuilder.process(result);

        evacuationFailureIntelligence = new EvacuationFailureIntelligence();
        evacuationFailureIntelligence.process(result);

        safePointIntelligence = new SafePointHTMLBuilder();
        safePointIntelligence.process(result, throughputHTMLBuilder, request);

        allocationStallHTMLBuilder = new AllocationStallHTMLBuilder();
        allocationStallHTMLBuilder.process(result);

        stringdedupHTMLBuilder = new StringDedupHTMLBuilder();
        stringdedupHTMLBuilder.process(result);

        gcCauseHTMLBuilder = new GCCauseHTMLBuilder();

        timeFilterUIOptionsBuilder = new TimeFilterUIOptionsBuilder();
        timeFilterUIOptionsBuilder.build(result);

        // Reads the icons set by the builders above, so it cannot move earlier in build.
        processErrors(result);

        premirumFeatureHTMLBuilder = new PremiumFeatureHTMLBuilder();
        // Receives the problem list that processErrors has just filled.
        premirumFeatureHTMLBuilder.process(gcProblems, result);
    }

    /**
     * Needs a non-null result and a prior build, since it dereferences the result and every
     * builder field it checks. Problems are appended in check order, so a run that flags only app
     * waiting and sys time yields [APP_WAITING_RESOURCES, SYS_MORE_USER_TIME].
     */
    public void processErrors(GCAnalysisResult result) {
        isMemoryLeak = result.isMemoryLeak();
        if (isMemoryLeak)
            gcProblems.add(GCProblemType.MEMORY_LEAK);

        isConsecutiveFullGC = StringUtil.isValid(consecutiveFullGCHTMLBuilder.fireDrillIcon());
        if (isConsecutiveFullGC)
            gcProblems.add(GCProblemType.CONS_FULL_GC);

        // The long-pause check reads the duration builder's long-pause icon rather than a
        // fire-drill icon.
        isLongPause = StringUtil.isValid(gcDurationHTMLBuilder.toLongPauseIcon());
        if (isLongPause)
            gcProblems.add(GCProblemType.LONG_PAUSE);

        isThroughputSuffering = StringUtil.isValid(throughputHTMLBuilder.fireDrillIcon());
        if (isThroughputSuffering)
            gcProblems.add(GCProblemType.THROUGHPUT_SUFFERING);

        isAppWaitingForResources = StringUtil.isValid(appWaitingHTMLBuilder.fireDrillIcon());
        if ( isAppWaitingForResources )
            gcProblems.add(GCProblemType.APP_WAITING_RESOURCES);

        isSysMoreThanUserTime = StringUtil.isValid(sysMoreUserTimeHTMLBuilder.fireDrillIcon());
        if ( isSysMoreThanUserTime )
            gcProblems.add(GCProblemType.SYS_MORE_USER_TIME);

        isMetadataGCThresholdHit = StringUtil.isValid(metadataThresholdHTMLBuilder.fireDrillIcon());
        if ( isMetadataGCThresholdHit )
            gcProblems.add(GCProblemType.METADATA_THRESHOLD);

        isEvacuationFailure = StringUtil.isValid(evacuationFailureIntelligence.fireDrillIcon());
        if ( isEvacuationFailure )
            gcProblems.add(GCProblemType.EVACUATION_FAILURE);

        isSafePointFailure = StringUtil.isValid(safePointIntelligence.fireDrillIcon());
        if ( isSafePointFailure )
            gcProblems.add(GCProblemType.SAFE_POINT_FAILURE);

        isAllocationStall = StringUtil.isValid(allocationStallHTMLBuilder.fireDrillIcon());
        if ( isAllocationStall )
            gcProblems.add(GCProblemType.ALLOCATION_STALL);

        // The arguments are positional booleans, and their order differs from the field
        // declarations. The metadata flag comes before the app-waiting flag and the evacuation
        // flag comes before the sys-time flag, so any reordering must follow GCUtil.isHappyFace's
        // parameter list.
        isHappyFace = GCUtil.isHappyFace(result,
                throughputHTMLBuilder,
                isMemoryLeak,
                isConsecutiveFullGC,
                isLongPause,
                isThroughputSuffering,
                isMetadataGCThresholdHit,
                isAppWaitingForResources,
                isEvacuationFailure,
                isSysMoreThanUserTime,
                isSafePointFailure,
                isAllocationStall);
    }
}
