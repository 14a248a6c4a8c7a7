/*
 * Renders the process (top) table and the task-type chart data of a report as HTML and script
 * text. buildTOPTableRows sorts the table and then writes one row per process. It uses
 * buildToolTipContent for long text, escapeHtml for raw values, and buildAlerts to put root-cause
 * alerts inside the CPU cell; the disk table builder reuses buildAlerts. When input is missing or
 * rendering fails, each builder returns a fixed fallback (a no-data row or an empty string)
 * instead of throwing.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process page html builder
 */
public class ProcessHTMLBuilder {

	private final static Logger s_logger = LogManager.getLogger(ProcessHTMLBuilder.class);

	/**
	 * Returned in place of all rows when the table is missing, empty or fails to render;
	 * StorageHTMLBuilder returns it too.
	 */
	public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"3\">No Data Found</td></tr>";
	
	public static final String NO_DATA = "";

	/**
	 * Opens two nested divs; each use in the table rows is closed by two DIV_END appends, the
	 * first after the bar span and the second after the percentage text.
	 */
	public static final String UTIL_PROGRESS = "<div class=\"util\"><div class=\"progress\">";

	public static final String DIV_END = "</div>";
	
	/**
	 * Checks whether TOP table is present in the result by checking TOP collection
	 */
	public static boolean isTopTablePresent(YCrashResult ycResult) {
		
		// A null result makes the first getter throw, and the catch turns that into false.
		try {
			if (ycResult.getTopResult() != null 
					&& ycResult.getTopResult().getTable() != null
					&&  ycResult.getTopResult().getTable().size() > 0) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			// do nothing
		}

		return Boolean.FALSE;
	}

	public static String buildTOPTableRows(YCrashResult ycResult, TopTableSorter.Order orderType) {

		if (ycResult == null || ycResult.getTopResult() == null) {
			return NO_DATA_FOUND_ROW;
		}

		List<TaskTableRow> topTableData = ycResult.getTopResult().getTable();

		if (topTableData == null) {
			return NO_DATA_FOUND_ROW;
		}

		if (topTableData.isEmpty()) {
			return NO_DATA_FOUND_ROW;
		}

		topTableData = TopTableSorter.sort(orderType, topTableData);
		StringBuilder topTableRows = new StringBuilder();

		try {
			Iterator<TaskTableRow> tableList = topTableData.iterator();

			int i = 0;
			TaskTableRow tableData = null;

			while (tableList.hasNext()) {

				tableData = tableList.next();

				// Six cells per row, with an invalid duration shown as a dash. CPU and memory bar
				// widths are capped at 100 but the printed percentage is not, so a CPU of 250.0
				// draws a full bar labelled with the formatted 250.
				topTableRows.append("<tr>") 
						.append("<td>").append(escapeHtml(String.valueOf(tableData.getProcessId()))).append("</td>")
						.append("<td>").append((StringUtil.isValid(tableData.getDuration())) ? buildToolTipContent(tableData.getDuration(), i) : "-").append("</td>")
						.append("<td>").append(escapeHtml(tableData.getUser())).append("</td>")
						.append("<td>").append(buildToolTipContent(tableData.getCommand(), i)).append("</td>") 
						.append("<td>").append(ProcessHTMLBuilder.UTIL_PROGRESS)
								.append("<span style=\"width: "+ (tableData.getCpu() > 100 ? 100 : tableData.getCpu()) +"%\"></span>\n")
								.append(ProcessHTMLBuilder.DIV_END)
								.append("<p>" +DataFormatter.decimalFormat(tableData.getCpu()) + "%</p>")
								.append(ProcessHTMLBuilder.DIV_END);
				// Alerts are written inside the CPU cell, after its progress bar and before the
				// cell is closed below.
				if (tableData.getRCAReportItems() != null) {
					buildAlerts(topTableRows, ycResult.getRcaReport(), tableData.getRCAReportItems());
				}
				topTableRows.append("</td>") 
						.append("<td>").append(ProcessHTMLBuilder.UTIL_PROGRESS)
								.append("<span style=\"width: "+ (tableData.getMemory() > 100 ? 100 : tableData.getMemory()) +"%\"></span>\n")
								.append(ProcessHTMLBuilder.DIV_END)
								.append("<p>" +DataFormatter.decimalFormat(tableData.getMemory()) + "%</p>")
								.append(ProcessHTMLBuilder.DIV_END)
						.append("</td>")
						.append("</tr>");
				i++;
			}
		} catch (Exception e) {
			
			s_logger.error("Failed to build Process table rows: " +ExceptionUtil.getDetails(e));
			// Rows already built are discarded, so the page gets the no-data row rather than a
			// half-written table.
			return NO_DATA_FOUND_ROW;
		}
		return topTableRows.toString();
	}

