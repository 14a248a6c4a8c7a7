/*
 * Serves M3 fin requests on GET and POST alike. It reads the GC and thread dump results and the
 * top metrics stored for the request, decides which processes need a capture, and replies with
 * JSON listing actions, reason tags and timestamps. doProcess runs processGC, processTD and
 * processTop1 in that order. Each adds capture actions (the CAPTURE command followed by a pid) and
 * reason tags to two shared sorted sets, skipping any pid that the history file shows was acted on
 * recently. filterActions then trims the actions to the monitored pids, buildTimeStamps gives each
 * action a timestamp, and the result is saved to history before it is written out.
 */
package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.entity.Org;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.cache.CacheYCThreshold;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.DiscardRule;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.entity.m3.M3ActionType;
import com.renvalor.ycrash.entity.m3.M3FinResponse;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;
import com.renvalor.ycrash.orchestrator.DiscardEngine;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>M3FinServlet analyzes the data stored for the M3 workflow and responds
 * with the actions to be taken on the monitored host.
 *
 * <p>Here are some of the functions that it accomplishes:
 *
 * <ul>
 *  <li> Analyze the stored data (GC, thread dump and top metrics).
 *  <li> Decide capture actions for the monitored process ids.
 *  <li> Respond with the actions, tags and timestamps as JSON.
 * </ul>
 */
