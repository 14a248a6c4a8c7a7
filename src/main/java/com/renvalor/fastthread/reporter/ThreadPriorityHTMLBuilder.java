/*
 * Renders an AnalysisResult's thread priorities, one SameTypeThreads per priority, as an HTML
 * table of thread counts and each priority's share. priorityExist decides whether the table is
 * shown, and toPriorityContent builds it.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The table of thread counts per priority. */
public class ThreadPriorityHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(ThreadPriorityHTMLBuilder.class);

	/** Worth showing only when threads run at more than one priority. */
	public static boolean priorityExist(AnalysisResult result) {
		return result != null && result.getThreadPriorities() != null && result.getThreadPriorities().size() > 1;
	}

	public static StringBuilder toPriorityContent(AnalysisResult result) {
		StringBuilder builder = new StringBuilder();
		try {
			List<SameTypeThreads> priorities = result.getThreadPriorities();
			// With no priorities the result is an empty builder, not an empty table.
			if (priorities == null || priorities.isEmpty()) {
				return builder;
			}
			// The total over all priority groups is the denominator for every row's percentage.
			int total = FastThreadHTMLReporter.getTotalThreadsCount(priorities);
			builder.append("<table id='customers'><tr><th>Priority</th><th>Thread Count</th><th>Percentage</th></tr>");
			for (SameTypeThreads priority : priorities) {
				builder.append("<tr><td>").append(Beautician.escapeHTMLEntities(priority.getType())).append("</td><td>").append(priority.getThreads().size())
						.append("</td><td>").append(FastThreadHTMLReporter.getPercentageFloat(priority.getThreads().size(), total)).append("%</td></tr>");
			}
			return builder.append("</table>");
		} catch (Exception e) {
			// Any failure is logged and an empty builder is returned, dropping a partly built
			// table.
			s_logger.error("Failed to build toPriorityContent(): " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
}
