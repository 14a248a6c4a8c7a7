/*
 * Builds the JSON behind one JVM's M3 dashboard panel from the jvm (host-pid), app and ts (start
 * "to" end) parameters. It loads the matching metrics files and renders GC, TD, CPU and memory
 * chart data as script snippets. It also reads each day's action-history file for the host and
 * lists the recorded actions for that pid inside the window. doProcess drives the work, while
 * buildTimeLineResponse, buildReasons, getPaths and getMemFormat each turn one piece of stored
 * data into JSON, HTML or a path. A missing parameter or any exception yields status false with
 * the generic message.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3ActionsManager;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3ActionsServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(M3ActionsServlet.class);
	/**
	 * TO is the separator inside the ts parameter, whose two halves each have the form date, "T",
	 * time; MSG is the text sent back for every failed request.
	 */
	public static final String JVM = "JVM", TO = "to", MSG = "Sorry! Something went wrong", NO_PROBLEMS_MSG = "No problems detected!";
	public static final String THROUGHPUT_JSON = "throughputJSON", PAUSE_TIME_JSON = "pauseTimeJSON", OCR_JSON = "ocrJSON", OCR_UNITS = "ocrUnits", MEM_UNITS = "memUnits",
							   TD_JSON = "tdJSON",CPU_JSON = "cpuJSON", MEMORY_JSON = "memoryJSON", STATUS = "status", MESSAGE = "message", HOST = "host", PROBLEM_DETECTED = "isProblemsDetected";
							
	public static final String PROCESS_ID_MSG = "Process Id: ";
	public static final String RESULTS = "results", ACTIONS = "actions";
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    
	public M3ActionsServlet() {super();}
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }
    
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	    try {
	    	final String jvm = request.getParameter(JVM);
	    	final String appName = request.getParameter("app");
	    	final String timeStamp = request.getParameter("ts");
	    	final String noOfHours = request.getParameter("hours");
	    	final Org org = CloudUtil.getOrg(request);
			final StoreMan storeMan = new StoreMan(org);
			JSONObject JSON = new JSONObject();
			// jvm, ts and app must all be valid; otherwise the else branch replies with status
			// false without touching storage.
			if (StringUtil.isValid(jvm) && StringUtil.isValid(timeStamp) && StringUtil.isValid(appName)) {
				// jvm is expected as host-pid, and ts must contain "to" with a "T" in each half. A
				// value lacking these has no index 1, and the resulting exception is caught below
				// and produces a status-false reply.
				final String[] hostPID = jvm.split("-");
				final String[] startEndTimes = timeStamp.split(TO);
				final String host = hostPID[0];
				final String pid = hostPID[1];
				final String[] startDate = startEndTimes[0].split("T");
				final String[] endDate = startEndTimes[1].split("T");			    		   
				// Files for this JVM are matched by the token host-app-pid.
				final String filterToken = hostPID[0] + "-" + appName + "-" + hostPID[1];
			    // Only the date part before "T" picks the storage directories under the org's M3
			    // root; the full timestamps narrow the files afterwards.
			    final List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startDate[0], endDate[0]); 
			    final Map<String, List<String>> allFiles =  M3MetricsReader.getAllFilePaths(storeMan, allStoragePaths, filterToken, startEndTimes[0], startEndTimes[1]);
				final Map<String, M3ReportResponse> responses = M3MetricsReader.build(storeMan, allFiles, startEndTimes[0], startEndTimes[1], filterToken, 1, 1);
				// One candidate action-history path per day in the range, for this host; see
				// getPaths.
				final List<String> storagePaths = getPaths(storeMan, (storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org)), (startEndTimes[0].split("T")[0]), (startEndTimes[1].split("T")[0]), host);
				final List<M3ActionsHistory> actionsResponses = new ArrayList<M3ActionsHistory>();
				for ( final String dir : storagePaths) {
					// Days without a history file are skipped, so a range with none gives an empty
					// list and the no-problems reply.
					if (storeMan.doesFileExist(dir)) {
						actionsResponses.add(M3ActionsManager.readActions(storeMan, dir));
					}
				}
				// The timeline object replaces the empty JSON, and the remaining keys are added to
				// it.
				JSON = buildTimeLineResponse(org, actionsResponses, pid, startEndTimes[0].split("T"), startEndTimes[1].split("T"), host);
				JSON.put("appname", appName);
				JSON.put(STATUS, true);
				JSON.put(HOST, host);
				// Every response writes the same keys, so when several are returned the last entry
				// iterated supplies the chart data.
				for(Map.Entry<String, M3ReportResponse> metrics: responses.entrySet()) {
					BytesFormatter.Format preferredFormat = null;
					// The unit for the creation-rate chart is chosen from the values of the first
					// GC metrics list only.
					Iterator iterator = metrics.getValue().getGcMetrics().values().iterator();
					if (iterator.hasNext()) {
						List<String> values = (List<String>) iterator.next();
						preferredFormat = M3MetricsReader.preferredFormat(values);
					}
					JSON.put(THROUGHPUT_JSON, "<script class=\"external-data-script\">var tpDatapoints=[" + metrics.getValue().getGCThroughputJSON() + "];</script>");
					JSON.put(PAUSE_TIME_JSON,"<script class=\"external-data-script\">var ptDatapoints=[" + metrics.getValue().getGCPauseTimeJSON() + "];</script>");
					JSON.put(OCR_JSON, "<script class=\"external-data-script\">var ocrDatapoints=[" + metrics.getValue().getGCCreationRateJSON() + "];</script>");
					JSON.put(OCR_UNITS, (preferredFormat + "/sec"));
					// The axis date format comes from the hours parameter, not from the ts range.
					JSON.put("valueFormatString", (M3LandingPageHTMLBuilder.getDateFormat(noOfHours)));
					JSON.put(TD_JSON, "<script class=\"external-data-script\">var tdDatapoints=[" + metrics.getValue().getTDJSON() + "];</script>");					
					// A missing CPU or memory series still yields a declared, empty array, so the
					// page script always finds the variable.
					JSON.put(CPU_JSON, "<script class=\"external-data-script\">var cpuDatapoints=[" + ((StringUtil.isValid(metrics.getValue().getCPUJSON()))? (metrics.getValue().getCPUJSON()):("")) + "];</script>");
					JSON.put(MEMORY_JSON, "<script class=\"external-data-script\">var memDatapoints=[" + ((StringUtil.isValid(metrics.getValue().getMemoryJSON()))? (metrics.getValue().getMemoryJSON()):("")) + "];</script>");
					JSON.put(MEM_UNITS, getMemFormat(metrics.getValue().getTopMetrics()));
				}
			} else {
				JSON.put(STATUS, false);
				JSON.put(MESSAGE, MSG);
				JSON.put("appname", appName);
				JSON.put(HOST, "");
			}
			response.setContentType("application/json");
		    response.getWriter().write(JSON.toString());
	    } catch (Exception e) {
	    	s_logger.error("Failed to build M3Actions: " + ExceptionUtil.getDetails(e));
	    	response.setContentType("application/json");
	    	response.getWriter().write(new JSONObject().put(STATUS, false).put(MESSAGE, MSG).toString());
	    }
	}
    
    /**
     * Turns the action histories into timeline entries for selectedPID between the start and end
     * times. An action's pid is the second space-separated word of its action text. Its timestamp,
     * like both bounds, is date "T" time, with hyphens in the time turned into colons before
     * parsing as yyyy-MM-dd HH:mm:ss. Each match becomes a date plus an HTML link to the report
     * page for that timestamp, with de URL-encoded, and its reasons as tags. A null or empty list
     * gives the no-problems message; a parse failure is logged and whatever was built so far is
     * returned.
     */
    public static JSONObject buildTimeLineResponse(Org org, List<M3ActionsHistory> allActions, String selectedPID, String startDate[], String[] endDate, String de) {
    	final JSONObject JSON = new JSONObject();
    	if (allActions == null || allActions.isEmpty()) {
    		JSON.put(MESSAGE, NO_PROBLEMS_MSG);
    		JSON.put(PROBLEM_DETECTED, false);
    		return JSON;
    	}
    	final SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
    	int problemsCount = 0;
    	StoreMan storeMan = new StoreMan(org);
    	try {
    		final Date startDateTime = format.parse(startDate[0] + " " + startDate[1].replace("-", ":"));
    		final Date endDateTime = format.parse(endDate[0] + " " + endDate[1].replace("-", ":"));
    		final JSONArray array = new JSONArray();
			for(final M3ActionsHistory actions : allActions) {
				for(final M3Action action : actions.getActions()) {
					final String pid = action.getAction().split(" ")[1];
					String timeStamps[] = action.getTimestamp().split("T");
					final Date date = format.parse(timeStamps[0] + " " + timeStamps[1].replace("-", ":"));
					// Both bounds are inclusive: an action exactly at the start or end time is
					// kept.
					if (pid.equals(selectedPID) && (!date.before(startDateTime) && !date.after(endDateTime))) {
						array.put(new JSONObject().put("date", action.getTimestamp())
								.put("content", (   "<a class=\"action-report-link btn-text btn-color-primary font-underline\" href=\"yc-report.jsp?ou=" + storeMan.defaultOU(org) + "&de=" + URLEncoder.encode(de, "UTF-8") + "&app=yc&ts=" + action.getTimestamp() +  "\">" + PROCESS_ID_MSG
								+ pid + "</a><ul class=\"tags-container\">" + buildReasons(action.getReasons()) + "</ul>")));
						problemsCount++;
					}
				}
				// This runs after each history file. problemsCount and the shared array only grow,
				// so the keys left after the last file describe every match across all files.
				if (problemsCount > 0 ) {
					JSON.remove(MESSAGE);
					JSON.put(RESULTS, array);
					JSON.put(PROBLEM_DETECTED, true);
					JSON.put(ACTIONS, problemsCount);
				} else {
					JSON.put(PROBLEM_DETECTED, false);
					JSON.put(MESSAGE, NO_PROBLEMS_MSG);
				}
			}
    	} catch (Exception e) { 
    		s_logger.error("Failed to build m3 actions timeline: " + ExceptionUtil.getDetails(e));
    	}
    	return JSON;
    }
    
    /**
     * Splits a comma-separated reason list into tag items, each reason appearing twice, as the
     * visible text and as its tooltip. An invalid input gives an empty string. Nothing is trimmed,
     * so "a, b" keeps the leading space in " b".
     */
    public static String buildReasons(String reasons) {
    	final StringBuilder builder = new StringBuilder();
    	try {
    		if (StringUtil.isValid(reasons)) {
			    final String[] allReasons = reasons.split(",");
			    for(final String reason : allReasons) {
				    builder.append("<li class=\"tag\">")
				           .append("<p class=\"tag-text has-overflow-tooltip\">").append(reason).append("</p>")
			        	   .append("<span class=\"tooltip\" data-p=\"bottom\" data-o-s=\"0\" data-o-d=\"7\">").append(reason).append("</span>")
			               .append("</li>");
			    }
    		}
    	} catch (Exception e) {}
    	return builder.toString();
    }
    
    /**
     * Builds one path per calendar day from startDate to endDate inclusive, both parsed as ISO
     * yyyy-MM-dd; a start after the end gives an empty list. A host name containing ".." also
     * returns an empty list, so no path is built from it.
     */
    public static List<String> getPaths(StoreMan storeMan, String parentDir, String startDate, String endDate, String hostName) {
    	final List<String> storagePaths = new ArrayList<String>();
    	final LocalDate start = LocalDate.parse(startDate);
    	final LocalDate end = LocalDate.parse(endDate);
    	if (hostName.contains("..")) {
    		return storagePaths;
    	}
    	// One action-history path per day: <parentDir>/<yyyy>/<MM>/<dd>/<host>/m3-action-history.txt
    	for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
    		storagePaths.add(new StringBuilder(parentDir)
    				.append(storeMan.getStorageHandler().separator())
    				.append(date.getYear() + storeMan.getStorageHandler().separator())
    				.append((date.getMonthValue() >= 10) ? (date.getMonthValue()): ("0" + date.getMonthValue()))
    				.append(storeMan.getStorageHandler().separator())
    				.append((date.getDayOfMonth() >= 10)?(date.getDayOfMonth()): ("0" + date.getDayOfMonth())).append(storeMan.getStorageHandler().separator())
    				.append(hostName).append(storeMan.getStorageHandler().separator()).append("m3-action-history.txt")
    				.toString());
    	}
    	return storagePaths;
    }
    
    /**
     * Renders a two-element start/end selection as two paragraphs. Each value is date, "T", time,
     * and hyphens in the time part become colons, so "10-30-00" is shown as "10:30:00".
     */
    public static String buildTimeStamp(String[] selectedTime) {
    	final StringBuilder builder = new StringBuilder();
    	final String[] startDate = selectedTime[0].split("T");
    	final String[] endDate = selectedTime[1].split("T");
    	builder.append("<p>Start Date: ").append(startDate[0] + " " + startDate[1].replace("-", ":")).append("</p>")
    	       .append("<p>End Date: ").append(endDate[0] + " " + endDate[1].replace("-", ":")).append("</p>"); 
    	return builder.toString();
    }
    
    /**
     * Looks only at the first map entry and returns from inside the loop. The entry's second value
     * is cut after "=", then its second ";" segment is split on ":", and the number after the
     * colon picks the byte unit; for example "x=a;mem:2048" yields 2048. An empty map or any parse
     * failure returns "%".
     */
    public static String getMemFormat(Map<String, List<String>> metrics) {
    	try {
    		for(Map.Entry<String, List<String>> metric : metrics.entrySet()) {
				String[] memValue = metric.getValue().get(1).split("=")[1].split(";")[1].split(":");
				return BytesFormatter.preferedFormat(Float.valueOf(memValue[1])).toString();
    		}
    	} catch (Exception e) {
    		
    	}
    	return "%";
    }
    
}
