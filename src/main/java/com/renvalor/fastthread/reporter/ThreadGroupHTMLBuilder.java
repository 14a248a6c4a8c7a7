/*
 * Renders the thread groups of an AnalysisResult as an HTML table, pie chart points and
 * stacked-column chart series. Each group is a SameTypeThreads with a type label, its threads and
 * optional per-state sub-groups. Per-state numbers come from count, which finds the sub-group
 * whose type equals the state's string form. Colours go by a state's position in
 * ThreadState.values(); threadGroup3DJSON and threadGroup3DLegends use the same sequence, so each
 * legend square matches its series.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The thread groups (threads named alike): table, pie chart and the 3D chart of their states. */
public class ThreadGroupHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(ThreadGroupHTMLBuilder.class);
	/**
	 * Indexed modulo its length, so with more states than colours the colours start over.
	 */
	public static final String[] COLORS = { "#337AB7", "#757575", "#00A99D", "#E28E41", "#D9534F", "#9C27B0", "#8BC34A", "#FFC107", "#795548", "#607D8B" };

	public static boolean threadGroupExist(AnalysisResult result) {
		// Null-safe. toThreadGroupContent, given a null result, would fail inside its try and
		// return an empty builder.
		return result != null && result.getThreadGroups() != null && result.getThreadGroups().size() > 0;
	}

	public static StringBuilder toThreadGroupContent(AnalysisResult result, int dumpId, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		try {
			List<SameTypeThreads> groups = result.getThreadGroups();
			if (groups == null || groups.isEmpty()) {
				return builder;
			}
			builder.append("<table id='customers'><tr><th>Thread Group</th><th>Thread Count</th>");
			// Header cells and row cells both iterate ThreadState.values(), so each state's count
			// sits under its own column.
			for (ThreadState state : ThreadState.values()) {
				builder.append("<th>").append(state).append("</th>");
			}
			builder.append("</tr>");
			for (SameTypeThreads group : groups) {
				builder.append("<tr><td>").append(Beautician.escapeHTMLEntities(group.getType())).append("</td><td>").append(group.getThreads().size()).append("</td>");
				for (ThreadState state : ThreadState.values()) {
					builder.append("<td>").append(count(group, state)).append("</td>");
				}
				builder.append("</tr>");
			}
			return builder.append("</table>");
		} catch (Exception e) {
			s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	public static String threadGroupJSON(List<SameTypeThreads> groups) {
		StringBuilder builder = new StringBuilder();
		if (groups == null || groups.isEmpty()) {
			return builder.toString();
		}
		int total = FastThreadHTMLReporter.getTotalThreadsCount(groups);
		for (SameTypeThreads group : groups) {
			String name = escapeJs(group.getType());
			// y is the group's percentage of all grouped threads. Each point ends with ", ", so
			// the result is a bare comma-separated list with no enclosing brackets.
			builder.append(" { y: ").append(FastThreadHTMLReporter.getPercentageFloat(group.getThreads().size(), total)).append(", legendText: \"").append(name)
					.append("\", label: \"").append(name).append("\"}, ");
		}
		return builder.toString();
	}

	/** One data series per state, with a point per group. */
	public static String threadGroup3DJSON(List<SameTypeThreads> groups) {
		StringBuilder builder = new StringBuilder();
		if (groups == null || groups.isEmpty()) {
			return builder.toString();
		}
		int color = 0;
		// There is one series per state, and each lists the groups in the same order, so the
		// counts for one label stack into a single column.
		for (ThreadState state : ThreadState.values()) {
			builder.append("{ type: \"stackedColumn\", name: \"").append(state).append("\", showInLegend: true, color: \"").append(COLORS[color++ % COLORS.length])
					.append("\", dataPoints: [");
			for (SameTypeThreads group : groups) {
				builder.append("{ y: ").append(count(group, state)).append(", label: \"").append(escapeJs(group.getType())).append("\"},");
			}
			builder.append("]},");
		}
		return builder.toString();
	}

	public static String threadGroup3DLegends(List<SameTypeThreads> groups) {
		StringBuilder builder = new StringBuilder();
		int color = 0;
		for (ThreadState state : ThreadState.values()) {
			builder.append("<span style='color:").append(COLORS[color++ % COLORS.length]).append("'>&#9632;</span> ").append(state).append("&nbsp; ");
		}
		return groups == null || groups.isEmpty() ? "" : builder.toString();
	}

	private static int count(SameTypeThreads group, ThreadState state) {
		// Returns the size of the first sub-group whose type equals the state's string form. With
		// sub-groups RUNNABLE(5) and WAITING(2), RUNNABLE gives 5 and BLOCKED gives 0; a missing
		// sub-group list also gives 0.
		if (group.getThreadStates() != null) {
			for (SameTypeThreads sameState : group.getThreadStates()) {
				if (state.toString().equals(sameState.getType())) {
					return sameState.getThreads().size();
				}
			}
		}
		return 0;
	}

	private static String escapeJs(String text) {
		return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
	}
}
