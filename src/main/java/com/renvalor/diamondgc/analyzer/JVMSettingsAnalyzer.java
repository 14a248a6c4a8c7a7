/*
 * Builds a list of JVM tuning recommendations from a parsed GC log and from heap and GC-cause
 * statistics set through setters. Flag and collector checks run on every call. Size checks run
 * only when the JVM duration is given in hours and is at least 6; each one uses canLower to
 * compare a peak with its configured size. setHeapStats must be called before doAnalyze, because
 * the size checks read heapStats without a null check.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.solution.RecommendationBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the following
 * 
 * 1) String deduplication 
 * 2) CMS is deprecated 
 * 3) GC log file rotation 
 * 4) Generation sizes that can be lowered 
 * 5) Generation sizes configured for G1
 */

public class JVMSettingsAnalyzer extends BaseDiamondGCAnalyzer {
	private static final Logger s_logger = LogManager
			.getLogger(JVMSettingsAnalyzer.class);

	/**
	 * Supplies the configured and peak sizes for every size check; if it is null, doAnalyze throws
	 * NullPointerException once it reaches those checks.
	 */
	private JVMHeapStats heapStats;
	/**
	 * Optional; null or empty means no GC cause matched, so the metaspace check is not suppressed.
	 */
	private List<GCCauseDisplayData> gcCauseStats;

	public static final int PEAK_LIMIT_PERCENTAGE = 60;

	public static final String YOUNG_GENERATION = "Young Generation";
	public static final String OLD_GENERATION = "Old Generation";
	public static final String PERM_GENERATION = "Perm Generation";
	public static final String METASPACE = "Metaspace";
	public static final String OVERALL_HEAP = "Heap";
	
	public static final String USE_STRING_DEDUPLICATION = "UseStringDeduplication";
	public static final String USE_GCLOG_FILE_ROTATION = "UseGCLogFileRotation";
	public static final String USE_CMS = "UseConcMarkSweepGC"; 

	/**
	 * Returns true only when DataFormatter.percentage(peak, size) is below 60; for example, a
	 * result of 45 gives true and 60 gives false. A null size, or a result of -1 taken as not
	 * computable, gives false.
	 */
	public boolean canLower(Long genSize, Long peakSize) {
		if (genSize == null) {
			return Boolean.FALSE;
		}

		float peakPercentage = DataFormatter.percentage(peakSize, genSize);
		if (peakPercentage == -1) {
			return Boolean.FALSE;
		}

		return peakPercentage < PEAK_LIMIT_PERCENTAGE;
	}

