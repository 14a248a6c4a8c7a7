/*
 * Fills public fields with the HTML sections of a multi-dump analysis. buildContent must run
 * before any field is read, and each call replaces all of them. Every section that takes a printer
 * gets the same ProblemPrinter, created first, in the order of the calls below.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;

import javax.servlet.http.HttpServletRequest;

/** The multi-dump patterns' sections, built once per report; pc numbers the problems found. */
public class PatternsComparativeHTMLBuilder {
	public String threadMillFireContent;
	public String threadMillContent;
	public StringBuilder additivesContent;
	public String continuedWaitingContent;
	public String continuedTimedWaitingContent;
	public String atherosclerosisContent;
	public String threadCountContent;
	public ProblemPrinter pc;

	public void buildContent(MultiDumpAnalysisResult result, HttpServletRequest request) {
		// Each build gets a new printer; the request decides whether premium features are shown.
		pc = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
		threadMillFireContent = SameStateThreadsHTMLBuilder.toThreadMillFireContent(result.getLoopingThreads(), pc, request);
		threadMillContent = SameStateThreadsHTMLBuilder.toThreadMillContent(result.getLoopingThreads(), pc, request);
		// Additives come from an instance method of the comparative reporter, unlike the static
		// builder calls around it.
		additivesContent = new FastThreadComparativeHTMLReporter().toAdditivesContent(result.getNewlyBlockedThreads(), pc, request);
		continuedWaitingContent = SameStateThreadsHTMLBuilder.toContinuedWaitingContent(result.getWaitingThreads(), pc, request);
		continuedTimedWaitingContent = SameStateThreadsHTMLBuilder.toContinuedTimedWaitingContent(result.getTimedWaitingThreads(), pc, request);
		atherosclerosisContent = SameStateThreadsHTMLBuilder.toAtherosclerosisContent(result, pc, request);
		// The thread count section is built without the printer.
		threadCountContent = ThreadCountHTMLBuilder.toThreadCountContentModel2(result, request);
	}
}
