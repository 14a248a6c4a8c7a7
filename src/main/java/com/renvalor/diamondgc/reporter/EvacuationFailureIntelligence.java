/*
 * Builds the report's evacuation-failure note from the failure counts that the parsed log keeps
 * per GCCauseType.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseType;

/**
 * Flags G1 logs that report evacuation failures (to-space exhausted).
 */
public class EvacuationFailureIntelligence {
	private String fireDrillIcon = "";
	private String content = "None.";

	public void process(GCAnalysisResult result) {
		// Without counts or an EVACUATION_FAILURE entry the initial icon and "None." remain;
		// otherwise the count is joined with that cause's description and solution, separated by
		// HTMLGCReporter.newLine().
		if (result == null || result.getGcLog() == null || result.getGcLog().getFailuresCount() == null) return;
		if (!result.getGcLog().getFailuresCount().containsKey(GCCauseType.EVACUATION_FAILURE)) return;
		long count = result.getGcLog().getFailuresCount().get(GCCauseType.EVACUATION_FAILURE).getCount();
		fireDrillIcon = HTMLGCReporter.danger();
		content = "<b>" + count + "</b> evacuation failure(s) were reported. " + GCCauseType.EVACUATION_FAILURE.getDescription()
				+ "." + HTMLGCReporter.newLine() + GCCauseType.EVACUATION_FAILURE.getSolution();
	}

	public String fireDrillIcon() {
		return fireDrillIcon;
	}

	public String toContent() {
		return content;
	}
}
