/*
 * Recomputes the GC duration summary for a caller-chosen interval and returns it as JSON holding
 * an HTML table and graph data. doProcess first validates the i and tu parameters. doGCLogAnalysis
 * then runs a fresh MyGCReportServlet analysis on the same request and takes its result from the
 * session. GCDurationAnalyzer regroups the log's GC durations using the interval converted to
 * seconds. Errors after validation are logged and answered with FAILED_TO_HANDLE as plain text.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.analyzer.GCDurationAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GCDurationComputeServlet extends HttpServlet {
	public static final String INTERVAL = "i";
	public static final String TIME_UNIT = "tu";
	// Get a reference to Logger
	private static final Logger s_logger = LogManager.getLogger(GCDurationComputeServlet.class);
	
	public static final String INTERVAL_MISSING = "Time interval is missing!";
	public static final String INTERVAL_INVALID = " is invalid time interval!";
	public static final String UNIT_MISSING = "Time unit is missing!";
	public static final String UNIT_INVALID = "Time unit is invalid!";
	public static final String INVALID_INPUT = "Invalid Input!";
	public static final String FAILED_TO_HANDLE = "Sorry, failed to handle request. If this is not valid error, please email support@vendor.example";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// When isInputValid returns false it has already written the reason, so this method
			// just stops; passing it ensures the Float.valueOf and parse calls below get usable
			// text.
			if(!isInputValid(request, response))
				return;
			
			float groupInterval = Float.valueOf(request.getParameter(INTERVAL));
			TimeUnitType inputTimeUnit = TimeUnitType.parse(request.getParameter(TIME_UNIT));
			
			GCAnalysisResult result = doGCLogAnalysis(request, response);
			// The next line reads the duration groups from the heap stats passed in here, so this
			// call must run first for the groups to reflect the requested interval.
			GCDurationAnalyzer.computeGCDurationSummary(result.getJVMHeapStats(), result.getGcLog(), TimeUnitType.normalizeToSeconds(groupInterval, inputTimeUnit));
			List<GCDurationGroup> gcDurationGroups = result.getJVMHeapStats().getGCStats().getGcDurationGroups();
			
			String tableContent = GCDurationHTMLBuilder.buildGCDurationSummary(result, gcDurationGroups,inputTimeUnit);
			String graphContent = GCDurationHTMLBuilder.toGCDurationSummaryJSON(gcDurationGroups, inputTimeUnit, false);
			JSONObject results = new JSONObject();
			// The client receives an object with two string members, tableContents and
			// graphContents.
			results.put("tableContents", tableContent);
			results.put("graphContents", graphContent);
			
			response.setContentType("application/json");
			response.getWriter().write(results.toString());
			
		}catch (Exception e) {
			s_logger.error("Failed to process GCDurationComputeServlet: "+ ExceptionUtil.getDetails(e));
			response.getWriter().write(FAILED_TO_HANDLE);
		}
	}
	
	
	/**
	 * Checks run in order, and the first failure writes its message and returns false: missing
	 * interval, unparsable interval, missing unit, unknown unit. Float.valueOf also accepts forms
	 * such as "1e2", " 5 " and "NaN". Any other exception yields INVALID_INPUT.
	 */
	public static boolean isInputValid(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			String interval = request.getParameter(INTERVAL);
			if(!StringUtil.isValid(interval)){
				response.getWriter().write(INTERVAL_MISSING);
				return Boolean.FALSE;
			}
			
			try {
				Float.valueOf(interval);
			} catch (Exception e) {
				// The rejected interval is echoed back, so it is HTML-escaped first to keep
				// request text from being read as markup.
				response.getWriter().write(escapeHtml(interval) + INTERVAL_INVALID);
				return Boolean.FALSE;
			}
			
			String timeUnit = request.getParameter(TIME_UNIT);
			if(!StringUtil.isValid(timeUnit)){
				response.getWriter().write(UNIT_MISSING);
				return Boolean.FALSE;
			}
			
			TimeUnitType inputTimeUnit = TimeUnitType.parse(timeUnit);
			if(inputTimeUnit == null){
				response.getWriter().write(UNIT_INVALID);
				return Boolean.FALSE;
			}
			
			return Boolean.TRUE;
		} catch (Exception e) {
			response.getWriter().write(INVALID_INPUT);
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Replaces the five HTML-significant characters. For example, "<a'>" becomes "&lt;a&#39;&gt;".
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	
	/**
	 * The analysis runs with a null response and its exceptions are ignored, so success is judged
	 * only by whether the session then holds diamondGCAnalysisResult; otherwise
	 * IllegalStateException is thrown.
	 */
	public static GCAnalysisResult doGCLogAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			MyGCReportServlet servlet = new MyGCReportServlet();
			servlet.doProcess(request, null); // perform the GC Analysis first
		}catch(Exception e){
			// ignore it
		}
		
		HttpSession session = request.getSession(Boolean.TRUE);
		GCAnalysisResult result = (GCAnalysisResult) session
				.getAttribute("diamondGCAnalysisResult");
		if(result == null){
			throw new IllegalStateException("Failed to compute GC Duration");
		}
		
		// Removing the attribute means each duration request needs its own analysis run, and
		// DataExporterServlet finds no result in this session until the attribute is set again.
		session.removeAttribute("diamondGCAnalysisResult"); // remove the result from session
		return result;
	}
	
}
