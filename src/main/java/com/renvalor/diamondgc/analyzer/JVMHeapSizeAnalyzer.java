package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.solution.RecommendationBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * It analyzes whether given JVM Heap is oversized by looking at the duration, peak generation usage and configured generation size
 * 
 * Step
 *  1. GC Log should be of at least 6 hrs to make recommendation
 *  2. If log is not g1 then checks young and old generation size
 *  3. If log is g1 then checks whether young or old generation size is configured
 *  4. In all cases checks perm, metaspace and overall heap size
 *  5. If percentage of peak generation usage is less than cut-off then produce recommendation
 *  6. By default cut-off value is 60
 */

public class JVMHeapSizeAnalyzer extends BaseDiamondGCAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(JVMHeapSizeAnalyzer.class);
	private JVMHeapStats heapStats;
	private List<GCCauseDisplayData> gcCauseStats;
	
	public static final int PEAK_LIMIT_PERCENTAGE = 60;
	public static final String YOUNG_GENERATION = "Young Generation";
	public static final String OLD_GENERATION = "Old Generation";
	public static final String PERM_GENERATION = "Perm Generation";
	public static final String METASPACE = "Metaspace";
	public static final String OVERALL_HEAP = "Overall Heap";
	
	/**
	 * Whether the given peak generation size is less than provided cut-off limit
	 * 
	 * @param genSize - Configured generation size
	 * @param peakSize - Maximum generation size in use
	 * 
	 * @return whether given peak generation size less than cut-off
	 */
	public boolean canLower(Long genSize, Long peakSize) {
		// A missing configured size never yields a recommendation. The peak size is not checked
		// here and goes straight to percentage.
		if(genSize == null){
			return Boolean.FALSE;
		}
		
		float peakPercentage = StringUtil.percentage(peakSize, genSize);
		
		// -1 is the sentinel that percentage could not be computed.
		if(peakPercentage == -1){ //percentage could not be computed
			return Boolean.FALSE;
		}
		
		// The test is strictly below the cut-off: a peak percentage of 59.9 allows lowering, while
		// exactly 60 does not.
		return peakPercentage < PEAK_LIMIT_PERCENTAGE;
	}

	@Override
	public Object doAnalyze(GCLog gcLog) {
		
		String duration = GCUtil.toJVMDuration(gcLog);
		// Only a duration text ending in " hrs" is analyzed; any other form returns null, not an
		// empty list.
		if(!duration.endsWith(" hrs")){
			return null; 
		}
		
		int endIndex = duration.indexOf(" ");
		
		// The text before the first space must be a whole number, so "7 hrs" gives 7; anything
		// else makes Integer.valueOf throw NumberFormatException.
		int durationInHours = Integer.valueOf(duration.substring(0, endIndex));
		
		if(durationInHours < 6){ //JVM duration less than 6hrs.
			return null;
		}
		// heapStats must be set through setHeapStats before this runs, or the first canLower call
		// throws NullPointerException.
		List<Recommendation> recommendations = new ArrayList<Recommendation>();
		float peakPercentage;
		//checks oversized young, old gen only if log is not g1
		if(!gcLog.isG1GCLog()){
			if(canLower(heapStats.getYoungGenSize(),heapStats.getPeakYoungGenSize())){
				// The percentage is recomputed only to put it into the recommendation text.
				peakPercentage = StringUtil.percentage(heapStats.getPeakYoungGenSize(), heapStats.getYoungGenSize());
				recommendations.add(RecommendationBuilder.buildHeapRecommendation(YOUNG_GENERATION, peakPercentage));
				s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
			}
			
			if(canLower(heapStats.getOldGenSize(), heapStats.getPeakOldGenSize())){
				peakPercentage = StringUtil.percentage(heapStats.getPeakOldGenSize(), heapStats.getOldGenSize());
				recommendations.add(RecommendationBuilder.buildHeapRecommendation(OLD_GENERATION, peakPercentage));
				s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
			}
		}
		
		if(gcLog.isG1GCLog()){
			CommandLineFlags cmdLineFlags = gcLog.getCommandLineFlags();
			if(cmdLineFlags != null && (cmdLineFlags.getConfiguredYoungGenSize() != null || cmdLineFlags.getConfiguredOldGenSize() != null)){
				// Added whenever a young or old size is configured for G1, whatever the usage.
				recommendations.add(RecommendationBuilder.G1_GEN_CONFIGURED); 
				s_logger.info(BusinessOppurtunity.G1_GENERATIONAL_SPACE_CONFIGURED.logMessage());
			}
		}
		
		if(canLower(heapStats.getPermGenSize(), heapStats.getPeakPermGenSize())){
			peakPercentage = StringUtil.percentage(heapStats.getPeakPermGenSize(), heapStats.getPermGenSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(PERM_GENERATION, peakPercentage));
			s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}
		
		if(canLower(heapStats.getMetaSpaceSize(), heapStats.getPeakMetaSpaceSize())){
			// If any GC cause is METADATA_GC_THRESHOLD, no Metaspace recommendation is made.
			if(isMetaDataGCThreshold()){
				//Don't make recommendation for this case
			}else{
				peakPercentage = StringUtil.percentage(heapStats.getPeakMetaSpaceSize(), heapStats.getMetaSpaceSize());
				recommendations.add(RecommendationBuilder.buildHeapRecommendation(METASPACE, peakPercentage));
				s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
			}
		}
		
		if(canLower(heapStats.getOverallSize(), heapStats.getPeakOverallSize())){
			peakPercentage = StringUtil.percentage(heapStats.getPeakOverallSize(), heapStats.getOverallSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(OVERALL_HEAP, peakPercentage));
			s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}
		
		// The list may be empty when nothing can be lowered.
		return recommendations;
	}

	private boolean isMetaDataGCThreshold() {
		// A null or empty cause list counts as no threshold, so Metaspace is still checked.
		if(gcCauseStats == null || gcCauseStats.size() == 0){
			return Boolean.FALSE;
		}
		
		for(GCCauseDisplayData gcCauseDisplayData : gcCauseStats){
			if(gcCauseDisplayData.getoGCCauseType() == GCCauseType.METADATA_GC_THRESHOLD){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setGCCauseStats(List<GCCauseDisplayData> gcCauseStats) {
		this.gcCauseStats = gcCauseStats;
	}
}
