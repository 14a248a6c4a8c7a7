package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCrashResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCAHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(RCAHTMLBuilder.class);
	public static final String NO_CONTENT = "";
	public static final String NO_APP_ISSUES = "No major application issues are found!";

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
			if(!isAppSummaryPresent(ycResult)) {
				return NO_APP_ISSUES;
			}
			ProblemPrinter rcaReport = ycResult.getRcaReport();

			StringBuilder builder = new StringBuilder();
			builder.append("<ol>");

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
	
	
}
