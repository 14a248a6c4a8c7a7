/*
 * Builds the HTML and JSON pieces of a search page from a SearchResult, and keeps no state of its
 * own. getAllThreadPanels turns the matching threads into one panel string each, ordered by dump
 * number. buildThreadPanel joins the first of those panels for display. The remaining methods
 * render SearchResult's counters per dump, per thread state and per stack size as a header line,
 * checkboxes, count lines or JSON arrays of label/y chart points.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** The search page's pieces: a panel per matching thread (matches highlighted), the count widgets and chart data. */
public class SearchHTMLReporter {
	/** Panels shown before "show more" is clicked. */
	public static final int PAGE_SIZE = 20;

	public static List<String> getAllThreadPanels(SearchResult searchResult, boolean isMulti) {
		List<String> panels = new ArrayList<>();
		// Copying into a TreeMap orders dumps by ascending number, whatever the map's own order;
		// threads within a dump keep their list order. The dump heading is added only for
		// multi-dump searches.
		for (Map.Entry<Integer, List<FThread>> dump : new TreeMap<>(searchResult.getMatchingThreads()).entrySet()) {
			for (FThread thread : dump.getValue()) {
				panels.add("<div class='panel panel-default'><div class='panel-body'>" + (isMulti ? "<b>Dump " + dump.getKey() + "</b><br/>" : "")
						+ Beautician.pretty(thread, false, thread.getMatches()) + "</div></div>");
			}
		}
		return panels;
	}

	/** The first totalRecords panels, at least a page of them. */
	public static String buildThreadPanel(List<String> panels, int totalRecords) {
		StringBuilder builder = new StringBuilder();
		// Shows min(size, max(totalRecords, PAGE_SIZE)). With 50 panels, totalRecords 5 gives 20
		// and totalRecords 30 gives 30; with 12 panels, 40 gives 12. A zero or negative
		// totalRecords still shows a full page.
		int shown = Math.min(panels.size(), Math.max(totalRecords, PAGE_SIZE));
		for (int i = 0; i < shown; i++) {
			builder.append(panels.get(i));
		}
		return builder.toString();
	}

	public static String getAllThreadHeaderPanels(SearchResult searchResult, boolean isMulti) {
		StringBuilder builder = new StringBuilder("<h4>").append(searchResult.getResultCount()).append(" matching threads");
		if (isMulti) {
			// The per-dump counts follow the total in ascending dump order, e.g. "7 matching
			// threads - Dump 1: 4 - Dump 2: 3".
			for (Map.Entry<Integer, AtomicInteger> dump : new TreeMap<>(searchResult.getDumpStats()).entrySet()) {
				builder.append(" - Dump ").append(dump.getKey()).append(": ").append(dump.getValue());
			}
		}
		return builder.append("</h4>").toString();
	}

	public static String threadStatesJSON(Map<ThreadState, AtomicInteger> stateStats) {
		return chartJSON(stateStats);
	}

	public static String dumpStatsJSON(Map<Integer, AtomicInteger> dumpStats) {
		JSONArray points = new JSONArray();
		for (Map.Entry<Integer, AtomicInteger> entry : new TreeMap<>(dumpStats).entrySet()) {
			// Points come in dump order, each labelled "Dump N" with y the count of that dump's
			// matches.
			points.put(new JSONObject().put("label", "Dump " + entry.getKey()).put("y", entry.getValue().get()));
		}
		return points.toString();
	}

	public static String stackSizeStatsJSON(Map<StackSize, AtomicInteger> stackSizeStats) {
		return chartJSON(stackSizeStats);
	}

	public static String buildThreadStatesHTML(SearchResult searchResult) {
		StringBuilder builder = new StringBuilder();
		// Checkboxes follow the map's own iteration order; each carries the state's string form as
		// its value and shows its count.
		for (Map.Entry<ThreadState, AtomicInteger> entry : searchResult.getStateStats().entrySet()) {
			builder.append("<label><input type='checkbox' name='threadState' value='").append(entry.getKey()).append("'/> ").append(entry.getKey())
					.append(" (").append(entry.getValue()).append(")</label><br/>");
		}
		return builder.toString();
	}

	public static String buildStackLengthHTML(SearchResult searchResult) {
		StringBuilder builder = new StringBuilder();
		// Lines follow StackSize's declaration order rather than the map's, and sizes with no
		// count are left out.
		for (StackSize size : StackSize.values()) {
			AtomicInteger count = searchResult.getStackSizeStats().get(size);
			if (count != null) {
				builder.append(Beautician.escapeHTMLEntities(size.toString())).append(": ").append(count).append("<br/>");
			}
		}
		return builder.toString();
	}

	private static String chartJSON(Map<? extends Enum<?>, AtomicInteger> stats) {
		JSONArray points = new JSONArray();
		for (Map.Entry<? extends Enum<?>, AtomicInteger> entry : stats.entrySet()) {
			// The label is the key's toString and y the current count; points follow the map's
			// iteration order.
			points.put(new JSONObject().put("label", entry.getKey().toString()).put("y", entry.getValue().get()));
		}
		return points.toString();
	}
}
