/*
 * Turns the RCA report held in a YCrashResult into HTML summaries of application and device
 * problems and warnings. The is...Present checks decide whether there is anything to show, and the
 * build methods wrap ProblemPrinter's summary fragments in list markup. The request-based
 * overloads first load the result through ReportBuilder and also report, through an AtomicInteger,
 * how many problems and warnings they cover. Every method catches its own exceptions and falls
 * back to FALSE or an empty string.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCAHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(RCAHTMLBuilder.class);
	public static final String NO_CONTENT = "";
	public static final String NO_APP_ISSUES = "No major application issues are found!";

	/**
	 * True only when the report exists and holds at least one app problem or warning entry.
	 */
	public static boolean isAppSummaryPresent(YCrashResult ycResult) {
		try {
			if (ycResult == null || ycResult.getRcaReport() == null) {
				return Boolean.FALSE;
			}

			if (ycResult.getRcaReport().getProblemCountMap().size() == 0
					&& ycResult.getRcaReport().getWarningCountMap().size() == 0) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to build isAppSummaryPresent(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static String buildAppSummary(YCrashResult ycResult) {
		try {
			// An absent summary yields the NO_APP_ISSUES text, not an empty string, while failures
			// below yield NO_CONTENT.
			if(!isAppSummaryPresent(ycResult)) {
				return NO_APP_ISSUES;
			}
			ProblemPrinter rcaReport = ycResult.getRcaReport();

			StringBuilder builder = new StringBuilder();
			builder.append("<ol>");

			// Problems and then warnings go into one ordered list; a null fragment is skipped.
			StringBuilder problemContent = rcaReport.buildAppProblemSummary();
			if (problemContent != null) {
				builder.append(problemContent);
			}
			StringBuilder warningContent = rcaReport.buildAppWarningSummary();
			if (warningContent != null) {
				builder.append(warningContent);
			}
			builder.append("</ol>");
			return builder.toString();

		} catch (Exception e) {
			s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
		}
		return NO_CONTENT;
	}
	
	/**
	 * Same rule as isAppSummaryPresent, applied to the device problem and warning maps.
	 */
	public static boolean isDeviceSummaryPresent(YCrashResult ycResult) {
		try {
			if (ycResult == null || ycResult.getRcaReport() == null) {
				return Boolean.FALSE;
			}
			
			if (ycResult.getRcaReport().getDeviceProblemCountMap().size() == 0
					&& ycResult.getRcaReport().getDeviceWarningCountMap().size() == 0) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to build isAppSummaryPresent(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Unlike buildAppSummary, this does not check isDeviceSummaryPresent, so a report with no
	 * device entries still yields the heading and an empty list; callers check first.
	 */
	public static String buildDeviceSummary(YCrashResult ycResult) {
		try {
			if (ycResult == null || ycResult.getRcaReport() == null) {
				return NO_CONTENT;
			}
			ProblemPrinter rcaReport = ycResult.getRcaReport();

			StringBuilder builder = new StringBuilder();
			builder.append("<div class=\"row\"> \n")
			.append("\t<div class=\"col-md-12 g-mb-30\"> \n")
			.append("\t\t<div class=\"media g-mb-15\"> \n")
			.append("\t\t\t<div class=\"media-body align-self-center\"> \n")
			.append("\t\t\t<hr/> \n")
			.append("\t\t\t<b>Issues in the device:</b></br/> \n")
			.append("<ol>");

			StringBuilder problemContent = rcaReport.buildDeviceProblemSummary();
			if (problemContent != null) {
				builder.append(problemContent);
			}
			StringBuilder warningContent = rcaReport.buildDeviceWarningSummary();
			if (warningContent != null) {
				builder.append(warningContent);
			}
			builder.append("</ol>")
			.append("\t\t\t</div> \n")
			.append("\t\t</div> \n")
			.append("\t</div> \n")
			.append("</div>");

			return builder.toString();

		} catch (Exception e) {
			s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
		}
		return NO_CONTENT;
	}
	
	
	/**
	 * Builds the app summary of the incident the request points at; problemCount gets its number
	 * of app problems and warnings.
	 */
	public static String buildAppSummary(HttpServletRequest request, AtomicInteger problemCount) {
		try {
			// A null response is passed because only the result is needed here.
			YCrashResult ycResult = ReportBuilder.process(request, null);
			if (isAppSummaryPresent(ycResult)) {
				// problemCount is left unchanged when no summary is present.
				problemCount.set(count(ycResult.getRcaReport().getProblemCountMap()) + count(ycResult.getRcaReport().getWarningCountMap()));
			}
			return buildAppSummary(ycResult);
		} catch (Exception e) {
			s_logger.error("Failed to buildAppSummary(): " + ExceptionUtil.getDetails(e));
		}
		return NO_CONTENT;
	}

	/**
	 * Builds the device summary of the incident the request points at, unless ycResult already
	 * holds an analysis; problemCount gets its number of device problems and warnings.
	 */
	public static String buildDeviceSummary(HttpServletRequest request, YCrashResult ycResult, AtomicInteger problemCount) {
		try {
			// A given result is reused only if it carries an RCA report; otherwise it is loaded
			// again from the request.
			if (ycResult == null || ycResult.getRcaReport() == null) {
				ycResult = ReportBuilder.process(request, null);
			}
			if (!isDeviceSummaryPresent(ycResult)) {
				return NO_CONTENT;
			}
			problemCount.set(count(ycResult.getRcaReport().getDeviceProblemCountMap()) + count(ycResult.getRcaReport().getDeviceWarningCountMap()));
			return buildDeviceSummary(ycResult);
		} catch (Exception e) {
			s_logger.error("Failed to buildDeviceSummary(): " + ExceptionUtil.getDetails(e));
		}
		return NO_CONTENT;
	}

	/**
	 * Sums list sizes across all keys: {A:[p1,p2], B:[p3]} gives 3, and an empty map gives 0.
	 */
	private static int count(Map<?, ? extends List<?>> problems) {
		int count = 0;
		for (List<?> list : problems.values()) {
			count += list.size();
		}
		return count;
	}

	/**
	 * Formats an incident time stamp (yyyyMMdd-HH-mm-ss, see Incident.getTimeStampString) for
	 * display; anything else is returned as it is.
	 */
	public static String formatTime(String timeStamp) {
		try {
			// New formatters are created on each call so that callers never share a
			// SimpleDateFormat, which is not thread-safe. A null or non-matching value makes parse
			// throw, and the input is then returned unchanged.
			return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a").format(new SimpleDateFormat("yyyyMMdd-HH-mm-ss").parse(timeStamp));
		} catch (Exception e) {
			return timeStamp;
		}
	}
}