public class M3FinServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(M3FinServlet.class);
	/**
	 * Name of the request parameter holding the host's CPU count; filterAndTakeActions divides
	 * each CPU reading by it and uses 1 when it is absent.
	 */
	public static final String CPU_COUNT = "cpuCount";
	/**
	 * File name appended to the history directory; M3ActionsManager consults it for recent actions
	 * per pid, and saveActions records each response's actions there.
	 */
	public static final String M3_ACTION_HISTORY = "m3-action-history.txt";
	/**
	 * Request parameter with the monitored pids joined by "-", such as "123-456".
	 */
	public static final String PROCESS_IDS = "pids";
	/**
	 * Request parameter with one app token per pid, joined by "-" in the same order as the pids
	 * parameter.
	 */
	public static final String M3_APP_TOKENS = "m3apptoken";
	/**
	 * Process id used when none can be extracted; a capture built with it is kept by filterActions
	 * even when no pids are monitored.
	 */
	public static final String NOT_AVAILABLE = "n/a";
	/**
	 * Marks where the pid ends in an RCA header, since markup follows the pid there.
	 */
	public static final String MARKUP_START = "<";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

    @Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			s_logger.info("Received M3 Fin packet");
			// Sorted sets, so an action or tag added by several checks appears once and the JSON
			// lists them in order.
			Set<String> actions = new TreeSet<>();
			Set<String> tags = new TreeSet<String>();
			StoreMan storeMan = StoreMan.getInstance(request);
			// The data directory holds this request's GC and thread dump files; the history
			// directory, computed with flags TRUE and FALSE, holds the action history file.
			StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3);
			String m3ActionsHistoryStorageDir = storeMan.computeStorageDir(request, Workflow.M3, Boolean.TRUE, Boolean.FALSE).toString();
            String m3ActionsHistoryStoragePath = m3ActionsHistoryStorageDir + M3_ACTION_HISTORY;
            List<DiscardRule> hideRules = null;
			Calendar currentTime = Calendar.getInstance();
			// Order matters: all three analyzers add to the same sets before filterActions trims
			// them, and all check history against the same currentTime before buildTimeStamps
			// advances it.
			processGC(storeMan, request, storagePath, m3ActionsHistoryStoragePath, actions, tags, currentTime, hideRules);
			processTD(storeMan, request, storagePath, m3ActionsHistoryStoragePath, actions, tags, currentTime, hideRules);
			processTop1(request, m3ActionsHistoryStoragePath, actions, tags, currentTime);
			// Filtering comes before saving, so actions for pids outside the pids parameter are
			// neither returned nor recorded in history.
			actions = filterActions(request, actions);
			Set<String> timeStamps = buildTimeStamps(actions, currentTime);
			// Saving actions, tags, and timestamps history
			// This data gets used for understanding whether an action has
			// already been taken for the same process id.
			M3ActionsManager.saveActions(storeMan, m3ActionsHistoryStoragePath, actions, tags, timeStamps);
			String finResponse = buildM3FinResponse(actions, tags, timeStamps);
			s_logger.info("m3Fin Response: " + finResponse);
			HttpResponseUtil.writeResponse(response, finResponse);
		} catch (Exception e) {
			// Any exception that reaches here ends with this plain-text reply instead of JSON, and
			// history is not saved.
			s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
			HttpResponseUtil.writeResponse(response, "Failed to generate finResponse!");
		}
	}
	
	/**
	 * it filters the custom actions only when action take place for the user input process ids in the command
	 */
	public static Set<String> filterActions(HttpServletRequest request, Set<String> actions) {
		// Null or empty input is returned as is, so the caller may get back the very same set.
		if(actions == null || actions.size() == 0) {
			return actions;
		}
		Set<String> filteredActions = new TreeSet<>();
		// The capture for a generic device problem ("n/a") needs no monitored pid, so it is kept.
		if(actions.contains(M3ActionType.CAPTURE.getCommand() + NOT_AVAILABLE)) {
			filteredActions.add(M3ActionType.CAPTURE.getCommand() + NOT_AVAILABLE);
		}
		Set<String> monitoredPIDs = getMonitoredPIDs(request);
		// With no pids parameter every pid's action is discarded, not passed through.
		if(monitoredPIDs == null || monitoredPIDs.size() == 0) {
			return filteredActions;
		}
		// Example: pids "123-456" with actions for 123, 789 and n/a leave the actions for n/a and
		// 123.
		for(String monitoredPID: monitoredPIDs) {
			// Matching is exact: an action is kept when it is the capture for that pid.
			// Other pids' actions are dropped. The break keeps at most one action per monitored pid.
			for(String action: actions) {
				if(action.equals(M3ActionType.CAPTURE.getCommand() + monitoredPID)) {
					filteredActions.add(action);
					break;
				}
			}
		}
		return filteredActions;
	}
	
	/**
	 * Splits the pids parameter on "-": "123-456-123" gives the sorted set {123, 456}. A missing
	 * or invalid parameter gives an empty set, which filterActions treats as no monitored pids.
	 */
	public static Set<String> getMonitoredPIDs(HttpServletRequest request){
		Set<String> monitoredPIDs = new TreeSet<>();
		try {
			String pidsString = request.getParameter(PROCESS_IDS);
			if(!StringUtil.isValid(pidsString)) {
				return monitoredPIDs;
			}
			String pids[] = pidsString.split("-");
			for(String pid: pids) {
				monitoredPIDs.add(pid);
			}
		} catch (Exception e) {
			s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
		}
		return monitoredPIDs;
	}

	/**
	 * Pairs each pid with the app token at the same position: pids "123-456" and m3apptoken
	 * "appA-appB" give {123=appA, 456=appB}.
	 */
	public static Map<String, String> getAppNames(HttpServletRequest request){
		Map<String, String> appNames = new HashMap<String, String>();
		try {
			String pidsString = request.getParameter(PROCESS_IDS);
			String appNamesString = request.getParameter(M3_APP_TOKENS);
			if(!StringUtil.isValid(pidsString)) {
				return appNames;
			}
			String pids[] = pidsString.split("-");
			// If m3apptoken is missing or has fewer tokens than there are pids, the exception is
			// logged and the map keeps only the pairs added before it, possibly none.
			String appTokens[] = appNamesString.split("-");
			for(int pid = 0; pid < pids.length; pid++) {
				appNames.put(pids[pid],appTokens[pid]);
			}
		} catch (Exception e) {
			s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
		}
		return appNames;
	}

	protected static void processTop1(HttpServletRequest request, String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime) {
        YCrashResult ycResult = DeviceReportAnalyzer.doTopAnalysis(request, Workflow.M3);
		Map<String, String> appNames = getAppNames(request);
		Org org = CloudUtil.getOrg(request);
		StoreMan storeMan = new StoreMan(org);
		// Top files are searched in the directory computed with flags false and true, not in the
		// data directory that processGC and processTD use.
		String storagePath = storeMan.computeStorageDir(request, Workflow.M3, false, true).toString();
		String timeStamp = request.getParameter("ts");
		// The part of the ts parameter after "T" is the clock time that ends the metrics window;
		// without it, metrics are still written but no CPU or memory action is taken.
		String[] dateTime = timeStamp == null ? new String[0] : timeStamp.split("T");
		Boolean isDeviceGenericActionsEnabled = CacheYCThreshold.isDeviceGenericErrorEnabled(request);
		// Host-wide problems are handled first and do not depend on the monitored pids.
		createActionsForDeviceGenericProblems(ycResult, actions, tags, isDeviceGenericActionsEnabled);
		for (Map.Entry<String, String> appName : appNames.entrySet()) {
			String processId = appName.getKey();
			// parseLong is not guarded here, so a non-numeric pid throws out to doProcess; a pid
			// missing from the top table is skipped below.
			Long pid = Long.parseLong(processId);
			// Matches files whose names end in "-<pid>-macro-top.txt", for example
			// "-123-macro-top.txt" for pid 123.
			List<String> topMetricsFilepath = storeMan.filterFiles(storagePath, "-" + processId + "-macro-top.txt");
			TaskTableRow row = ycResult.getTopResult().getTable().get(pid);
			if (row == null) {
				continue;
			}
			// Current CPU and memory are written for every pid found in the table, before the
			// checks that may skip action-taking.
			M3MetricsWriter.writeTopMetrics(request, row.getCpu(), row.getMemory(), pid, appName.getValue(), ycResult.getTopResult().getTopDataType());
			if (topMetricsFilepath.isEmpty() || dateTime.length < 2) {
				continue;
			}
			filterAndTakeActions(storeMan, topMetricsFilepath, actions, tags, m3ActionsHistoryStoragePath, processId, currentTime, ycResult.getTopResult().getTopDataType(), dateTime[1], appName.getValue(), request);
		}
	}

	/**
	 * Parses records of the form "time=KEY:value;KEY:value" into a list of values per key.
	 */
	public static Map<String, List<String>> getValues(List<String> contents) {
		// Example: "10-15-30=CPU:85.0;MEM:40.0" and "10-17-30=CPU:90.0;MEM:41.0" give {CPU=[85.0,
		// 90.0], MEM=[40.0, 41.0]}, values kept in record order. A record without "=" or a pair
		// without ":" throws, which the caller catches.
		Map<String, List<String>> values = new HashMap<>();
		for(String content: contents){
			String cpuMem = content.split("=")[1];
			String cpuMemValues[] = cpuMem.split(";");
			for(String cpuMemValue: cpuMemValues) {
				String value[] = cpuMemValue.split(":");
				if(values.get(value[0]) == null) {
					values.put(value[0], new ArrayList<>());
				}
				values.get(value[0]).add(value[1]);
			}
		}
		return values;
	}

	public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, LocalTime start, LocalTime end){
		List<String> filteredContents = new ArrayList<>();
		s_logger.info("startTime: " + start.toString());
		s_logger.info("endTime: " + end.toString());
		for(String metric: allMetrics) {
			// The date and OS type lines of the metrics file carry no record time.
			if(metric.contains("Date:") || metric.startsWith(M3MetricsWriter.OSTYPE_PREFIX)) {
				continue;
			}
			String metrics[] = metric.split("=");
			// Record times use "-" between fields, so "10-15-30" becomes 10:15:30 before parsing.
			// Both bounds are inclusive, and records are compared by clock time alone, with no
			// date.
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
			if (metricTime.isBefore(start) || metricTime.isAfter(end)) {
				continue;
			}
			filteredContents.add(metric);
		}
		return filteredContents;
	}

	/**
	 * Seconds between the records on lines 3 and 4, at least 120.
	 */
	protected static long getInterval(List<String> contents) {
		String[] startTime = contents.get(2).split("=");
		String[] endTime = contents.get(3).split("=");
		s_logger.info("startTime: " + startTime.toString() + "endDTime: "+ endTime.toString());
		LocalTime startLocalTime =  LocalTime.parse(startTime[0].replace("-", ":"));
		LocalTime endLocalTime =  LocalTime.parse(endTime[0].replace("-", ":"));
		// Example: records at 10-15-30 and 10-16-00 are 30 seconds apart, giving 120; records at
		// 10-15-00 and 10-20-00 give 300. A negative difference, as when the later record comes
		// first, also gives 120.
		long timeInterval = ChronoUnit.SECONDS.between(startLocalTime, endLocalTime);
		if (timeInterval < 120) {
			return 120;
		}
		if (timeInterval > 120) {
			return timeInterval;
		}
		return timeInterval;
	}

	private static Map<String, List<String>> getFilteredMetrics(List<String> metricsFilePaths, StoreMan storeMan, String time) {
		Map<String, List<String>> metrics = new HashMap<>();
		try {
			for(String metricsFilePath: metricsFilePaths) {
				List<String> metricContents = storeMan.read(metricsFilePath);
				// Files with fewer than four lines are skipped, since getInterval reads the third
				// and fourth.
				if(metricContents.size() < 4) {
					continue;
				}
				long timeInterval = getInterval(metricContents);
				LocalTime currentTime = LocalTime.parse(time.replace("-" , ":"));
				// The window ends at the request's clock time and reaches back one interval; time
				// "10-20-00" with a 300-second interval covers 10:15:00 through 10:20:00. If
				// subtracting crosses midnight, start wraps to later than end and no record
				// passes.
				LocalTime startTime = currentTime.minusSeconds(timeInterval);
				List<String> filteredMetrics = filterRecordsBySameDayTime(metricContents, startTime, currentTime);
				// At the minimum interval, fewer than four records in the window counts as too
				// little data: null tells filterAndTakeActions to take no CPU or memory action,
				// and it ends the loop over the remaining files.
				if(timeInterval == 120 && filteredMetrics.size() < 4){
					return null;
				}
				// Each file replaces the map rather than merging into it, so with several matching
				// files the last one read decides.
				metrics = getValues(filteredMetrics);
			}
		} catch (Exception e){
			// On failure the map built so far is returned, which is empty unless an earlier file
			// succeeded.
			s_logger.error("Failed to filter the top metrics: " + ExceptionUtil.getDetails(e));
		}
		return metrics;
	}

	private static void createActions(StoreMan storeMan, Set<String> actions, Set<String> tags,
		String m3ActionsHistoryStoragePath, String processId, M3ActionReasons reasonType, Calendar currentTime) {
		// One recent action for this pid suppresses new ones, whatever the reason.
		if(M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
			return;
		}
		// CPU and memory produce the same action string, so when both pass, the sorted set holds
		// one action but two reason tags.
		actions.add(M3ActionType.CAPTURE.getCommand() + processId);
		tags.add(reasonType.getReason());
	}

	private static Boolean checkMetrics(List<String> filteredValues, float threshold, int cpuCount, OSType osType, String dataType) {
		// Memory readings are only judged on Linux; on other OS types memory never triggers an
		// action.
		if(dataType.equals("memory") && osType != OSType.LINUX) {
			return Boolean.FALSE;
		}
		if (filteredValues == null || filteredValues.isEmpty()) {
			return Boolean.FALSE;
		}
		// Every reading in the window must reach the threshold, and one lower value vetoes.
		// Example: cpuCount 4 and threshold 80 with readings 340 and 360 give 85 and 90, so true;
		// a reading of 300 gives 75, so false.
		for(String value: filteredValues) {
			float metricValue = Float.parseFloat(value);
			if(metricValue/cpuCount < threshold) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
	
	public static void filterAndTakeActions(StoreMan storeMan, List<String> topMetricsFilepath, Set<String> actions,
		Set<String> tags, String m3ActionsHistoryStoragePath, String processId, Calendar currentTime, OSType osType, String time, String appName, HttpServletRequest request){
		try {
			float cpuThreshold = Threshold.CPU_PERCENTAGE.value(appName,request);
			float memoryThreshold = Threshold.MEMORY_PERCENTAGE.value(appName,request);
			// A non-numeric cpuCount parameter throws into the catch below, so no top action is
			// taken for this pid.
			int cpuCount = StringUtil.isValid(request.getParameter(CPU_COUNT)) ? Integer.parseInt(request.getParameter(CPU_COUNT)) : 1;
			Map<String, List<String>> topFilterdValues = new HashMap<>();
			if(topMetricsFilepath != null) {
				topFilterdValues = getFilteredMetrics(topMetricsFilepath, storeMan, time);
			}
			// Null means the window held too little data; an empty map makes checkMetrics return
			// false for both keys.
			if(topFilterdValues != null) {
				if(checkMetrics(topFilterdValues.get("CPU"), cpuThreshold, cpuCount , osType,"CPU")){
					createActions(storeMan, actions, tags, m3ActionsHistoryStoragePath, processId, M3ActionReasons.CPU_UTILIZATION, currentTime);
				}

				// Memory readings are not divided by the CPU count, hence the 1.
				if(checkMetrics(topFilterdValues.get("MEM"), memoryThreshold, 1, osType  ,"memory")) {
					createActions(storeMan, actions, tags, m3ActionsHistoryStoragePath, processId, M3ActionReasons.MEMORY_UTILIZATION, currentTime);
				}
			}
		}
	    catch (Exception e) {
	    	s_logger.error("Failed to filterAndTakeActions : " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * If device problems occurs in YcResult it creates the actions
	 */
	protected static void createActionsForDeviceGenericProblems(YCrashResult ycResult,Set<String> actions, Set<String> tags, Boolean isGenericActionsEnabled) {
		// Unlike the per-pid paths, there is no history check here, so a host-wide capture can be
		// returned on every request while the problem lasts.
		if(!isGenericActionsEnabled) {
			return;
		}
		ProblemPrinter rcaReport = ycResult.getRcaReport();
		Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = rcaReport.getDeviceProblemCountMap();
		Collection<List<ProblemCountDescription>> values = deviceProblemCountMap.values();
		for(Iterator<List<ProblemCountDescription>> iterator = values.iterator(); iterator.hasNext();) {
			List<ProblemCountDescription> problemCountDescriptions = iterator.next();
			for(Iterator<ProblemCountDescription> problemsIterator= problemCountDescriptions.iterator(); problemsIterator.hasNext();) {
				ProblemCountDescription problemCountDescription = problemsIterator.next();
				String headerDescription = problemCountDescription.getHeaderDescription();
				String processId = extractProcessIdFromHeader(headerDescription);
				/**
				 * By default processId is n/a, It creates the action only when it has default.
				 */
				if(processId.equals(NOT_AVAILABLE)) {
					actions.add(M3ActionType.CAPTURE.getCommand() + processId);
					// The tag is chosen from the full header text.
					tags.add(M3ActionReasons.getActionReason(headerDescription).getReason());
				}
			}
		}
	}
	
	protected static void processTop(HttpServletRequest request, String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime) {
		// Unlike processTop1, pid-specific device problems in the RCA report drive the actions
		// here, and only for pids listed in the request.
		YCrashResult ycResult = DeviceReportAnalyzer.doTopAnalysis(request, Workflow.M3);
		StoreMan storeMan = StoreMan.getInstance(request);
		Map<String, String> appNames = getAppNames(request);
		s_logger.info("Appnames and pids: " + appNames.toString());
		ProblemPrinter rcaReport = ycResult.getRcaReport();
		Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = rcaReport.getDeviceProblemCountMap();
		Collection<List<ProblemCountDescription>> values = deviceProblemCountMap.values();
		for(Iterator<List<ProblemCountDescription>> iterator = values.iterator(); iterator.hasNext();) {
			List<ProblemCountDescription> problemCountDescriptions = iterator.next();
			for(Iterator<ProblemCountDescription> problemsIterator= problemCountDescriptions.iterator(); problemsIterator.hasNext();) {
				ProblemCountDescription problemCountDescription = problemsIterator.next();
				String headerDescription = problemCountDescription.getHeaderDescription();
				String processId = extractProcessIdFromHeader(headerDescription);
				/**
				 * Creates the action only for a known monitored process id with no recent action.
				 */
				if(!processId.equals(NOT_AVAILABLE) && appNames.containsKey(processId)) {
					if(!M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
						actions.add(M3ActionType.CAPTURE.getCommand() + processId);
						tags.add(M3ActionReasons.getActionReason(headerDescription).getReason());
					}
				}				
			}
		}
		
		// Top metrics are written for every monitored pid present in the top table; the others are
		// only logged.
		for(Map.Entry<String,String> app: appNames.entrySet()) {
			Long pid =  Long.parseLong(app.getKey());
			TaskTableRow tableRow = ycResult.getTopResult().getTable().get(pid);
			if (tableRow != null) {
				M3MetricsWriter.writeTopMetrics(request, tableRow.getCpu(), tableRow.getMemory(), pid, app.getValue(),
                        ycResult.getTopResult().getTopDataType());
			} else {
				s_logger.info("No Top Task found for process id: " + pid);
			}
		}
	}
	
	protected static void processGC(StoreMan storeMan, HttpServletRequest request, StringBuilder storagePath,
			String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime, List<DiscardRule> hideRules) {
		try {
			// Each matching file holds one process's GC result, and the pid comes from its file
			// name.
			List<String> gcJsonFilePaths = storeMan.filterFiles(storagePath.toString(), YCrashDataType.GC.fileName());
			if (gcJsonFilePaths == null || gcJsonFilePaths.size() == 0) {
				return;
			}
			Map<String, String> appNames = getAppNames(request);
			for(String gcJsonFilePath : gcJsonFilePaths) {
				String processId = extractProcessId(storeMan, gcJsonFilePath);
				List<String> gcJson = storeMan.read(gcJsonFilePath);
				Gson gson = new Gson();
				// Only the first line is parsed, so the whole JSON must be on it.
				GCEasyJSONResponse gcResponse = gson.fromJson(gcJson.get(0), GCEasyJSONResponse.class);
				// Metrics are written before the history and problem checks, so they are recorded
				// even when no action follows; a pid not in the request gets a null app name.
				M3MetricsWriter.writeGCMetrics(request, gcResponse, processId, appNames.get(processId));
				if(M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
					continue;
				}
				if(!isValidProblems(gcResponse) || !canDisplayError(gcResponse, hideRules)) {
					continue;
				}
				actions.add(M3ActionType.CAPTURE.getCommand() + processId);
				tags.add(M3ActionReasons.GC.getReason());
			}
		} catch (Exception e) {
			// The catch sits outside the loop, so one failing file stops the remaining files for
			// this request, while actions already added are kept.
			s_logger.error("Failed to processGC(): " + ExceptionUtil.getDetails(e));
		}
	}
	
	private static boolean isValidProblems(GCEasyJSONResponse gcResponse) {
		try {
			if (!gcResponse.getIsProblem()) {
				return Boolean.FALSE;			
			}
			// For the JStat parser, a response whose only problem is the GC-time message is not
			// enough to capture; the same message alongside any other problem still counts.
			if(gcResponse.getParserType() == GCParserType.JStatParser) {
//				Capture GC action won't be triggered when the only problem is the time spent in GC.
				for (String problem : gcResponse.getProblem()) {
					if (problem.contains("Our analysis tells that your application is spending too much time on GC") && gcResponse.getProblem().size() == 1) {
						return Boolean.FALSE;
					}
				}
			}			
		} catch (Exception e) {
			// Any failure here counts as having no valid problem.
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Checks whether at least one fatal or problem of the GC response is not hidden by the hide rules
	 */
	protected static boolean canDisplayError(GCEasyJSONResponse gcResponse, List<DiscardRule> hideRules) {
		try {
			if (DiscardEngine.canDisplayAtleastOneError(gcResponse.getFatals(), hideRules)) {
				return Boolean.TRUE;
			}
			if (DiscardEngine.canDisplayAtleastOneError(gcResponse.getProblem(), hideRules)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			// An exception in either check is logged and treated as nothing to display.
			s_logger.error("Failed in canDisplayError(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * If a thread dump report has severe or fatal problems, a capture action
	 * is added for its process id unless one was taken recently
	 */
	protected static void processTD(StoreMan storeMan, HttpServletRequest request, StringBuilder storagePath,
			String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime, List<DiscardRule> hideRules) {
		try {
			List<String> tdJsonFilePaths = storeMan.filterFiles(storagePath.toString(), 
					YCrashDataType.THREAD_DUMP.fileName());
			if (tdJsonFilePaths == null || tdJsonFilePaths.size() == 0) {
				return;
			}
			Map<String, String> appNames = getAppNames(request);
			for(String tdJsonFilePath : tdJsonFilePaths) {
				String processId = extractProcessId(storeMan, tdJsonFilePath);
				List<String> tdJson = storeMan.read(tdJsonFilePath);
				Gson gson = new Gson();
				FastThreadJSONResponse ftResponse = gson.fromJson(tdJson.get(0), FastThreadJSONResponse.class);
				// Follows the same steps as processGC: metrics first, then the history check, then
				// the problem check. One failing file likewise ends the loop.
				M3MetricsWriter.writeTDMetrics(request, ftResponse, processId, appNames.get(processId));
				if(M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
					continue;
				}
				if(!isProblemsExistsInTD(ftResponse, hideRules)) {
					continue;
				}
				actions.add(M3ActionType.CAPTURE.getCommand() + processId);
				tags.add(M3ActionReasons.THREAD_DUMP.getReason());
			}
		} catch (Exception e) {
			s_logger.error("Failed to processTD(): " + ExceptionUtil.getDetails(e));
		}
	}
	
	protected static Boolean isProblemsExistsInTD(FastThreadJSONResponse ftResponse, List<DiscardRule> hideRules) {
		// A non-empty top-level problem list decides on its own; the thread dump reports are
		// consulted only when it is null or empty.
		if(ftResponse.getProblem() != null && ftResponse.getProblem().size() > 0) {
			return isSevereorFatalProblemsExists(ftResponse.getProblem(), hideRules);
		} else if (ftResponse.getThreadDumpReport() != null) {
			// Only the first report with problems is judged; if its problems are all hidden or
			// below SEVERE, later reports are not examined.
			for (ThreadDumpReport threadDump : ftResponse.getThreadDumpReport()) {
				if (threadDump.getProblem() != null && threadDump.getProblem().size() > 0) {
					return isSevereorFatalProblemsExists(threadDump.getProblem(), hideRules);
				}
			}
		}
		return Boolean.FALSE;
	}

	private static boolean isSevereorFatalProblemsExists(List<Problem> problems, List<DiscardRule> hideRules) {
		for (Problem problem : problems) {
			// Levels other than SEVERE and FATAL never trigger a capture, however many there are.
			if (problem.getLevel() != ProblemLevel.SEVERE && problem.getLevel() != ProblemLevel.FATAL) {
				continue;
			}
			if (DiscardEngine.canDisplayError(problem.getDescription(), hideRules)) {
				return Boolean.TRUE;
			}					
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Extracts the process id from the file path: the part of the file name before the first "-"
	 */
	public static String extractProcessId(StoreMan storeMan, String gcJsonFilePath) {
		try {
			// Example: with separator "/", "data/12345-x.json" gives the file name "12345-x.json"
			// and the pid "12345". A path with no separator, or a name with no "-", ends in the
			// catch and gives "n/a".
			int index = gcJsonFilePath.lastIndexOf(storeMan.separator());
			String fileName = null;
			if(index != -1) {
				fileName = gcJsonFilePath.substring(index + 1);
			}
			return fileName.substring(0, fileName.indexOf("-"));
		} catch(Exception e) {
			s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
		}
		return NOT_AVAILABLE;
	}
	
	/**
	 * This method extracts process id from the header description
	 * Example: host: app-host.example & Process Id: 12345 <warning-sign>.
	 */
	public static String extractProcessIdFromHeader(String header) {
		try {
			// The last "Process Id:" is used. Reading skips PROCESS_ID_LEN characters from its
			// start and stops at the first "<". A header lacking either marker gives "n/a", which
			// createActionsForDeviceGenericProblems treats as host-wide.
			int index = header.lastIndexOf("Process Id:");
			String processIdAfterString = null;
			if (index == -1) {
				return NOT_AVAILABLE;
			}
			processIdAfterString = header.substring(index + RCAReportItemFactoryYC.PROCESS_ID_LEN);
			return processIdAfterString.substring(0, processIdAfterString.indexOf(MARKUP_START));
		} catch (Exception e) {
			s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
		}
		return NOT_AVAILABLE;
	}
	
	/**
	 * This method builds the m3 fin response (java object) and 
	 * finally returns the json converted string to write it ycrash agent.
	 */
	private static String buildM3FinResponse(Set<String> actions, Set<String> tags, Set<String> timeStamps) {
		M3FinResponse response = new M3FinResponse();
		response.setActions(actions);
		response.setTags(tags);
		response.setTimestamps(timeStamps);
		// The sets are serialized as JSON arrays: actions and tags come out sorted, and timestamps
		// in hash order.
		return new Gson().toJson(response);
	}

	/**
	 *Calculates unique timeStamps only when actions exists otherwise it returns the empty list.
	 *For every action it adds 1 second to the previous time stamp.
	 */
	public static Set<String> buildTimeStamps(Set<String> actions, Calendar currentTime){
		// Hyphens replace the colons in the time: three actions at 10:15:30 give times 10-15-30,
		// 10-15-31 and 10-15-32 after the date and "T".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
		// This set does not keep insertion order, so the position of a timestamp does not follow
		// the order of the actions.
		Set<String> timeStamps = new HashSet<>();
		if(actions == null || actions.size() == 0) {
			return timeStamps;
		}
		for(String action: actions) {
			timeStamps.add(format.format(currentTime.getTime()));
			// This advances the caller's Calendar itself, one second per action; doProcess does
			// not read currentTime after this point.
			currentTime.add(Calendar.SECOND, 1);
		}
		return timeStamps;

	}
}