	/**
	 * User Hover for showing full command text
	 */
	public static String buildToolTipContent(String command, int id) {
		// Text longer than 16 characters is written twice, once in the location div and once in
		// the hover tooltip span. A null command throws here, which buildTOPTableRows catches and
		// turns into the no-data row.
		if (command.length() > 16) {
			
			String escapedCommand = escapeHtml(command);
			StringBuilder cmdModal = new StringBuilder();
			cmdModal.append("<div class=\"location\">").append(escapedCommand).append("</div>")
					.append("<span class=\"tooltip\">").append(escapedCommand).append("</span>");
			return cmdModal.toString();
		}
		
		return escapeHtml(command);
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c;
	 * null stays null, and appending that null to a StringBuilder writes the text null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public static void buildAlerts(StringBuilder builder, ProblemPrinter rcaReport, List<Integer> rcaReportItems) {
		
		if(rcaReportItems == null || rcaReportItems.size() == 0) {
			return;
		}

		try {
			ProblemCountDescription rcaReportItem;
			Iterator<Integer> iterator = rcaReportItems.iterator();

			while (iterator.hasNext()) {

				// Each item is an id looked up in the report's problem table. A null report or
				// description throws and stops the loop, leaving the alerts already appended in
				// the builder.
				rcaReportItem = rcaReport.getProblemDescription(iterator.next());

				// Only DANGER and WARNING produce a line; other severities add nothing.
				if(rcaReportItem.getSeverity().equals(Severity.DANGER)) {
					builder.append("<p class=\"warn-txt-red\"><i class=\"fa fa-exclamation-triangle g-color-red\"></i> <span class=\"g-color-red\">"+ rcaReportItem.getDescription() +"</span></p>");
				}
				if(rcaReportItem.getSeverity().equals(Severity.WARNING)) {
					builder.append("<p class=\"warn-txt-yellow\"><i class=\"fa fa-exclamation-triangle\"></i> <span>"+ rcaReportItem.getDescription() +"</span></p>");
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to build Alerts: " +ExceptionUtil.getDetails(e));
		}
	}
	
	public static String buildTaskTypeCountJSON(List<TaskTypeCount> taskTypeCount) {
		
	
		try {
			if (taskTypeCount == null || taskTypeCount.isEmpty()) {
				return NO_DATA;
			}
			// Sorts the caller's list in place by TaskTypeCount's natural order.
			Collections.sort(taskTypeCount);
			
			StringBuilder JSONBuilder = new StringBuilder();
			Iterator<TaskTypeCount> taskTypeItr = taskTypeCount.iterator();
			TaskTypeCount taskType;
			
			while (taskTypeItr.hasNext()) {
				taskType = taskTypeItr.next();
				// Zero counts are left out of the chart.
				if (taskType.getCount() == 0) {
					continue;
				}
				// Each entry is a script object literal followed by a comma and newline, the last
				// one included; a count of 3 for type S writes {y: 3, name: 'S', exploded: true,
				// toolTipContent: 'S : 3'}, and then the newline.
				JSONBuilder.append("{y: ").append(taskType.getCount()).append(", name: '").append(taskType.getTaskType())
					.append("', exploded: true, toolTipContent: '"+taskType.getTaskType() + " : " + taskType.getCount()+"'}, \n");
			}
			
			return JSONBuilder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to buildTaskTypeCountJSON(): " +ExceptionUtil.getDetails(e));
		}
		
		
		return NO_DATA;
		
	}
}
