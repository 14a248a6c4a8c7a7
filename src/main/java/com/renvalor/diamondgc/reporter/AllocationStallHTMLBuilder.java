/*
 * Builds the report's allocation-stall note from the stalls recorded on the parsed log: their
 * count plus advice on heap size and GC threads.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;

/**
 * Flags ZGC logs with allocation stalls, i.e. application threads that waited for memory.
 */
public class AllocationStallHTMLBuilder {
	private String fireDrillIcon = "";
	private String content = "None.";

	/**
	 * With no log or no stalls the initial icon and "None." stay, so call this before
	 * fireDrillIcon and toContent.
	 */
	public void process(GCAnalysisResult result) {
		if (result == null || result.getGcLog() == null || result.getGcLog().getAllocationStalls() == null
				|| result.getGcLog().getAllocationStalls().isEmpty()) return;
		fireDrillIcon = HTMLGCReporter.danger();
		content = "<b>" + result.getGcLog().getAllocationStalls().size() + "</b> allocation stall(s) were reported: application threads "
				+ "were paused until the collector freed memory. Consider increasing the heap size (-Xmx) or the number of concurrent GC threads.";
	}

	public String fireDrillIcon() {
		return fireDrillIcon;
	}

	public String toContent() {
		return content;
	}
}
