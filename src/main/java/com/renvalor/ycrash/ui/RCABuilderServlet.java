/*
 * Loads the analysed incident for the request through ReportBuilder and returns its RCA summary as
 * JSON: app and device issue HTML from RCAHTMLBuilder, app and device names, analysis time,
 * rounded CPU and memory percentages, problem count and tag HTML.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.YCrashHTMLReporter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RCABuilderServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(RCABuilderServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public static void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {	
			YCrashResult ycResult = ReportBuilder.process(request, response);
			 
			
			// A missing or invalid result puts an error message in the session and returns the
			// error page name as the body instead of JSON.
			if(ycResult == null || !ycResult.isValid()) {
				UserErrorUtil.setErrorMsgInSession("Sorry, it looks data has been deleted. Failed to load report!",  request);
				response.getWriter().write("yc-error.jsp");
				return;
			}
			
			String issuesInApp = RCAHTMLBuilder.buildAppSummary(ycResult);
			
			// Stays null unless device problems or warnings exist, and only a valid value gets the
			// deviceIssues key, so clients must allow for that key to be absent.
			String issuesInDevice = null;
			if(RCAHTMLBuilder.isDeviceSummaryPresent(ycResult)) {
				issuesInDevice = RCAHTMLBuilder.buildDeviceSummary(ycResult);
			}
			
			JSONObject obj = new JSONObject();

			obj.put("appIssues", issuesInApp);
			
			if(StringUtil.isValid(issuesInDevice))
				obj.put("deviceIssues", issuesInDevice);
			obj.put("appname", YCrashHTMLReporter.appName(ycResult, request));
			obj.put("devicename", YCrashHTMLReporter.deviceName(ycResult, request));
			obj.put("analysisTime", YCrashHTMLReporter.time(ycResult));
			obj.put("CPU", Math.round(YCrashHTMLReporter.getCPUPercentage(ycResult)));
			obj.put("memory", Math.round(YCrashHTMLReporter.getMemoryPercentage(ycResult)));
			obj.put("problemCount", ycResult.getRcaReport().getProblemCounter());
			// Without notes, an empty tag string is passed.
			obj.put("tags", TagServlet.buildHTMLTags(ycResult.getNotes()!=null?ycResult.getNotes().getTags():"", true));
			response.setContentType("application/json");
			response.getWriter().write(obj.toString());		
		} 
		catch (Exception e) {
			// Exceptions are only logged; no JSON is written, so the client may get an empty body.
			s_logger.error("Failed to build the RCA report: " + ExceptionUtil.getDetails(e));
		}

	}
}
