/*
 * Runs every GC analysis check over one analysis result, keeps each check's builder in a public
 * field for the report to read, and then derives one flag per problem. build must be called first:
 * it creates and runs the builders in order, and the throughput builder is processed before the
 * application-waiting, sys-versus-user and safe point builders because those read its severity.
 * processErrors then turns each builder's fire drill icon into a boolean and a GCProblemType
 * entry. The premium feature builder receives that filled list, so it has to run last.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class HTMLBuilders
{
	public static final String HTML_BUILDERS="HTML_BUILDERS";
	
	/**
	 * Font Awesome icon markup with Bootstrap tooltip attributes; the class suffix sets the icon
	 * size: 2x here, 3x for the unsuffixed faces and 5x for the 5X ones.
	 */
	public static final String HAPPY_FACE_2X = "<i class=\"fa fa-smile-o fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	public static final String FROWN_FACE_2X = "<i class=\"fa fa-frown-o fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	public static final String WARNING_2X = "<i class=\"fa fa-exclamation-triangle fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	
    public static final String HAPPY_FACE = "<i class=\"fa fa-smile-o fa-3x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public static final String FROWN_FACE = "<i class=\"fa fa-frown-o fa-3x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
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
	/**
	 * Filled only by processErrors and never cleared, so a second build on the same instance
	 * appends a second set of entries to the first.
	 */
	public List<GCProblemType> gcProblems = new ArrayList<GCProblemType>();
	/**
	 * Each of these flags is true when the matching builder produced a valid fire drill icon,
	 * except isMemoryLeak, which is read straight from the result.
	 */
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
	 * Boxed and null until processErrors assigns the verdict from GCUtil.
	 */
	public Boolean isHappyFace;
	public TimeUnitType tu;
    public void build(GCAnalysisResult result, GCThreshold gcThreshold)
    {
    	// Duration time unit derived from the result; of the builders below, only the pause
    	// duration builder receives it.
    	tu = WebJSONBuilder.durationTimeUnit(result);
    	
    	gcDurationHTMLBuilder = new GCDurationHTMLBuilder();
    	gcDurationHTMLBuilder.process(result, gcThreshold, tu);
    	
    	consecutiveFullGCHTMLBuilder =new ConsecutiveFullGCHTMLBuilder();
    	consecutiveFullGCHTMLBuilder.process(result);
    	
    	throughputHTMLBuilder =new ThroughputHTMLBuilder();
    	throughputHTMLBuilder.process(result);
    	
    	appWaitingHTMLBuilder =new ApplicationWaitingHTMLBuilder();
    	// this must run after throughputHTMLBuilder
    	appWaitingHTMLBuilder.process(result, throughputHTMLBuilder);
    	
    	sysMoreUserTimeHTMLBuilder = new SysMoreUserTimeHTMLBuilder();
    	// This must run after throughputHTMLBuilder
    	sysMoreUserTimeHTMLBuilder.process(result, throughputHTMLBuilder);
    	
    	metadataThresholdHTMLBuilder = new MetadataThresholdHTMLBuilder();
    	metadataThresholdHTMLBuilder.process(result);
    	
    	evacuationFailureIntelligence = new EvacuationFailureIntelligence();
    	evacuationFailureIntelligence.process(result);
    	
    	safePointIntelligence = new SafePointHTMLBuilder();
    	// This must run after throughputHTMLBuilder
    	safePointIntelligence.process(result, throughputHTMLBuilder);
    	
    	allocationStallHTMLBuilder = new AllocationStallHTMLBuilder();
    	allocationStallHTMLBuilder.process(result);
    	
    	gcCauseHTMLBuilder = new GCCauseHTMLBuilder();
    	// Must follow all the process calls above, since it reads the icons they set, and must
    	// precede the premium feature builder, which consumes gcProblems.
    	processErrors(result);
    	
    	premirumFeatureHTMLBuilder = new PremiumFeatureHTMLBuilder();
    	premirumFeatureHTMLBuilder.process(gcProblems, result);
		
    }
    
    /**
     * Problems are appended in a fixed order: memory leak, consecutive full GC, long pause,
     * throughput, app waiting, sys time, metadata threshold, evacuation failure, safe point,
     * allocation stall. The safe point and throughput builders keep their empty default icon when
     * they return early or fail, so they add nothing in that case.
     */
    public void processErrors(GCAnalysisResult result)
    {
		isMemoryLeak = result.isMemoryLeak();
		if (isMemoryLeak)
		{
			gcProblems.add(GCProblemType.MEMORY_LEAK);
		}
		isConsecutiveFullGC = StringUtil.isValid(consecutiveFullGCHTMLBuilder.fireDrillIcon());
		if (isConsecutiveFullGC)
		{
			gcProblems.add(GCProblemType.CONS_FULL_GC);
		}
		
		// The pause builder exposes its icon through toLongPauseIcon rather than fireDrillIcon.
		isLongPause = StringUtil.isValid(gcDurationHTMLBuilder.toLongPauseIcon());
		if (isLongPause)
		{
			gcProblems.add(GCProblemType.LONG_PAUSE);
		}
    	
		isThroughputSuffering = StringUtil.isValid(throughputHTMLBuilder.fireDrillIcon());
		if (isThroughputSuffering)
		{
			gcProblems.add(GCProblemType.THROUGHPUT_SUFFERING);
		}
		
		isAppWaitingForResources = StringUtil.isValid(appWaitingHTMLBuilder.fireDrillIcon());
		if (isAppWaitingForResources)
		{
			gcProblems.add(GCProblemType.APP_WAITING_RESOURCES);
		}
		isSysMoreThanUserTime = StringUtil.isValid(sysMoreUserTimeHTMLBuilder.fireDrillIcon());
		if (isSysMoreThanUserTime)
		{
			gcProblems.add(GCProblemType.SYS_MORE_USER_TIME);
		}
		isMetadataGCThresholdHit = StringUtil.isValid(metadataThresholdHTMLBuilder.fireDrillIcon());
		if (isMetadataGCThresholdHit)
		{
			gcProblems.add(GCProblemType.METADATA_THRESHOLD);
		}
		isEvacuationFailure = StringUtil.isValid(evacuationFailureIntelligence.fireDrillIcon());
		if (isEvacuationFailure)
		{
			gcProblems.add(GCProblemType.EVACUATION_FAILURE);
		}
		isSafePointFailure = StringUtil.isValid(safePointIntelligence.fireDrillIcon());
		if (isSafePointFailure)
		{
			gcProblems.add(GCProblemType.SAFE_POINT_FAILURE);
		}
		isAllocationStall = StringUtil.isValid(allocationStallHTMLBuilder.fireDrillIcon());
		if (isAllocationStall)
		{
			gcProblems.add(GCProblemType.ALLOCATION_STALL);
		}
		
		// The happy face verdict receives every flag plus the throughput builder itself. The call
		// passes isMetadataGCThresholdHit before isAppWaitingForResources, so the argument order
		// differs from the order of the checks above.
		isHappyFace = GCUtil.isHappyFace(result, throughputHTMLBuilder, isMemoryLeak, isConsecutiveFullGC, isLongPause,
															isThroughputSuffering, isMetadataGCThresholdHit, isAppWaitingForResources, 
															isEvacuationFailure, isSysMoreThanUserTime, isSafePointFailure, isAllocationStall);
    }
}
