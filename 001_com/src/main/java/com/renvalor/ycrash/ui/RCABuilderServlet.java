/*
 * Builds the JSON summary behind an RCA report page from the analysis stored for the request.
 * doProcess first checks that the RCA storage folder exists and loads the YCrashResult through
 * ReportBuilder. It then asks RCAHTMLBuilder for the app and device issue summaries, header
 * fields, CPU and memory figures, and tags. The issue counters are created here, handed to the
 * builder methods and read back with get(). An exception is logged and leaves the reply unwritten.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RCABuilderServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(RCABuilderServlet.class);

	/**
	 * GET and POST are handled identically by the shared static doProcess.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String rcaFilepath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
	        if (! StringUtil.isValid(rcaFilepath) || ! storeMan.getStorageHandler().doesFolderExist(rcaFilepath))
	        {
	        	// An invalid path or a missing folder stores a message in the session and replies
	        	// with the page name yc-error.jsp instead of JSON.
	        	UserErrorUtil.setErrorMsgInSession("Sorry, no data found! The report you are looking for is deleted!", request);
				response.getWriter().write("yc-error.jsp");
		        return;
	        }
	        
	        YCrashResult ycResult = ReportBuilder.processMetaAndNotes(request);
	        
	        // Both counters start at zero and are passed into the summary builders; their values
	        // after those calls become the issue counts in the JSON.
	        AtomicInteger appProblemCount = new AtomicInteger(0);
	        AtomicInteger deviceProblemCount = new AtomicInteger(0);
	        
	        String issuesInApp = RCAHTMLBuilder.buildAppSummary(request, appProblemCount);
	        // For heap-only reports the reply stops here with just appIssues and appIssuesCount;
	        // no device summary or header fields are built.
	        if (RCAHTMLBuilder.isOnlyHeap(request)) {
	        	JSONObject obj = new JSONObject();
	        	obj.put("appIssues", issuesInApp);
	        	obj.put("appIssuesCount", appProblemCount.get());
	    		response.setContentType("application/json");

	        	response.getWriter().write(obj.toString());
	    		return;
	        }
	        String issuesInDevice = RCAHTMLBuilder.buildDeviceSummary(request, ycResult, deviceProblemCount);
	        
	        JSONObject obj = new JSONObject();
	        obj.put("appIssues", issuesInApp);
	        obj.put("deviceIssues", issuesInDevice);
	        obj.put("appIssuesCount", appProblemCount.get());
	        obj.put("deviceIssuesCount", deviceProblemCount.get());
	        
	        // The header text values are HTML-encoded before they are placed in the JSON.
	        obj.put("appname", SecurityUtil.forHtmlContent(RCAHTMLBuilder.appName(ycResult, request)));
	        obj.put("devicename", SecurityUtil.forHtmlContent(RCAHTMLBuilder.deviceName(ycResult, request)));
	        obj.put("analysisTime", SecurityUtil.forHtmlContent(RCAHTMLBuilder.time(storeMan, ycResult)));
	        obj.put("whoami", SecurityUtil.forHtmlContent(RCAHTMLBuilder.whoami(ycResult)));
	        obj.put("javaVersion", SecurityUtil.forHtmlContent(RCAHTMLBuilder.javaVersion(ycResult)));
	        obj.put("OSVersion", SecurityUtil.forHtmlContent(RCAHTMLBuilder.osVersion(ycResult)));
	        // M3Link holds a hyperlink only in M3 mode when the notes' tags match M3ActionReasons;
	        // otherwise it holds the placeholder "No data".
	        if (storeMan.isM3Mode(request) && M3ActionReasons.contains(ycResult.getNotes().getTags())) {
	        	obj.put("M3Link", RCAHTMLBuilder.buildM3Hyperlink(ycResult, request));
	        } else {
	        	obj.put("M3Link", "No data");
	        }
	        obj.put("CPU", Math.round(RCAHTMLBuilder.getCPUPercentage(ycResult)));
	        // Memory has its own try, so a failure here leaves out only the memory key and the
	        // rest of the report is still sent.
	        try
	        {
       		 	// At most one key is set. winMemory, unrounded, is used when the top data is from
       		 	// Windows or the notes name Windows or Mac; otherwise memory is set, rounded with
       		 	// Math.round.
       		 	if (ycResult.getTopResult() != null && ycResult.getTopResult().getTopDataType().equals(OSType.WINDOWS)) {
	       			obj.put("winMemory", RCAHTMLBuilder.getWinMemoryPercentage(ycResult));
	       		} else {
	       			if((ycResult.getNotes().getOSType() != null &&  ycResult.getNotes().getOSType().equals(OSType.WINDOWS)) || 
       					(ycResult.getNotes().getOSType() != null && ycResult.getNotes().getOSType().equals(OSType.MAC))) {
       					obj.put("winMemory", RCAHTMLBuilder.getWinMemoryPercentage(ycResult));
           			} else {
           				obj.put("memory", Math.round(RCAHTMLBuilder.getMemoryPercentage(ycResult)));
           			}
	       		}
	        } catch(Exception e) {
	        	s_logger.error("Failed to compute memory % in RCA report: "+ExceptionUtil.getDetails(e));
	        }
	        // problemCount is written as 0 regardless of the two counters.
	        obj.put("problemCount", 0);
	        // Null notes give an empty tag string rather than a call on null.
	        obj.put("tags", TagServlet.buildHTMLTags(ycResult.getNotes() != null ? ycResult.getNotes().getTags() : "", true));
		   
			 response.setContentType("application/json");
			 response.getWriter().write(obj.toString());
		} catch(Exception e) {
			s_logger.error("Failed to build the RCA report: "+ExceptionUtil.getDetails(e));
		}
	}
}
