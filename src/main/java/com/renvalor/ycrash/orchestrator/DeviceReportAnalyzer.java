package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.storage.StoreMan;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyses of a device's artifacts stored for a workflow.
 */
public class DeviceReportAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(DeviceReportAnalyzer.class);

	/**
	 * The top (and ps) output of the request's directory in the workflow, with its device
	 * problems; null on failure.
	 */
	public static YCrashResult doTopAnalysis(HttpServletRequest request, Workflow workflow) {
		try {
			YCrashResult result = new YCrashResult();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			String dirPath = StoreMan.getInstance(request).computeStorageDir(request, workflow).toString();
			ReportBuilder.doTopAnalysis(result, rcaReport, dirPath, request);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doTopAnalysis: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
