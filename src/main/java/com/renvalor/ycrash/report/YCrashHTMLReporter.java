/*
 * Turns a crash-analysis result into HTML and JavaScript fragments for a report page. The outputs
 * are table rows for processes, disks and network states, CanvasJS chart scripts and their
 * data-point arrays, and summary cards for GC and thread-dump results. Each public builder reads
 * one part of the result and appends markup to a local StringBuilder. Process and disk rows call
 * buildAlerts to add root-cause lines that are looked up in the result's RCA report. Most builders
 * catch any exception and return an empty string, "n/a" or the no-data row, so one bad section
 * does not stop the rest of the page from rendering.
 */
package com.renvalor.ycrash.report;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCrashHTMLReporter {
	/**
	 * Used only where a failure is logged rather than silently turned into a fallback value.
	 */
	private static final Logger s_logger = LogManager.getLogger(YCrashHTMLReporter.class);
	/**
	 * Prebuilt markup, so callers insert it into the page as HTML, not as text.
	 */
	public static final String IE_WARNING_MSG = "<span class=\"g-color-green g-font-weight-800\">Y</span>Crash won't work correctly in Internet Explorer below 11 versions. We recommend to use Chrome, Firefox, Safari, and Edge. ";
	/**
	 * The single cell spans three columns. Every table-row builder here returns this row when its
	 * input is missing, empty or fails partway.
	 */
	public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"3\">No Data Found</td></tr>";
	
	/**
	 * Every exception is swallowed, including one from a null ycResult, so any failure reads as
	 * "no table". The Boolean constants are auto-unboxed to the primitive return type.
	 */
	public static boolean isTopTablePresent(final YCrashResult ycResult) {
		try {
			if (ycResult.getTopResult() != null && ycResult.getTopResult().getTable() != null && ycResult.getTopResult().getTable().size() > 0) {
				return Boolean.TRUE;
			}
		} catch (Exception ex) {
			
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Builds one row per process: id, optional duration, user, the command via buildModal, and any
	 * alerts in the first cell, then CPU and memory gauges. The row index i is passed to
	 * buildModal so each long command gets its own modal id.
	 */
	public static String buildTOPTableRows(final YCrashResult ycResult, final ThreadResourceConsumptionSorter.Order orderType) {
		if (ycResult == null || ycResult.getTopResult() == null) {
			return NO_DATA_FOUND_ROW;
		}
		List<TaskTableRow> topTableData = ycResult.getTopResult().getTable();
		
		if (topTableData == null || topTableData.isEmpty()) {
			return NO_DATA_FOUND_ROW;
		} else {
			// Sorting happens only on a non-empty list, so the empty case returns before
			// TopTableSorter is called.
			topTableData = TopTableSorter.sort(orderType, topTableData);
		}
		
		final StringBuilder topTableRows = new StringBuilder();
		// If anything fails mid-loop, the rows built so far are discarded and only
		// NO_DATA_FOUND_ROW is returned.
		try {
		
			final Iterator<TaskTableRow> tableList = topTableData.iterator();
			int i=0;
			while (tableList.hasNext()) {
				final TaskTableRow tableData = tableList.next();
				topTableRows.append("<tr> \n")
							.append("\t<td class=\"g-pt-45\"> \n ")
							.append("<div class=\"text-left g-pl-40\">")
							.append("\t\t<p>Process Id: " + tableData.getProcessId() + "</p> \n");
							// Duration is optional and its paragraph is left out entirely when not
							// valid. User is always written, even if empty.
							if (StringUtil.isValid(tableData.getDuration())) {
								topTableRows.append("       <p>Duration: " + escapeHtml(tableData.getDuration()) + "</p>\n");
							}
							topTableRows.append("\t\t<p>User: " + escapeHtml(tableData.getUser()) + " </p> \n")
							.append("\t\t<p>" + buildModal(tableData.getCommand(), i) + "</p> \n </div>\n");
							
							// Alert indices on the row are resolved against the report-wide RCA
							// printer held by ycResult.
							if (tableData.getRCAReportItems() != null) {
								buildAlerts(topTableRows, ycResult.getRcaReport(), tableData.getRCAReportItems()); 
							}
							
							// The gauge percentages are rounded to whole numbers, e.g. a CPU of
							// 37.6 becomes data-percent=38 and 12.4 becomes 12.
							topTableRows.append("\t</td> \n ")
							.append("\t<td scope=\"row\"> \n ")
							.append("\t\t<div class=\"text-center\" style=\"height: 100px; padding-left: 34%\">")
							.append("\t\t\t<div class=\"GaugeMeter\" id=\"PreviewGaugeMeter\" data-bind=\"gaugeValue: Percent\" data-append=\"%\" data-size=120 data-percent=" + Math.round(tableData.getCpu()) + " data-width=15 data-style=\"Arch\" data-label=\"CPU\" data-animationstep=\"1\" data-color=\"#74C52F\"></div>")
							.append("       </div>")
							.append("\t</td> \n")
							.append("\t<td scope=\"row\"> \n ")
							.append("\t\t<div class=\"text-center\" style=\"height: 100px; padding-left: 34%\">")
							.append("\t\t\t<div class=\"GaugeMeter\" id=\"PreviewGaugeMeter\" data-bind=\"gaugeValue: Percent\" data-append=\"%\" data-size=120 data-percent=" + Math.round(tableData.getMemory()) + " data-width=15 data-style=\"Arch\" data-label=\"Memory\" data-animationstep=\"1\" data-color=\"#F0C31F\"></div>")
							.append("       </div>")
							.append(" \t</td>\n")
							.append("</tr> \n");
				// Incremented after each row so the modal ids run 0, 1, 2 in the order of the
				// sorted list.
				++i;
			}
		} catch(Exception ex) {
			return NO_DATA_FOUND_ROW;
		}
		
		return topTableRows.toString();
	}

	/**
	 * Commands of 50 characters or fewer are returned escaped as plain text. Longer ones become a
	 * link showing the first 45 characters plus "..." that opens a modal with the full escaped
	 * command. For example, a 60-character command at id 3 shows 45 characters and targets
	 * "#commandModal3". The command must not be null, because length() is called first.
	 */
	public static String buildModal(final String command, int id) {
		
		// The cut-off is a strict greater-than, so a command of exactly 50 characters stays
		// inline.
		if (command.length() > 50) {
			final StringBuilder cmdModel = new StringBuilder();
			
			// Long commands are shortened and the full text is shown in a modal dialog
			cmdModel.append("<a href=\"#\" style=\"text-decoration: underline; color:#555 !important\" data-toggle=\"modal\" data-target=\"#commandModal" + id + "\">")
					.append("\t<p>" + escapeHtml(command.substring(0, 45)) + "...</p>")
					.append("</a>\n")
					
					.append("<div id=\"commandModal" + id + "\" class=\"modal fade modal-backgrounddrop\" role=\"dialog\">\n")
					.append("\t<div class=\"modal-dialog modal-lg\">\n")
					.append("\t\t<div class=\"modal-content text-center\">\n")
					.append("\t\t\t<div class=\"modal-header\">\n")
					.append("\t\t\t\t<h4 class=\"modal-title\">Command:</h4>\n")
					.append("\t\t\t\t<button type=\"button\" class=\"close\" data-dismiss=\"modal\">&times;</button>\n")
					.append("\t\t\t</div>\n")
					.append("\t\t\t<div class=\"modal-body\">\n")
					.append("\t\t\t\t<div class=\"row\">\n")
					.append("\t\t\t\t\t<div class=\"col-sm-12\">\n")
					.append("\t\t\t\t\t\t<p class=\"text-left\" style=\"margin-top:10px; word-wrap: break-word;\">" + escapeHtml(command) + "</p>\n")
					.append("\t\t\t\t\t</div>\n")
					.append("\t\t\t\t</div>\n")
					.append("\t\t\t</div>\n")
					.append("\t\t</div>\n")
					.append("\t</div>\n")
					.append("</div>\n");
			// The link's data-target and the modal div share the same "commandModal" + id value,
			// which ties the click to the dialog.
			return cmdModel.toString();
		} else {
			return escapeHtml(command);
		}
	}
	
	/**
	 * Returns an empty string for a null or empty list, so no script is emitted and no chart is
	 * drawn.
	 */
	public static String buildTopGraphs(final String functionName, final String graphID, final String title, final String colorSet, final List<DataPoint<Float>> dataPoints) {
		if (dataPoints == null || dataPoints.isEmpty()) {
			return new String();
		}
		return buildTopGraphsJavaScript(buildTopGraphsJSON(dataPoints), functionName, graphID, title, colorSet);
	}
	
	/**
	 * Emits a script that defines functionName, draws an area chart into graphID and runs it on
	 * window load. The JSON argument is placed inside the dataPoints brackets as-is, so it must be
	 * a comma-separated list of point objects like the one buildTopGraphsJSON returns. graphID,
	 * title and colorSet are inserted without escaping, so graphID appears as a bare JavaScript
	 * expression.
	 */
	public static String buildTopGraphsJavaScript(final String JSON, final String functionName, final String graphID, final String title, final String colorSet) {
		final StringBuilder javaScript = new StringBuilder();
		// The chart variable is declared at top level in the script, and eliminateSpaces reads
		// that global after rendering to set the x-axis from the first point to the last.
		javaScript.append("<script type=\"text/javascript\">\n")
				  .append("var chart;\n")
				  .append("function " + functionName + "() { \n")
				  .append("\tCanvasJS.addColorSet(\"colorset-portfolio\", ['" + colorSet + "']); \n")
				  .append("\tchart = new CanvasJS.Chart(" + graphID + ", \n")
				  .append("\t\t{ \tanimationEnabled: true, \n")
				  .append(" \t\t\tcolorSet:  \"colorset-portfolio\", \n")
				  .append("\t\t\tbackgroundColor: \"transparent\", \n")
				  .append("\t\t\taxisY: {title: '" + title + "', titleFontWeight: 'bolder', gridThickness: 1},\n")
				  .append("\t\t\tdata: [ \n")	
				  .append("\t\t\t\t\t{ type: \"area\", \n")
				  .append("\t\t\t\t\t  fillOpacity: .9, \n")
				  .append("\t\t\t\t\t  markerSize: 5, \n")
				  .append("\t\t\t\t\t  toolTipContent: \"{y} %\",\n")
				  .append("\t\t\t\t\t  showInLegend: false, \n")
				  .append("\t\t\t\t\t  dataPoints: [" + JSON + "] \n")
				  .append("\t\t\t\t\t}] \n ").append("\t\t}); \n")
				  .append("\tchart.render(); \n")
				  .append("\teliminateSpaces(); \n")
				  .append("}\n\n")
				  .append("window.addEventListener(\"load\", " + functionName + ", false);\n\n")
				  .append("function eliminateSpaces(){ \n")
				  .append("chart.axisX[0].set(\"minimum\", chart.options.data[0].dataPoints[0].x, false); \n")
				  .append(" chart.axisX[0].set(\"maximum\", chart.options.data[0].dataPoints[chart.options.data[0].dataPoints.length - 1].x); \n")
				  .append("}\n")
				  .append("</script>\n");
		return javaScript.toString();
	}
	
	/**
	 * Produces point objects numbered by position, with each value as y and its escaped time as
	 * the label. For example, points (12.5, "10:00") and (20.0, "10:05") give "{x: 0,
	 * y:12.5,label:'10:00'},{x: 1, y:20.0,label:'10:05'},". The trailing comma is left in place.
	 */
	public static String buildTopGraphsJSON(final List<DataPoint<Float>> dataPoints) {
		if (dataPoints == null || dataPoints.isEmpty()) {
			return new String();
		}
		final StringBuilder topTableJSArray = new StringBuilder();
		try {
			final Iterator<DataPoint<Float>> graphsData = dataPoints.iterator();
			int i=0;
			while (graphsData.hasNext()) {
				final DataPoint<Float> points = graphsData.next();
				topTableJSArray.append("{x: ")
							   .append(i)
							   .append(", y:")
							   .append(points.getData())
							   .append(",label:'" + escapeJs(points.getTime()) + "'")
							   .append("},");
				++i;
			}
		} catch (Exception ex) {
			return new String();
		}
		return topTableJSArray.toString();
	}
	
	/**
	 * Each task type becomes one exploded pie slice with its count as y. Every entry ends with ",
	 * \n", including the last.
	 */
	public static String buildTaskTypeCountJSON(final List<TaskTypeCount> taskTypeCount) {
		if (taskTypeCount == null || taskTypeCount.isEmpty()) {
			return new String();
		}
		final StringBuilder JSONBuilder = new StringBuilder();
		try {
			final Iterator<TaskTypeCount> taskTypeItr = taskTypeCount.iterator();
			while (taskTypeItr.hasNext()) {
				final TaskTypeCount taskType = taskTypeItr.next();
				JSONBuilder.append("{y: " + taskType.getCount() + ", label: '" + escapeJs(taskType.getTaskType()) + "', exploded: true }, \n");
			} 
		} catch (Exception ex) {
			return new String();
		}
		return JSONBuilder.toString();
	}
	
	/**
	 * ycResult must not be null, because getDfDatas is called before any guard or try block. Each
	 * disk row has the file system with its alerts, the mount point, and a total with a pie chart
	 * of used against available.
	 */
	public static String buildDFTableRows(final YCrashResult ycResult) {
		final List<DFData> dfTable = ycResult.getDfDatas();
		final ProblemPrinter rcaReport = ycResult.getRcaReport();
		
		if (dfTable == null || dfTable.isEmpty()) {
			return NO_DATA_FOUND_ROW;
		}
		final StringBuilder dfTableRows = new StringBuilder();
		try {
			final Iterator<DFData> itr = dfTable.iterator();
			int i=0;
			while (itr.hasNext()) {
				final DFData diskData = itr.next();
				// The first cell is left open here so buildAlerts can append its block inside it
				// before the closing td is written below.
				dfTableRows.append("<tr> \n").append("\t<td style=\"padding-top: 65px;\">" + escapeHtml(diskData.getFileSystem()));
							if (diskData.getRcaReportItems() != null) {
								buildAlerts(dfTableRows, rcaReport, diskData.getRcaReportItems());
							}
				final String mountedOn;
				// A missing or invalid mount point is shown as "n/a" rather than an empty cell.
				if (StringUtil.isValid(diskData.getMountedOn())) {
					mountedOn = diskData.getMountedOn();	
				} else {
					mountedOn = "n/a";
				}
				// The chart div id "used" + i and the function name "dfPie" + i both follow the
				// row index, so each disk's script draws into its own container.
				dfTableRows.append("</td> \n")
							.append("\t<td style=\"padding-top: 65px;\">" + escapeHtml(mountedOn) + "</td> \n")
							.append("\t<td scope=\"row\"> \n")
							.append("\t\t<p class=\"g-font-weight-600\">Total: " + escapeHtml(diskData.getTotal()) + "</p>")
							.append("\t\t<div id=\"used" + i + "\" style=\"height: 112px\"></div> \n")
							.append(buildDFPieJS("dfPie" + i, diskData.getUsed(), diskData.getAvailable(), "[\"#83D839\",\"#F0C220\"]", "used" + i))
							.append("\t</td> \n")
							.append("</tr>");
				
				i++;
			} 
		} catch (Exception ex) {
			return NO_DATA_FOUND_ROW;
		}
		return dfTableRows.toString();
	}
	
	/**
	 * Looks up each index with getProblemDescription and writes a red line for DANGER or a yellow
	 * line for WARNING. Any other severity adds nothing, although the wrapping div is still
	 * written. A null or empty list writes nothing at all.
	 */
	public static void buildAlerts(final StringBuilder builder, ProblemPrinter rcaReport, final List<Integer> rcaReportItems) {
		if (rcaReportItems == null || rcaReportItems.size() == 0) {
			return;
		}
		// Errors are logged and not rethrown, so the caller goes on appending the rest of its row.
		try {
		final Iterator<Integer> iterator = rcaReportItems.iterator();
		
			builder.append("<div class=\"g-font-weight-600 g-font-size-14 g-mt-50 text-left\">");
			
			while (iterator.hasNext()) {
				final ProblemCountDescription rcaReportItem = rcaReport.getProblemDescription(iterator.next().intValue());
			
				// The two severity checks are separate ifs, but a single severity can equal only
				// one constant, so at most one line is written per item.
				if (rcaReportItem.getSeverity().equals(Severity.DANGER)) {
					builder.append("<p><i class=\"fa fa-exclamation-triangle g-color-red\"></i> <span class=\"g-color-red\">" + rcaReportItem.getDescription() + "</span></p>");
				}
				if (rcaReportItem.getSeverity().equals(Severity.WARNING)) {
					builder.append("<p><i class=\"fa fa-exclamation-triangle g-color-yellow\"></i> <span class=\"g-color-yellow\">" + rcaReportItem.getDescription() + "</span></p>");
				}
				
			}
			builder.append("</div>");
		} catch(Exception ex) {
			s_logger.error("Failed to build Alerts: " + ExceptionUtil.getDetails(ex));
		}
	}
	
	/**
	 * Finds the first top-table row whose process id, turned into a string, equals the metadata's
	 * process id (e.g. 4321 matches "4321"), and returns that row's CPU series as chart points. It
	 * returns "" when there is no metadata, no top result or no match.
	 */
	public static String buildCPUGraphJSON(final YCrashResult ycResult) {
		try {
			if (ycResult.getMetaData() != null && ycResult.getTopResult() != null) {
				List<TaskTableRow> top = ycResult.getTopResult().getTable();
				final Iterator iterator = top.iterator();
				while (iterator.hasNext()) {
					TaskTableRow item = (TaskTableRow)iterator.next();
					if (String.valueOf(item.getProcessId()).equals(ycResult.getMetaData().getProcessId())) {
						return buildTopGraphsJSON(item.getCpuStats());
					}
				}
				return "";
			} else {
				return "";
			}
			
		} catch(Exception ex) {
			s_logger.error("Failed to build CPU Json: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}
	
	/**
	 * Same lookup as buildCPUGraphJSON, but returns the matched process's memory series.
	 */
	public static String buildMemoryGraphJSON(final YCrashResult ycResult) {
		try {
			if (ycResult.getMetaData() != null && ycResult.getTopResult() != null) {
				final List<TaskTableRow> top = ycResult.getTopResult().getTable();
				final Iterator iterator = top.iterator();
				while (iterator.hasNext()) {
					TaskTableRow item = (TaskTableRow)iterator.next();
					if (String.valueOf(item.getProcessId()).equals(ycResult.getMetaData().getProcessId())) {
						return buildTopGraphsJSON(item.getMemoryStats());
					}
				}
				return "";
			} else {
				return "";
			}
		} catch(Exception ex) {
			s_logger.error("Failed to build memory Json: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}
	
	
	/**
	 * Returns the CPU value of the process named in the metadata, using the same string comparison
	 * of process ids. It returns 0.0f when nothing matches, when data is missing, or when an error
	 * is logged.
	 */
	public static float getCPUPercentage(final YCrashResult ycResult) {
		try {
			if (ycResult.getMetaData() != null && ycResult.getTopResult() != null) {
				final List<TaskTableRow> top = ycResult.getTopResult().getTable();
				final Iterator iterator = top.iterator();
				while (iterator.hasNext()) {
					TaskTableRow item = (TaskTableRow)iterator.next();
					if (String.valueOf(item.getProcessId()).equals(ycResult.getMetaData().getProcessId())) {
						return item.getCpu();
					}
				}
				return 0.0f;
			}
		} catch(Exception ex) {
			s_logger.error("Failed to build CPU percentage: " + ExceptionUtil.getDetails(ex));
			return 0.0f;
		}
		// Reached only when metadata or the top result is null.
		return 0.0f;
	}
	
	/**
	 * Counterpart of getCPUPercentage that returns the matched row's memory value, with the same
	 * 0.0f fallbacks.
	 */
	public static float getMemoryPercentage(final YCrashResult ycResult) {
		
		try {
			if (ycResult.getMetaData() != null && ycResult.getTopResult() != null) {
				final List<TaskTableRow> top = ycResult.getTopResult().getTable();
				final Iterator iterator = top.iterator();
				while (iterator.hasNext()) {
					TaskTableRow item = (TaskTableRow)iterator.next();
					if (String.valueOf(item.getProcessId()).equals(ycResult.getMetaData().getProcessId())) {
						return item.getMemory();
					}
				}
				return 0.0f;
			}
		} catch(Exception ex) {
			s_logger.error("Failed to build memory percentage: " + ExceptionUtil.getDetails(ex));
			return 0.0f;
		}
		return 0.0f;
	}
	
	/**
	 * Emits a two-slice pie, with "used" exploded and "available", drawn on window load. The
	 * floats are written in Java's float text form, and the format string adds a literal percent
	 * sign, so 62.5 shows as "used 62.5%". colorSet must already be a JavaScript array literal,
	 * because it is inserted without quotes.
	 */
	public static String buildDFPieJS(final String functionName, final float used, final float available, final String colorSet, final String graphID) {
		final StringBuilder javaScript = new StringBuilder();
		javaScript.append("<script type=\"text/javascript\">\n")
				  .append("function " + functionName + "() { ")
				  .append("CanvasJS.addColorSet(\"colorset-portfolio\", " + colorSet + "); \n")
				  .append("\tvar chart = new CanvasJS.Chart(" + graphID + ", \n")
				  .append("\t\t{ colorSet:  \"colorset-portfolio\", \n ")
				  .append("          backgroundColor: \"transparent\", \n ")
				  .append("\t\t   animationEnabled: true, \n")
				  .append("\t\t   data: [ \n")
				  .append("                  { type: \"pie\", \n")
				  .append("                    startAngle: 240,\n")
				  .append("                    yValueFormatString: \"##0.0'%'\", \n")
				  .append("                    indexLabel: \"{label} {y}\", \n")
				  .append("\t\t\t         dataPoints: [{y:" + used + ", label: 'used', exploded: true}, {y:" + available + ", label: 'available'}] \n")
				  .append("\t\t\t\t\t}] \n")
				  .append("\t\t  }); \n")
				  .append("chart.render(); \n}")
				  .append("window.addEventListener(\"load\", " + functionName + ", false);\n")
				  .append("</script>\n");
		return javaScript.toString();
	}
	
	/**
	 * One row per map entry, with the escaped state name and its count, in the map's own iteration
	 * order.
	 */
	public static String buildNetStatTableRows(Map<String, Integer> netStatResult) {
		if (netStatResult == null || netStatResult.isEmpty()) {
			return NO_DATA_FOUND_ROW;
		}
		final StringBuilder netStatTableRows = new StringBuilder();
		try {
			for (Map.Entry<String, Integer> stat : netStatResult.entrySet()) {
				netStatTableRows.append("<tr class=\"item\"> \n")
							    .append("\t<td>" + escapeHtml(stat.getKey()) + "</td> \n")
							    .append("\t<td>" + stat.getValue() + "</td> \n")
							    .append("</tr>");
			}
		} catch (Exception ex) {
			return NO_DATA_FOUND_ROW;
		}
		return netStatTableRows.toString();
	}
	
	/**
	 * One row per host and state pair with its count. Both key parts are HTML-escaped and the
	 * count is written as-is.
	 */
	public static String buildNetStatHostStateTableRows(Map<HostState, Integer> netStatHostState) {
		if (netStatHostState == null || netStatHostState.isEmpty()) {
			return NO_DATA_FOUND_ROW;
		}
		final StringBuilder netStatHostStateTableRows = new StringBuilder();
		try {
			for (Map.Entry<HostState, Integer> stat : netStatHostState.entrySet()) {
				netStatHostStateTableRows.append("<tr class=\"item\"> \n")
							    .append("\t<td>" + escapeHtml(stat.getKey().getHost()) + "</td> \n")
							    .append("\t<td>" + escapeHtml(stat.getKey().getState()) + "</td> \n")
							    .append("\t<td>" + stat.getValue() + "</td> \n")
							    .append("</tr>");
			}
		} catch (Exception ex) {
			return NO_DATA_FOUND_ROW;
		}
		return netStatHostStateTableRows.toString();
	}
	
	/**
	 * Each of the first five entries in the sorted map becomes its own slice. The counter is
	 * pre-incremented, so the sixth and later entries go into the sum. For example, values 50, 30,
	 * 20, 10, 5, 3 and 2 give five slices plus "Others" with 5.
	 */
	public static String buildNetStatJSON(Map<String, Integer> netStatResult) {
		if (netStatResult == null || netStatResult.isEmpty()) {
			return new String();
		}
		
		final StringBuilder JSONBuilder = new StringBuilder();
		int count = 0;
		int otherstatCount = 0;
		// Which entries count as the top five depends on the iteration order of the map that
		// sortByDesc returns.
		netStatResult = DashboardRecentHTMLBuilder.sortByDesc(netStatResult);
		try {
			// The five largest states are listed; the remaining ones are summed up as "Others"
			for (Map.Entry<String, Integer> stat : netStatResult.entrySet()) {
				if (++count > 5) {
					otherstatCount = otherstatCount + stat.getValue();
				} else {
					JSONBuilder.append("{y: " + stat.getValue() + ", label: '" + escapeJs(stat.getKey()) + "', exploded: true }, \n");
				}
			}
			// No "Others" slice is added when there are five or fewer entries, or when the
			// remaining values add up to zero.
			if (otherstatCount > 0) {
				JSONBuilder.append("{y: " + otherstatCount + ", label: 'Others', exploded: true }, \n");
			}
		} catch (Exception ex) {
			return "";
		}
		return JSONBuilder.toString();
	}
	
	/**
	 * One slice per entry, labelled by host only, so two entries for the same host in different
	 * states become separate slices with the same label.
	 */
	public static String buildNetStatHostStateJSON(Map<HostState, Integer> netStatHostState) {
		if (netStatHostState == null || netStatHostState.isEmpty()) {
			return new String();
		}
		
		final StringBuilder hostStateJSON = new StringBuilder();
		try {
			for (Map.Entry<HostState, Integer> stat : netStatHostState.entrySet()) {
				hostStateJSON.append("{y: " + stat.getValue() + ", label: '" + escapeJs(stat.getKey().getHost()) + "' }, \n");
			}
		} catch (Exception ex) {
			return new String();
		}
		return hostStateJSON.toString();
	}
	
	/**
	 * There is no null guard, so a null list fails on iterator() and yields an empty string
	 * through the catch. Points are numbered by position like buildTopGraphsJSON, but each ends
	 * with ", \n".
	 */
	public static String buildUsersJSON(final List<DataPoint<Integer>> usersStats) {
		final StringBuilder usersJSONBuilder = new StringBuilder();
		try {
			int i=0;
			final Iterator<DataPoint<Integer>> userStatItr = usersStats.iterator();
			while (userStatItr.hasNext()) {
				final DataPoint<Integer> data = userStatItr.next();
				usersJSONBuilder.append("{x: " + i + ", y: " + data.getData() + ", label: '" + escapeJs(data.getTime()) + "' }, \n");
				++i;
			}
		} catch (Exception ex) {
			return new String();
		}
		return usersJSONBuilder.toString();
	}
	
	/**
	 * Any failure, including a null result or top result, gives "n/a". The uptime text is returned
	 * without escaping.
	 */
	public static String upTime(final YCrashResult result) {
		try {
			return result.getTopResult().getUpTime();
		} catch (Exception ex) {
			return new String("n/a");
		}
	}
	
	/**
	 * Reports the host name of the machine running this code, not the host that was analysed.
	 */
	public static String serverName() {
		try {
			InetAddress ip = InetAddress.getLocalHost();
			return ip.getHostName();
		} catch(UnknownHostException ex) {
			return new String("n/a");
		}
	}
	
	/**
	 * The "de" request parameter is used only when the result has no metadata. When metadata
	 * exists, its host name replaces the parameter even if that name is null, and escapeHtml then
	 * returns null.
	 */
	public static String deviceName(final YCrashResult result, HttpServletRequest request) {
		try {
			String deviceName = request.getParameter("de");
			if (result.getMetaData() != null) {
				deviceName = result.getMetaData().getHostName();	
			}
			return escapeHtml(deviceName);
		} catch (Exception ex) {
			return new String("n/a");
		}
	}
	
	/**
	 * Behaves like deviceName with the "app" parameter, except that when metadata exists but its
	 * app name is not valid the result is "n/a" rather than null.
	 */
	public static String appName(final YCrashResult result, HttpServletRequest request) {
		try {
			String deviceName = request.getParameter("app");
			if (result.getMetaData() != null) {
				if (StringUtil.isValid(result.getMetaData().getAppName())) {
					deviceName = result.getMetaData().getAppName();
				} else {
					deviceName = "n/a";
				}
			}
			return escapeHtml(deviceName);
		} catch (Exception ex) {
			return new String("n/a");
		}
	}
	
	public static String time(final YCrashResult result) {
		try {
			return result.getTopResult().getTime();
		} catch (Exception ex) {
			return new String("n/a");
		}
	}
	
	/**
	 * Builds a GC card with throughput, average pause and maximum pause, a problem summary, a "See
	 * More" link, and a second column with the heap-after-GC image linked to the same report URL.
	 * A null result or GC result, or any error, returns a plain "GC Report not available."
	 * message.
	 */
	public static String buildGCReport(final YCrashResult ycResult, final HttpServletRequest request) {
		if (ycResult == null || ycResult.getGcResult() == null) {
			return "GC Report not available.";
		}
		try {
			final YCrashGCResult gcResult = ycResult.getGcResult();
			
			final StringBuilder gcReport = new StringBuilder();
			gcReport.append("<div class=\"g-overflow-hidden g-mb-15\"> \n")
					.append("<ul class=\"list-inline g-brd-top g-brd-bottom g-brd-gray-light-v3 g-font-size-12 text-center g-mx-minus-25\"> \n")
					.append("<li class=\"list-inline-item g-width-30x g-brd-left g-brd-gray-light-v3 g-pa-12-5-7 mx-0 g-my-5\"><b>Throughput %</b><br>" + gcResult.getThroughput() + "</li> \n")
					.append("<li class=\"list-inline-item g-width-30x g-brd-left g-brd-gray-light-v3 g-pa-12-5-7 mx-0 g-my-5\"> <b>Avg Pause Time</b><br>" + gcResult.getAvgPauseTime() + "</li> \n")
					.append("<li class=\"list-inline-item g-width-30x g-brd-left g-brd-gray-light-v3 g-pa-12-5-7 mx-0 g-my-5\"> <b>Max Pause Time</b> <br>" + gcResult.getMaxPauseTime() + "</li> \n")
					.append("</ul> \n </div> \n")
					.append(" <footer class=\"d-flex justify-content-between\"> \n")
					.append("<div class=\"align-self-center g-mb-20 g-mb-0--lg\"> \n")
					.append("<div class=\"g-font-weight-700 g-font-size-16\"> \n");
					
					// A null problem list means no problems. Otherwise the list's size is shown as
					// the count.
					gcReport.append( gcResult.getProblem()==null ? "<i class=\"fa fa-check-circle-o g-color-primary\"></i> <span class=\"g-color-primary\">No Problems found</span>" : "<i class=\"fa fa-exclamation-triangle g-color-red\"></i> <span class=\"g-color-red\">" + gcResult.getProblem().size() + " Problems found!</span>" )
					.append("</div> \n </div> \n ");
					

					// The URL is computed once and used for both the "See More" link and the image
					// link.
					final String gcReportURL = ReportURL.gc.get(request);
					// This fragment closes a div it did not open and then starts a new column, so
					// the caller must have an open container for the first part.
					gcReport.append("<div class=\"align-self-center\"><a class=\"g-font-weight-600\" href='" + gcReportURL + "' target=\"_self\"> See More<span class=\"align-middle u-icon-v3 g-pos-rel g-top-minus-2 g-width-20 g-height-20 g-color-white g-bg-primary g-font-size-12 rounded-circle ml-3\">" +
				"<i class=\"fa fa-angle-right\"></i> </span> </a> \n </div> \n </footer> \n" +
				"</div>" +
				"<div class=\"col-lg-6 g-mt-50 g-mb-30\"> \n<article class=\"u-shadow-v24 u-shadow-v21--hover g-pos-rel g-bg-white g-transition-0_3 g-pa-10 rounded\">" +
			    " <a target=\"_blank\" href='" + gcReportURL +  "'><img class=\"img-fluid w-100\" src='" + gcResult.getHeapAfterGCGraph() + "' style=\"width: 500px; height: 320px;\" alt=\"Image description\"></a>" +
			    "\n </article> \n </div>");
			return gcReport.toString();
		} catch (Exception ex) {
			return "GC Report not available.";
		}
	}
	
	/**
	 * Builds a thread-dump card with dump, thread and group counts, a problem line and a "See
	 * More" link to the thread-dump report. A null result or thread result, or any error, gives a
	 * plain "Thread Report not available." message.
	 */
	public static String buildTDReport(final YCrashResult ycResult, final HttpServletRequest request) {
		if (ycResult == null || ycResult.getThreadResult() == null) {
			return "Thread Report not available.";
		}
		try {
			final YCrashThreadResult tdResult = ycResult.getThreadResult();
			StringBuilder tdReport = new StringBuilder();
			tdReport.append("<div class=\"g-overflow-hidden g-mb-15\"> \n")
					.append("<ul class=\"list-inline g-brd-top g-brd-bottom g-brd-gray-light-v3 g-font-size-12 text-center g-mx-minus-25\"> \n")
					.append("<li class=\"list-inline-item g-width-30x g-brd-left g-brd-gray-light-v3 g-pa-12-5-7 mx-0 g-my-5\"><b>Thread Dumps</b><br>" + tdResult.getThreadDumps() + " </li> \n")
					.append("<li class=\"list-inline-item g-width-30x g-brd-left g-brd-gray-light-v3 g-pa-12-5-7 mx-0 g-my-5\"><b>Thread Count</b><br>" + tdResult.getThreadCount() + " </li> \n")
					.append("<li class=\"list-inline-item g-width-30x g-brd-left g-brd-gray-light-v3 g-pa-12-5-7 mx-0 g-my-5\"><b>Thread Groups</b><br>" + tdResult.getThreadGroups() + " </li> \n")
					.append("</ul> \n </div> \n <footer class=\"d-flex justify-content-between\"> \n")
					.append(" <div class=\"align-self-center g-mb-20 g-mb-0--lg\"> \n")
					.append("<div class=\"g-font-weight-700 g-font-size-16\"> \n");
					// The wording follows the count: 0 shows "No Problems found", 1 gives "1
					// Problem Found!" and 3 gives "3 Problems Found!".
					if (tdResult.getProblem() == 0) {
							tdReport.append("<i class=\"fa fa-check-circle-o g-color-primary\"></i> <span class=\"g-color-primary\">No Problems found</span>");
					} else {
						String problems;
						if (tdResult.getProblem() > 1) {
							problems = tdResult.getProblem() + " Problems Found!";	
						} else {
							problems = tdResult.getProblem() + " Problem Found!";
						}
						tdReport.append("<i class=\"fa fa-exclamation-triangle g-color-red\"></i> <span class=\"g-color-red\">" + problems + "</span>");
					}
					
					final String tdReportURL = ReportURL.threadDump.get(request);
					tdReport.append("</div> \n </div> \n <div class=\"align-self-center\"> \n")
					.append("<a class=\"g-font-weight-600\" href='" + tdReportURL + "' target=\"_blank\"> See More<span class=\"align-middle u-icon-v3 g-pos-rel g-top-minus-2 g-width-20 g-height-20 g-color-white g-bg-primary g-font-size-12 rounded-circle ml-3\">" +
					" <i class=\"fa fa-angle-right\"></i> </span> </a>")
					.append("</div> \n </footer> \n");
			return tdReport.toString();
		} catch (Exception ex) {
			return "Thread Report not available.";
		}
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. It returns null for null, and string concatenation then writes that as the
	 * text "null".
	 */
	private static String escapeHtml(final Object value) {
		if (value == null) {
			return null;
		}
		final String text = value.toString();
		final StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Makes a value fit inside a single-quoted JavaScript string within a script block. A null
	 * value becomes the text "null" through String.valueOf.
	 */
	private static String escapeJs(final Object value) {
		final String text = String.valueOf(value);
		final StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '\\': out.append("\\\\"); break;
				case '\'': out.append("\\'"); break;
				case '"': out.append("\\\""); break;
				case '<': out.append("\\u003c"); break;
				case '>': out.append("\\u003e"); break;
				case '&': out.append("\\u0026"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				// U+2028 and U+2029 are escaped like \n and \r, because older JavaScript engines
				// treat them as line breaks inside string literals.
				case '\u2028': out.append("\\u2028"); break;
				case '\u2029': out.append("\\u2029"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
