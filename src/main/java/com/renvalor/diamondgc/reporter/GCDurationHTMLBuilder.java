/*
 * Renders the GC duration section of a report: a table that buckets GC counts by duration range,
 * chart data for the same buckets, and a long-pause warning. process fills the instance fields,
 * and the getters return them; until process runs, or when the log has no duration groups, they
 * keep their defaults of empty strings and "None.". The static helpers read duration groups from
 * JVMHeapStats and convert each range's bounds into the requested TimeUnitType before formatting.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.LongPauseAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCDurationHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(GCDurationHTMLBuilder.class);
	private String summaryContent = "";
	private String longPauseContent = "None.";
	private String textLongPauseContent = "None.";
	private String longPauseIcon = "";
	int gcsMoreThanThreshold;

	public GCDurationHTMLBuilder() {
	}
	
	/**
	 * True only after process has built a table, because summaryContent starts empty and is set
	 * nowhere else.
	 */
	public boolean isGCDurationSummaryPresent() {
		return StringUtil.isValid(summaryContent);
	}
	
	/**
	 * ZGC and Shenandoah logs get " phases" added to the count column header; any exception, such
	 * as a null result or log, gives an empty suffix.
	 */
	public static String isGCPhases(GCAnalysisResult result) {
		try {
			if (result.getGcLog().isZGCLog() || result.getGcLog().isShenandoahGCLog()) {
				return " phases";
			}
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * Null, empty or unreadable stats all give 0; only the unreadable case is logged.
	 */
	public static int GCDurationGroupCount(JVMHeapStats heapStats) {
		try {
			List<GCDurationGroup> gcDurationGroups = heapStats.getGCStats().getGcDurationGroups();
			if (gcDurationGroups == null || gcDurationGroups.size() == 0) {
				return 0;
			}
			return gcDurationGroups.size();
		} catch (Exception e) {
			s_logger.error("toGCDurationGroupCount computation failed: " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	/**
	 * Chart-object form; any exception, including a null heapStats, returns an empty string
	 * without logging.
	 */
	public static String toGCDurationSummaryJSON(JVMHeapStats heapStats, TimeUnitType tu) {
		try {
			return toGCDurationSummaryJSON(heapStats.getGCStats().getGcDurationGroups(), tu, true);
		} catch (Exception e) {
			return "";
		}
	}
	
	
	/**
	 * The first pass sums all counts so the second pass can compute each group's share. With
	 * isJson each group becomes {y, indexLabel, label}; otherwise it becomes three comma-separated
	 * fields. In both forms every entry, the last included, ends with a comma, and callers add any
	 * brackets.
	 */
	public static String toGCDurationSummaryJSON(List<GCDurationGroup> gcDurationGroups, TimeUnitType tu, boolean isJson) {
		try {
			if (gcDurationGroups == null || gcDurationGroups.size() == 0) {
				return "";
			}
			StringBuilder builder = new StringBuilder();
			long total = 0;
			for (Iterator<GCDurationGroup> iterator = gcDurationGroups.iterator(); iterator.hasNext();) {
				GCDurationGroup gcDurationGroup = iterator.next();
				total += gcDurationGroup.getCount();
			}
			for (Iterator<GCDurationGroup> iterator = gcDurationGroups.iterator(); iterator.hasNext();) {
				GCDurationGroup gcDurationGroup = iterator.next();
				// For counts 3 and 1 the total is 4, giving 75 and 25 before DataFormatter formats
				// them.
				float percentage = DataFormatter.decimalFormat(gcDurationGroup.getCount() * 100f / total);
				float startTime = TimeUnitType.normalize(gcDurationGroup.getStart(), tu);
				float endTime = TimeUnitType.normalize(gcDurationGroup.getEnd(), tu);
				String label = DataFormatter.decimalFormatAsString(startTime) + " - " + DataFormatter.decimalFormatAsString(endTime) + tu;
				if (isJson) {			
						builder
							.append("{")
							.append("y: " + percentage + ", ")
							.append("indexLabel: \"" + percentage + "%\",")
							.append("label: \"" + label + "\"")
							.append("},");
				} else {
					// Commas are stripped from the label so it stays one field in the flat
					// comma-separated output.
					builder.append(percentage + "," + label.replace(",", "") + ",");
				}
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("toGCDurationSummaryJSON computation failed: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	/**
	 * Only a null list is handled here. The first group's span, converted to the time unit,
	 * becomes the placeholder of the duration input.
	 */
	public static String buildGCDurationSummary(GCAnalysisResult result, List<GCDurationGroup> gcDurationGroups, TimeUnitType tu) {
		if (gcDurationGroups == null) {
			return "";
		}
		GCDurationGroup group = gcDurationGroups.get(0);
		float interval = group.getEnd() - group.getStart();
		String intervalAsString = DataFormatter.decimalFormatAsString(TimeUnitType.normalize(interval, tu));

		// The header holds a number input and a unit selector with the current unit preselected,
		// plus a hidden "rolling" row with a loading spinner.
		StringBuilder builder = new StringBuilder()
				.append("<table id='customers'>")
				.append("<tr>")
				.append("<th style='text-align: center'><b>Duration (").append(tu).append(")</b>")
				.append("<div class='gc_compute'>")
					.append("<input class='form-control' type='number' style='text-align: center' name='duration' onKeyPress=\"return numberValidation(event, this.value);\" id='duration' placeholder='" + intervalAsString + "'>")
					.append("<select class='form-control' name='timeUnit' id='timeUnits'>")
						.append("<option " + (tu == TimeUnitType.MILLISECOND ? "selected" : "") + ">ms</option>")
						.append("<option " + (tu == TimeUnitType.SECOND ? "selected" : "") + ">sec</option>")
					.append("</select>")
					.append("<button type='button' id='loads' class='btn btn-primary' onclick='getGCTimeDuration();'>Change</button>")
				.append("</div>")
				.append("</th>")
				.append("<th><b>No. of GCs " + isGCPhases(result) + "</b></th>")
				.append("<th><b>Percentage</b></th>")
				.append("</tr>")
				.append("<tr id=\"rolling\" style=\"display: none; background-color: #FAFAFA\">")
				.append("<td colspan=\"3\" align=\"center\"><i class=\"fa fa-spinner fa-pulse fa-3x fa-fw\" style=\"color: #3bc3ff;\"></i></br><span style=\"color:#1a1a1a;\">Loading...</span></td>")
				.append("</tr>");

		int totalGCCount = 0;
		for (Iterator<GCDurationGroup> iterator = gcDurationGroups.iterator(); iterator.hasNext();) {
			GCDurationGroup gcDurationGroup = iterator.next();
			totalGCCount += gcDurationGroup.getCount();
		}
		for (Iterator<GCDurationGroup> iterator = gcDurationGroups.iterator(); iterator.hasNext();) {
			GCDurationGroup gcDurationGroup = iterator.next();
			float startTime = TimeUnitType.normalize(gcDurationGroup.getStart(), tu);
			float endTime = TimeUnitType.normalize(gcDurationGroup.getEnd(), tu);


			// Each percentage is float division of this row's count by the total, e.g. 1 of 8 GCs
			// gives 12.5, then formatted by DataFormatter with precision 2.
			builder.append("<tr>")
					.append("<td align=\"center\">" + DataFormatter.decimalFormatAsString(startTime) + " - " + DataFormatter.decimalFormatAsString(endTime) + "</td>")
					.append("<td align=\"center\">" + gcDurationGroup.getCount() + "</td>")
					.append("<td align=\"center\">" + DataFormatter.decimalFormat(gcDurationGroup.getCount()/(float)totalGCCount * 100, 2) + "% " + "</td>")
					.append("</tr>");
		}

		builder.append("</table>");			
		return builder.toString();
	}

	public static String LONG_PAUSE_MSG_2_1 = " GC events took more than ";
	public static String LONG_PAUSE_MSG_2_2 = " seconds.</b> Long running GCs are unfavourable for application's performance.";
	/**
	 * Built once at class load using the limit for a null log and threshold; textContent builds
	 * the message from the actual log and threshold.
	 */
	public static String LONG_PAUSE_MSG_2   = LONG_PAUSE_MSG_2_1 + LongPauseAnalyzer.getPauseTimeLimit(null, null) + LONG_PAUSE_MSG_2_2;
	public final static String LONG_PAUSE_MSG_1 = "Our analysis tells that your application is suffering from long running GC events. <b>";

	/**
	 * Produces e.g. "...<b>5 GC events took more than <limit> seconds.</b> ..."; the <b> opened in
	 * MSG_1 is closed by MSG_2_2.
	 */
	public static String textContent(GCLog gcLog, List<GCEvent> longPauseEvents, GCThreshold threshold) {
		String pauseMsg2 = LONG_PAUSE_MSG_2_1 + LongPauseAnalyzer.getPauseTimeLimit(gcLog, threshold) + LONG_PAUSE_MSG_2_2;
		return LONG_PAUSE_MSG_1 + longPauseEvents.size() + pauseMsg2;
	}

	/**
	 * Uses no custom threshold and WebJSONBuilder's default duration unit for this result.
	 */
	public void process(GCAnalysisResult result) {
		process(result, null, WebJSONBuilder.durationTimeUnit(result));
	}

	/**
	 * Exceptions are logged and swallowed, so a failure after the summary is built can leave
	 * summaryContent set while the long-pause fields stay "None.".
	 */
	public void process(GCAnalysisResult result, GCThreshold threshold, TimeUnitType tu) {
		try {
			GCLog gcLog = result.getGcLog();
			JVMHeapStats heapStats = result.getJVMHeapStats();
			if (heapStats.getGCStats().getGcDurationGroups().size() == 0) {
				return;
			}
			summaryContent = buildGCDurationSummary(result, heapStats.getGCStats().getGcDurationGroups(), tu);
			List<GCEvent> longPauseEvents = heapStats.getGCStats().getLongPauses();
			// Only a non-empty long-pause list sets the danger icon and messages, logging the
			// LONG_PAUSE business opportunity at error level.
			if (longPauseEvents != null && longPauseEvents.size() > 0) {
				s_logger.error(BusinessOppurtunity.LONG_PAUSE.logMessage());
				longPauseIcon = HTMLGCReporter.danger();
				textLongPauseContent = textContent(gcLog, longPauseEvents, threshold);
				// The HTML form adds a line break and the LONG_PAUSE widget to the plain-text
				// message kept in textLongPauseContent.
				longPauseContent  = "" + textLongPauseContent + "" + HTMLGCReporter.newLine() + BusinessOppurtunity.LONG_PAUSE.widget();
			}
		} catch (Exception e) {
			s_logger.error("toGCDurationSummary computation failed: " + ExceptionUtil.getDetails(e));
		}
	}

	public String toGCDurationSummary() {
		return summaryContent;
	}

	public String toLongPauseIcon() {
		return longPauseIcon;
	}

	public String toLongPauseContent() {
		return longPauseContent;
	}

	public String getTextLongPauseContent() {
		return textLongPauseContent;
	}
}