	/**
	 * Builds the JVM settings recommendations for the given GC log
	 */
	@Override
	public Object doAnalyze(GCLog gcLog) {
		List<Recommendation> recommendations = new ArrayList<Recommendation>();
		// String deduplication is suggested only for G1 logs whose command line lacks the flag.
		if (gcLog.isG1GCLog()
				&& !CommandLineFlags.contains(gcLog.getCommandLineFlags(),
						USE_STRING_DEDUPLICATION)) {
			recommendations.add(RecommendationBuilder.STRING_DEDUPLICATION);
			s_logger.info(BusinessOppurtunity.STRING_DEDUPLICATION
					.logMessage());
		}

		// CMS is reported when it is enabled by flag or detected from the log itself.
		if (CommandLineFlags.contains(gcLog.getCommandLineFlags(),
				USE_CMS) || gcLog.isCMSGCLog()) {
			recommendations.add(RecommendationBuilder.CMS_DEPRECATED);
			s_logger.info(BusinessOppurtunity.CMS_DEPRECATED.logMessage());
		}

		if (CommandLineFlags.contains(gcLog.getCommandLineFlags(),
				USE_GCLOG_FILE_ROTATION)) {
			recommendations.add(RecommendationBuilder.USE_GCLOG_FILE_ROTATION);
			s_logger.info(BusinessOppurtunity.USE_GCLOG_FILE_ROTATION
					.logMessage());
		}


		// if duration is less than 6 hrs, ignore generation sizes
		String duration = GCUtil.toJVMDuration(gcLog);
		// Any duration text not ending in " hrs" skips every size check and returns only the
		// flag-based list.
		if (!duration.endsWith(" hrs")) {
			return recommendations;
		}

		// The token before the first space is parsed as the hour count, so "7 hrs" gives 7 and
		// continues while "5 hrs" returns early; a non-integer token makes Integer.valueOf throw
		// NumberFormatException.
		int endIndex = duration.indexOf(" ");
		int durationInHours = Integer.valueOf(duration.substring(0, endIndex));
		if (durationInHours < 6) {
			return recommendations;
		}

		// Young and old sizes are judged only for non-G1 logs; G1 logs get the configured-size
		// check below instead.
		if (!gcLog.isG1GCLog()) {
			if (canLower(heapStats.getYoungGenSize(),
					heapStats.getPeakYoungGenSize())) {
				// Computed again because canLower returns only a boolean; the percentage is passed
				// to the recommendation builder.
				float youngPeakPercentage = DataFormatter.percentage(
						heapStats.getPeakYoungGenSize(),
						heapStats.getYoungGenSize());
				recommendations
						.add(RecommendationBuilder
								.buildHeapRecommendation(YOUNG_GENERATION,
										youngPeakPercentage));
				s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE
						.logMessage());
			}

			if (canLower(heapStats.getOldGenSize(), heapStats.getPeakOldGenSize())) {
				float oldGenPeakPercentage = DataFormatter.percentage(
						heapStats.getPeakOldGenSize(),
						heapStats.getOldGenSize());
				recommendations.add(RecommendationBuilder
						.buildHeapRecommendation(OLD_GENERATION,
								oldGenPeakPercentage));
				s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
			}
		}

		// if G1, warn when generation sizes are configured
		if (gcLog.isG1GCLog()) {
			CommandLineFlags cmdLineFlags = gcLog.getCommandLineFlags();
			// Null flags skip this check; either an explicit young size or an explicit old size is
			// enough to add the G1 warning.
			if (cmdLineFlags != null
					&& (cmdLineFlags.getConfiguredYoungGenSize() != null || cmdLineFlags
							.getConfiguredOldGenSize() != null)) {
				recommendations.add(RecommendationBuilder.G1_GEN_CONFIGURED);
				s_logger.info(BusinessOppurtunity.G1_GENERATIONAL_SPACE_CONFIGURED.logMessage());
			}
		}

		// The perm, metaspace and overall heap checks apply to every collector; a null size in
		// heapStats makes canLower return false, so that area adds nothing.
		if (canLower(heapStats.getPermGenSize(), heapStats.getPeakPermGenSize())) {
			float permGenPeakPercentage = DataFormatter.percentage(
					heapStats.getPeakPermGenSize(),
					heapStats.getPermGenSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(
					PERM_GENERATION, permGenPeakPercentage));
			s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}

		// Metaspace is not advised lower when any recorded GC was caused by reaching the metadata
		// GC threshold.
		if (canLower(heapStats.getMetaSpaceSize(),
				heapStats.getPeakMetaSpaceSize()) && !isMetaDataGCThreshold()) {
			float metaSpacePercentage = DataFormatter.percentage(
					heapStats.getPeakMetaSpaceSize(),
					heapStats.getMetaSpaceSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(
					METASPACE, metaSpacePercentage));
			s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}

		if (canLower(heapStats.getOverallSize(),
				heapStats.getPeakOverallSize())) {
			float overallPeakPercentage = DataFormatter.percentage(
					heapStats.getPeakOverallSize(),
					heapStats.getOverallSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(
					OVERALL_HEAP, overallPeakPercentage));
			s_logger.error(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}

		return recommendations;
	}

	/**
	 * Returns true at the first METADATA_GC_THRESHOLD entry; a null or empty list returns false.
	 */
	private boolean isMetaDataGCThreshold() {
		if (gcCauseStats == null || gcCauseStats.size() == 0) {
			return Boolean.FALSE;
		}

		for (GCCauseDisplayData gcCauseDisplayData : gcCauseStats) {
			if (gcCauseDisplayData.getoGCCauseType() == GCCauseType.METADATA_GC_THRESHOLD) {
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
