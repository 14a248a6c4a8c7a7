/*
 * Builds the safe point section of the report from the log's safe point records. process sums the
 * stop durations and the time-to-safepoint values, and flags records at or above five seconds,
 * putting them into an HTML table. It then builds the warning text and an icon graded by the
 * throughput builder's severity, plus a summary table of totals, averages and share of JVM run
 * time. When there are no records or processing throws, the fields keep their defaults: an empty
 * icon, empty error text and the "Not Reported" content.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.SafePoint;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SafePointHTMLBuilder {
	private static final Logger s_logger = LogManager
			.getLogger(SafePointHTMLBuilder.class);

	/**
	 * Both thresholds are in seconds, and a value equal to the threshold already counts as
	 * exceeding it.
	 */
	public static final int SAFE_POINT_DURATION_THRESHOLD_SECONDS = 5;

	public static final int TIME_TO_SAFE_POINT_DURATION_THRESHOLD_SECONDS = 5;

	public static final String APP_THREADS_STOPPED_TIME = "Total time for which <br/>app threads were stopped";

	public static final String TIME_TAKEN_TO_STOP_APP_THREADS = "Time taken to stop app threads";

	public static final String NOT_REPORTED = "Not Reported in the log.";

	private String fireDrillIcon = "";

	private StringBuilder errorContent = new StringBuilder();
	
	/**
	 * Holds only the summary sentences; it is copied before the event table and widget are
	 * appended to errorContent.
	 */
	private StringBuilder trimmedErrorContent = new StringBuilder();

	private StringBuilder content = new StringBuilder(NOT_REPORTED);

	public void process(GCAnalysisResult result,
			ThroughputHTMLBuilder throughputHTMLBuilder) {
		try {
			GCLog gcLog = result.getGcLog();

			List<SafePoint> safePoints = gcLog.getSafePoints();

			if (safePoints == null || safePoints.size() == 0) {
				return; // nothing to report
			}

			StringBuilder table = new StringBuilder(
					"<table id='customers' class='table table-bordered table-striped'>"
							+ "<tr>" + "<th><b> # </b></th>" + "<th><b>"
							+ APP_THREADS_STOPPED_TIME + "</b></th>"
							+ "<th><b>" + TIME_TAKEN_TO_STOP_APP_THREADS
							+ "</b></th>" + "</tr>");
			
			// counter to track number of rows in the table
			int rowCounter = 0;
			
			double totalSafePointDuration = 0D;
			double totalTimeToSafePoint = 0D;

			int safePointsMoreThanThreshold = 0;
			
			int timeToSafePointsMoreThanThreshold = 0;
			
			for (SafePoint safePoint : safePoints) {
				
				boolean isThresholdTipped = Boolean.FALSE;
				
				// A null value is left out of the totals, but the record still counts in
				// safePoints.size(), which later divides the totals to give the averages.
				if (safePoint.getSafePointDuration() != null) {
					totalSafePointDuration = totalSafePointDuration + safePoint.getSafePointDuration();
					if(safePoint.getSafePointDuration() >= SAFE_POINT_DURATION_THRESHOLD_SECONDS) {
						safePointsMoreThanThreshold++;
						isThresholdTipped = Boolean.TRUE;
					}
				}
				
				if(safePoint.getTimeToSafePoint() != null) {
					totalTimeToSafePoint = totalTimeToSafePoint + safePoint.getTimeToSafePoint();
					if (safePoint.getTimeToSafePoint() >= TIME_TO_SAFE_POINT_DURATION_THRESHOLD_SECONDS) {
						timeToSafePointsMoreThanThreshold++;
						isThresholdTipped = Boolean.TRUE;
					}
				}
				
				// A record is listed once even if both of its values cross their thresholds, so
				// rowCounter counts flagged records, not flags.
				if(isThresholdTipped) {
					rowCounter++;
					buildTableContent(table, safePoint,rowCounter);
				}
			}
			
			table.append("</table>");
			
			buildErrorContent(table, safePointsMoreThanThreshold, timeToSafePointsMoreThanThreshold,
					throughputHTMLBuilder);
			
			// Runs even when nothing was flagged, so the summary table is built whenever any
			// records exist.
			buildContent(totalSafePointDuration,totalTimeToSafePoint,safePoints.size(), gcLog);
			
		} catch (Exception e) {
			s_logger.error("Failed to build SafePoint Intelligence: "
					+ ExceptionUtil.getDetails(e));
		}
	}

	private void buildContent(double totalSafePointDuration,
			double totalTimeToSafePoint, int safePointsSize,GCLog gcLog) {
		
		content = new StringBuilder(
				"<table id='customers' class='table table-bordered table-striped'>"
						+ "<tr>" + "<th></th>" + "<th><b>Total Time</b></th>"
						+ "<th><b>Avg Time</b></th>"
						+ "<th><b>% of total duration</b></th>" + "</tr>");

		// Floating-point division turns milliseconds into seconds and keeps the fraction:
		// 640,999 ms becomes 640.999.
		float rawJVMDuration = GCUtil.rawJVMDuration(gcLog) / 1000f;
		
		// A row appears only if its total is positive; with both totals at zero the table has just
		// its header. Example: 10 records totalling 2.5 s over a 500,000 ms run give an average of
		// 0.25 s and a share of 2.5 / 500 × 100 = 0.5 %.
		if (totalSafePointDuration > 0) {
			double avgSafePointDuration = totalSafePointDuration / safePointsSize;
			double safePointPercentage = (totalSafePointDuration / rawJVMDuration) * 100;
			
			content.append(
					"<tr><td>" + APP_THREADS_STOPPED_TIME + "</td>")
					.append("<td>"
							+ DataFormatter.decimalFormat(totalSafePointDuration, 3)
							+ " secs</td>")
					.append("<td>"
							+ DataFormatter.decimalFormat(avgSafePointDuration, 3)
							+ " secs</td>")
					.append("<td>"
							+ DataFormatter.decimalFormat(safePointPercentage, 3)
							+ " %</td>").append("</tr>");
		}
		
		if (totalTimeToSafePoint > 0) {
			double avgTimeToSafePoint = totalTimeToSafePoint / safePointsSize;
			double timeToSafePointPercentage = (totalTimeToSafePoint / rawJVMDuration) * 100;
			
			content.append("<tr><td>" + TIME_TAKEN_TO_STOP_APP_THREADS + "</td>")
					.append("<td>"
							+ DataFormatter.decimalFormat(totalTimeToSafePoint, 3)
							+ " secs</td>")
					.append("<td>"
							+ DataFormatter.decimalFormat(avgTimeToSafePoint, 3)
							+ " secs</td>")
					.append("<td>"
							+ DataFormatter.decimalFormat(timeToSafePointPercentage, 3)
							+ " %</td>").append("</tr>");
		}
		
		content.append("</table>");
	}

	private void buildErrorContent(StringBuilder table, int safePointsMoreThanThreshold,
			int timeToSafePointsMoreThanThreshold,
			ThroughputHTMLBuilder throughputHTMLBuilder) {
		
		errorContent = new StringBuilder();
		if(safePointsMoreThanThreshold > 0){
			errorContent.append("<b>" + safePointsMoreThanThreshold)
					.append(safePointsMoreThanThreshold > 1 ? " times " : " time ")
					.append("</b>application threads were stopped for more than ").append(SAFE_POINT_DURATION_THRESHOLD_SECONDS)
					.append(" seconds.<br/>");
		}
		
		if(timeToSafePointsMoreThanThreshold > 0) {
			errorContent.append("<b>" + timeToSafePointsMoreThanThreshold)
					.append(timeToSafePointsMoreThanThreshold > 1 ? " times " : " time ")
					.append("</b>time taken to stop application threads exceed more than ").append(TIME_TO_SAFE_POINT_DURATION_THRESHOLD_SECONDS)
					.append(" seconds.<br/>");
		}
		
		// Copied here, before the branch below appends the table, widget and summary label, so the
		// trimmed copy holds only the one or two count sentences.
		trimmedErrorContent = new StringBuilder(errorContent);
		
		if (safePointsMoreThanThreshold > 0 || timeToSafePointsMoreThanThreshold > 0) {
			// The severity comes from the throughput builder, which must already have been
			// processed. Any severity other than DANGER, including null when throughput was not
			// flagged, yields the warning icon.
			if (throughputHTMLBuilder.getSeverity() == Severity.DANGER) {
				fireDrillIcon = (HTMLGCReporter.danger());
			} else {
				fireDrillIcon = (HTMLGCReporter.warning());
			}
			
			s_logger.error(BusinessOppurtunity.SAFE_POINT.logMessage());
			errorContent.append(table)
					.append(HTMLGCReporter.newLine())
					.append(BusinessOppurtunity.SAFE_POINT.widget()).append("<br/>")
					.append("<b>Safe point summary: </b>");
		}
	}

	/**
	 * Rows 1 to 19 show both values, with "not reported" for a null one. The 20th flagged record
	 * becomes a "more such events..." row, and later records add nothing. Example: 25 flagged
	 * records give 19 detailed rows plus that one marker row.
	 */
	private static void buildTableContent(StringBuilder table, SafePoint safePoint,
			int rowCounter) {
		if (rowCounter < 20) {
			table.append("<tr>").append("<td>" + rowCounter + "</td>");

			if (safePoint.getSafePointDuration() != null) {
				table.append("<td>"
						+ DataFormatter.decimalFormat(safePoint.getSafePointDuration().doubleValue())
						+ " secs</td>");
			} else {
				table.append("<td> not reported </td>");
			}

			if (safePoint.getTimeToSafePoint() != null) {
				table.append("<td>"
						+ DataFormatter.decimalFormat(safePoint.getTimeToSafePoint().doubleValue())
						+ " secs</td>");
			} else {
				table.append("<td> not reported </td>");
			}

			table.append("</tr>");
		} else if (rowCounter == 20) {
			table.append("<tr>").append("<td>" + rowCounter + "</td>")
			.append("<td>more such events...</td>")
			.append("<td/>")
			.append("</tr>");
		}
	}

	public String fireDrillIcon() {
		return fireDrillIcon;
	}

	/**
	 * Full text including the table and summary label; toTrimmedErrorContent returns the sentences
	 * only.
	 */
	public StringBuilder toErrorContent() {
		return errorContent;
	}
	
	public StringBuilder toTrimmedErrorContent() {
		return trimmedErrorContent;
	}

	public StringBuilder toContent() {
		return content;
	}
}
