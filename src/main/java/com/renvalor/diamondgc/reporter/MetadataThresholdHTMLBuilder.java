/*
 * Turns the count of GCs triggered by the metaspace threshold into a warning icon and an HTML
 * message. process must run before fireDrillIcon and toContent; until then, or when the log has no
 * such cause, they return an empty icon and "None.".
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseType;

/**
 * Flags logs in which GCs were triggered because the metaspace hit its threshold.
 */
public class MetadataThresholdHTMLBuilder {
	private String fireDrillIcon = "";
	private String content = "None.";

	public void process(GCAnalysisResult result) {
		if (result == null || result.getGcLog() == null || result.getGcLog().getFailuresCount() == null) return;
		if (!result.getGcLog().getFailuresCount().containsKey(GCCauseType.METADATA_GC_THRESHOLD)) return;
		// The cause is present per the containsKey check above, so get returns an entry here.
		long count = result.getGcLog().getFailuresCount().get(GCCauseType.METADATA_GC_THRESHOLD).getCount();
		fireDrillIcon = HTMLGCReporter.warning();
		content = "<b>" + count + "</b> GC event(s) were triggered by '" + GCCauseType.METADATA_GC_THRESHOLD.getDisplayText() + "'. "
				+ GCCauseType.METADATA_GC_THRESHOLD.getDescription() + HTMLGCReporter.newLine() + GCCauseType.METADATA_GC_THRESHOLD.getSolution();
	}

	public String fireDrillIcon() {
		return fireDrillIcon;
	}

	public String toContent() {
		return content;
	}
}
