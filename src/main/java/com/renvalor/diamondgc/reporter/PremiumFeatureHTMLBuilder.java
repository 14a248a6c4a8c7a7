/*
 * Joins the display texts of the detected problems into one HTML string, each followed by a line
 * break; process fills the text that toContent returns.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;

import java.util.List;

/**
 * Lists the problems detected in the report, one per line.
 */
public class PremiumFeatureHTMLBuilder {
	private String content = "";

	public void process(List<GCProblemType> gcProblems, GCAnalysisResult result) {
		// A null or empty list leaves the content as the empty string.
		if (gcProblems == null || gcProblems.isEmpty()) return;
		StringBuilder builder = new StringBuilder();
		for (GCProblemType problem : gcProblems) {
			builder.append(problem.getDisplayText()).append(HTMLGCReporter.newLine());
		}
		content = builder.toString();
	}

	public String toContent() {
		return content;
	}
}
