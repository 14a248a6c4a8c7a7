/*
 * Turns thread-dump analysis results into a FastThreadJSONResponse and serializes it in the format
 * the caller asks for. buildResponse maps the multi-dump comparison first. It then maps each
 * per-dump AnalysisResult into its own ThreadDumpReport. Finally buildSaveOnlyResponse stamps the
 * shared URL and serializes. Problem detection runs the HTML reporters against a ProblemPrinter,
 * then converts its problem and warning maps into Problem entries with plain-text descriptions.
 * Top lists are trimmed by getDisplayCount, and empty inputs mostly map to null lists rather than
 * empty ones.
 */
package com.renvalor.fastthread.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.fastthread.api.pojo.BlockedThreads;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.api.pojo.ThreadsLength;
import com.renvalor.fastthread.api.pojo.ThreadsMethod;
import com.renvalor.fastthread.api.pojo.ThreadsStackTrace;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.reporter.Beautician;
import com.renvalor.fastthread.reporter.FastThreadComparativeHTMLReporter;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.SameStateThreadsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.jsoup.Jsoup;

public class ThreadDumpAPIResponseBuilder {

	private static final Logger s_logger = LogManager.getLogger(ThreadDumpAPIResponseBuilder.class);

	/**
	 * DISPLAY_PERCENTAGE is the share of groups kept by getDisplayCount, and MIN_COUNT is the
	 * floor that share is raised to when there are enough groups.
	 */
	public static final float DISPLAY_PERCENTAGE = 80;
	public static final float MIN_COUNT = 6;

	/**
	 * Error bodies are built on a fresh, empty FastThreadJSONResponse by the shared
	 * APIResponseBuilder, so only reason and details are filled.
	 */
	public static Object buildErrorResponse(String reason, String details, AcceptType acceptType, String xmlRootElement) {
		return APIResponseBuilder.buildBaseErrorResponse(new FastThreadJSONResponse(), reason, details, acceptType, xmlRootElement);
	}

	/**
	 * The exception's message becomes the details text; a null exception simply gives null
	 * details.
	 */
	public static Object buildErrorResponse(Throwable e, String reason, AcceptType acceptType, String xmlRootElement) {
		String details = e != null ? e.getMessage() : null;
		return buildErrorResponse(reason, details, acceptType, xmlRootElement);
	}

	public static Object buildErrorResponse(String reason, AcceptType acceptType, String xmlRootElement) {
		return buildErrorResponse(reason, null, acceptType, xmlRootElement);
	}

	/**
	 * With no analysis at all, an empty MultiDumpAnalysisResult is used so an OBJECT caller still
	 * receives a pair whose first element is non-null.
	 */
	public static Object buildSaveOnlyResponse(String sharedURL, AcceptType acceptType) {
		MultiDumpAnalysisResult result = new MultiDumpAnalysisResult();
		FastThreadJSONResponse response = new FastThreadJSONResponse();
		return buildSaveOnlyResponse(result, response, sharedURL, acceptType);
	}

	/**
	 * The graph URL and web report URL are both set to the same shared URL, so the web report link
	 * always equals the graph link.
	 */
	public static Object buildSaveOnlyResponse(MultiDumpAnalysisResult comparativeResult, FastThreadJSONResponse response, String sharedURL,
			AcceptType acceptType) {

		response.setGraphURL(sharedURL);
		response.setWebReport(sharedURL);
		response.setGraphURL(sharedURL);

		switch (acceptType) {
		case OBJECT:
			String json = new Gson().toJson(response);
			return new Pair<MultiDumpAnalysisResult, String>(comparativeResult, json);
		case XML:
			JSONObject obj = new JSONObject(response);
			return XML.toString(obj, "fastthreadResponse");
		default:
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			return gson.toJson(response);
		}
	}

	/**
	 * Steps run in this order: the response id comes from the current incident id, then the
	 * comparison is mapped, then each dump in list order. Dumps are numbered from 1, so three
	 * results get ids 1, 2 and 3. A null entry still uses up an id, because the counter is
	 * incremented before mapIndividualResult returns early on null.
	 */
	public static Object buildResponse(MultiDumpAnalysisResult comparativeResult, List<AnalysisResult> results, String sharedURL,
			AcceptType acceptType, HttpServletRequest request, TopAnalysisResult topHAnalysisResult) {

		FastThreadJSONResponse response = new FastThreadJSONResponse();

		response.setResponseId(UserErrorUtil.getIncidentId());

		mapComparativeResult(comparativeResult, response, request);

		int threadDumpId = 0;
		for (AnalysisResult analysisResult : results) {
			threadDumpId += 1;
			mapIndividualResult(analysisResult, response, request, topHAnalysisResult, threadDumpId);
		}

		return buildSaveOnlyResponse(comparativeResult, response, sharedURL, acceptType);
	}

	/**
	 * A null comparison leaves all four state lists and the comparative problems unset. Each
	 * non-null map becomes a ThreadsMethod list, or null when the map is empty.
	 */
	public static void mapComparativeResult(MultiDumpAnalysisResult comparativeResult, FastThreadJSONResponse response,
			HttpServletRequest request) {
		if (comparativeResult == null) {
			return;
		}

		List<ThreadsMethod> runningThreads = mapSameStateThreads(comparativeResult.getLoopingThreads());
		response.setThreadsRemainingInRunnableState(runningThreads);

		List<ThreadsMethod> blockedThreads = mapSameStateThreads(comparativeResult.getBlockedThreads());
		response.setThreadsStuckInBlockedState(blockedThreads);

		List<ThreadsMethod> waitingThreads = mapSameStateThreads(comparativeResult.getWaitingThreads());
		response.setThreadsRemainingInWaitingState(waitingThreads);

		List<ThreadsMethod> timedWaitingThreads = mapSameStateThreads(comparativeResult.getTimedWaitingThreads());
		response.setThreadsRemainingInTimedWaitingState(timedWaitingThreads);

		doProblemDetection(comparativeResult, response, request);
	}

	/**
	 * All comparative reporters write into one shared ProblemPrinter. Looping threads feed both
	 * the "fire" and the plain thread-mill checks. The collected problems are appended to the
	 * top-level response rather than to any single report.
	 */
	private static void doProblemDetection(MultiDumpAnalysisResult multiDumpAnalysisresult, FastThreadJSONResponse response,
			HttpServletRequest request) {
		ProblemPrinter pc = new ProblemPrinter(Boolean.TRUE);

		FastThreadComparativeHTMLReporter multiDumpReporter = new FastThreadComparativeHTMLReporter();

		SameStateThreadsHTMLBuilder.toThreadMillFireContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
		SameStateThreadsHTMLBuilder.toThreadMillContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
		multiDumpReporter.toAdditivesContent(multiDumpAnalysisresult.getNewlyBlockedThreads(), pc, request);
		SameStateThreadsHTMLBuilder.toContinuedWaitingContent(multiDumpAnalysisresult.getWaitingThreads(), pc, request);
		SameStateThreadsHTMLBuilder.toContinuedTimedWaitingContent(multiDumpAnalysisresult.getTimedWaitingThreads(), pc, request);
		SameStateThreadsHTMLBuilder.toAtherosclerosisContent(multiDumpAnalysisresult, pc, request);

		// The request decides whether incident-style header descriptions are preferred; see
		// getDescription.
		List<Problem> targetProblems = mapProblemPrinter(pc, AppOffering.isYCrashReport(request));

		response.addProblems(targetProblems);
	}

	/**
	 * Each key is the method text shared by a group of threads. A missing or invalid key is
	 * labelled "method", so two such groups would show the same label. Output order follows the
	 * map's key iteration order, and a null or empty map yields null.
	 */
	public static List<ThreadsMethod> mapSameStateThreads(Map<String, List<FThread>> sourceThreads) {
		if (sourceThreads == null || sourceThreads.size() == 0) {
			return null;
		}

		List<ThreadsMethod> target = new ArrayList<ThreadsMethod>();
		Iterator<String> iterator = sourceThreads.keySet().iterator();
		while (iterator.hasNext()) {
			String method = iterator.next();
			List<FThread> threads = sourceThreads.get(method);
			if (!StringUtil.isValid(method)) {
				method = "method";
			}
			target.add(new ThreadsMethod(threads.size(), buildThreadNames(threads), method));

		}
		return target;
	}

	/**
	 * The report is added to the response before it is filled, and each step then sets one section
	 * in place. A missing thread dump leaves the JVM type, timestamp and thread count unset, while
	 * the other sections are still built from the AnalysisResult.
	 */
	public static void mapIndividualResult(AnalysisResult analysisResult, FastThreadJSONResponse response,
			HttpServletRequest request, TopAnalysisResult topHAnalysisResult, int threadDumpId) {

		if (analysisResult == null) {
			return;
		}

		ThreadDumpReport report = new ThreadDumpReport();
		response.addReport(report);

		if (analysisResult.getThreadDump() != null) {
			String jvmType = analysisResult.getThreadDump().getJVMType();
			String timestamp = analysisResult.getThreadDump().getTimestampPrettyString();
			report.setJVMType(jvmType);
			report.setTimestamp(timestamp);
			report.setThreadCount(analysisResult.getThreadDump().getThreads().size());
		}

		List<ThreadsState> threadStates = buildThreadStatesAndCount(analysisResult);
		report.setThreadStates(threadStates);

		List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroups = buildThreadGroups(analysisResult);
		report.setThreadGroups(threadGroups);

		List<ThreadsStackTrace> repeatingStackTraces = buildRepeatingStackTraces(analysisResult);
		report.setRepeatingStackTraces(repeatingStackTraces);

		List<ThreadsMethod> mostUsedMethods = buildMostUsedMethods(analysisResult);
		report.setMostUsedMethods(mostUsedMethods);

		List<BlockedThreads> blockedBlocker = buildBlockedBlocker(analysisResult);
		report.setBlockedBlocker(blockedBlocker);

		// A null GC thread list is reported as a count of 0, not left unset.
		int gcThreadCount = analysisResult.getGCThreads() != null ? analysisResult.getGCThreads().size() : 0;
		report.setGcThreadsCount(gcThreadCount);

		List<ThreadsLength> stackLength = buildStackLength(analysisResult);
		report.setStackLength(stackLength);

		// Problem detection runs last and adds its problems to this dump's report only.
		doProblemDetection(analysisResult, report, request, topHAnalysisResult, threadDumpId);
	}

	/**
	 * Per-dump reporters share one ProblemPrinter. The map returned by toLeprechaunTrapContent is
	 * the input of toNoMadContent, so those two calls must stay in this order. The dump id is
	 * passed as an int to some reporters and as its string form to others.
	 */
	private static void doProblemDetection(AnalysisResult analysisResult, ThreadDumpReport report, HttpServletRequest request,
			TopAnalysisResult topHAnalysisResult, int threadDumpId) {

		FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(null);
		ProblemPrinter pc = new ProblemPrinter(Boolean.TRUE);
		ThreadDump threadDump = analysisResult.getThreadDump();
		String threadDumpIdStr = String.valueOf(threadDumpId);

		reporter.buildResourceConsumptionContent(analysisResult, threadDumpId, pc, request);
		reporter.toTopMethodsContent(analysisResult, threadDump, pc, request);
		reporter.toCircularDeadLocksContent(analysisResult.getCircularDeadLocks(), threadDumpId, pc);
		reporter.toDeadLocksContent(analysisResult.getDeadLocks(), threadDumpId, pc);
		Map<String, List<String>> leprechaunTrapContent = reporter.toLeprechaunTrapContent(analysisResult, threadDumpId, pc, request);
		reporter.toNoMadContent(analysisResult, leprechaunTrapContent, pc, threadDumpId);
		reporter.toAthleteContent(analysisResult, threadDumpId, pc, request);
		reporter.toRepeatingStackTraceContent(threadDump, analysisResult.getSameStackTraceObjects(), threadDumpIdStr, pc, request);
		reporter.toGCThreadsContent(analysisResult, threadDumpId, pc, request);
		reporter.buildLengthyContent(analysisResult, threadDumpIdStr, pc, request);
		reporter.buildTransitiveNodes(analysisResult.getTransitiveLocks(), threadDumpIdStr, pc, request);

		List<Problem> targetProblems = mapProblemPrinter(pc, AppOffering.isYCrashReport(request));
		report.addProblems(targetProblems);
	}

	/**
	 * Returns null only when both the problem map and the warning map are empty. Problems become
	 * SEVERE entries first, then warnings become WARNING entries, one entry per description under
	 * each effect key. An exception while handling one key is logged and drops that key's
	 * remaining descriptions. Entries already added are kept, and iteration goes on with the next
	 * key. A null description from getDescription is still added as a Problem.
	 */
	private static List<Problem> mapProblemPrinter(ProblemPrinter pc, boolean isYCRequest) {
		if (pc.getProblemCountMap().size() == 0 && pc.getWarningCountMap().size() == 0) {
			return null;
		}
		List<Problem> targetProblems = new ArrayList<Problem>();
		Iterator<Pattern.Effect> iterator = pc.getProblemCountMap().keySet().iterator();
		while (iterator.hasNext()) {
			try {
				Pattern.Effect key = iterator.next();
				List<ProblemCountDescription> pcDescriptions = pc.getProblemCountMap().get(key);
				for (ProblemCountDescription pcDescription : pcDescriptions) {
					targetProblems.add(new Problem(ProblemLevel.SEVERE, getDescription(pcDescription, isYCRequest)));
				}
			} catch (Exception e) {
				s_logger.error("Failed to build problem" + ExceptionUtil.getDetails(e));
			}
		}

		iterator = pc.getWarningCountMap().keySet().iterator();
		while (iterator.hasNext()) {
			try {
				Pattern.Effect key = iterator.next();
				List<ProblemCountDescription> pcDescriptions = pc.getWarningCountMap().get(key);
				for (ProblemCountDescription pcDescription : pcDescriptions) {
					targetProblems.add(new Problem(ProblemLevel.WARNING, getDescription(pcDescription, isYCRequest)));
				}
			} catch (Exception e) {
				s_logger.error("Failed to build warning" + ExceptionUtil.getDetails(e));
			}
		}
		return targetProblems;

	}
	
	/**
	 * Any exception, such as a null header description, is logged and turned into a null return
	 * instead of propagating.
	 */
	private static String getDescription(ProblemCountDescription pcDescription, boolean isYCRequest) {
		try {
			if (isYCRequest && pcDescription.getYCHeaderDescription() != null) {
				return pcDescription.getYCHeaderDescription();
			}		
			// The "<A>" marker is stripped, and Jsoup then reduces the HTML header to its plain
			// text. Incident requests get their own header text unchanged where the problem has
			// one, else this plain text.
			String description = pcDescription.getHeaderDescription().replace("<A>", "");
			return Jsoup.parse(description).text();
		} catch (Exception e) {
			s_logger.error("Failed to getDescription(): " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Names are kept in thread order, duplicates included. A null or empty list gives null, not an
	 * empty list.
	 */
	private static List<String> buildThreadNames(List<FThread> threads) {
		if (threads == null || threads.size() == 0) {
			return null;
		}

		List<String> threadNames = new ArrayList<String>();
		for (FThread fThread : threads) {
			threadNames.add(fThread.getName());
		}
		return threadNames;
	}

	/**
	 * Only the first getDisplayCount groups are mapped, taken in the order the analysis supplies
	 * them. A group with no threads becomes a null entry in the output list.
	 */
	private static List<ThreadsStackTrace> buildRepeatingStackTraces(AnalysisResult analysisResult) {
		List<RepeatingStackTraceThreads> sourceRepeatingStackTraces = analysisResult.getSameStackTraceObjects();
		if (sourceRepeatingStackTraces == null || sourceRepeatingStackTraces.size() == 0) {
			return null;
		}

		List<ThreadsStackTrace> target = new ArrayList<ThreadsStackTrace>();

		// Example: 10 groups give round(8.0)=8, which is at least 6, so 8 are shown. 4 groups give
		// round(3.2)=3, which is below 6, so min(4, 6)=4 are shown, meaning all of them.
		float displayCount = getDisplayCount(sourceRepeatingStackTraces.size());

		for (int counter = 0; counter < displayCount; counter++) {
			RepeatingStackTraceThreads sameStackTraceThreadsObj = sourceRepeatingStackTraces.get(counter);
			List<FThread> sourceThreads = sameStackTraceThreadsObj.getThreads();
			target.add(mapThreadsToThreadStackTrace(sourceThreads));
		}

		return target;

	}

	/**
	 * The group type is the method text. An invalid one is labelled "method", as in
	 * mapSameStateThreads, and the same display-count trimming applies.
	 */
	private static List<ThreadsMethod> buildMostUsedMethods(AnalysisResult analysisResult) {
		List<SameTypeThreads> sourceSameTypesThreads = analysisResult.getSameMethodThreads();
		if (sourceSameTypesThreads == null || sourceSameTypesThreads.size() == 0) {
			return null;
		}
		List<ThreadsMethod> target = new ArrayList<ThreadsMethod>();

		float displayCount = getDisplayCount(sourceSameTypesThreads.size());

		for (int counter = 0; counter < displayCount; counter++) {
			SameTypeThreads sourceSameTypeThreads = sourceSameTypesThreads.get(counter);

			List<FThread> sourceThreads = sourceSameTypeThreads.getThreads();
			String methodName = sourceSameTypeThreads.getType();
			if (!StringUtil.isValid(methodName)) {
				methodName = "method";
			}
			target.add(new ThreadsMethod(sourceThreads.size(), buildThreadNames(sourceThreads), methodName));
		}
		return target;
	}

	/**
	 * Unlike the other top lists, every lengthy-stack group is kept without trimming. The group
	 * type carries the stack-length text and is passed through as-is.
	 */
	private static List<ThreadsLength> buildStackLength(AnalysisResult analysisResult) {
		List<SameTypeThreads> lengthyThreads = analysisResult.getLengthyThreads();

		if (lengthyThreads == null || lengthyThreads.size() == 0) {
			return null;
		}

		List<ThreadsLength> target = new ArrayList<ThreadsLength>();

		for (int counter = 0; counter < lengthyThreads.size(); counter++) {
			SameTypeThreads sourceSameTypeThreads = lengthyThreads.get(counter);

			List<FThread> sourceThreads = sourceSameTypeThreads.getThreads();
			String stackLength = sourceSameTypeThreads.getType();
			target.add(new ThreadsLength(sourceThreads.size(), buildThreadNames(sourceThreads), stackLength));
		}
		return target;

	}

	/**
	 * Takes 80% of the count, rounded by Math.round to an int and widened to float. If that is
	 * below 6, it is raised to 6 but never above the count itself. So 20 gives 16, 7 gives
	 * round(5.6)=6, 5 gives round(4.0)=4 and then min(5, 6)=5, and 0 gives 0. Callers compare an
	 * int loop counter against the float result.
	 */
	public static float getDisplayCount(int threadCount) {
		float displayCount = Math.round(threadCount * (DISPLAY_PERCENTAGE / 100));
		if (displayCount < MIN_COUNT) {
			displayCount = Math.min(threadCount, MIN_COUNT);
		}
		return displayCount;
	}

	/**
	 * Each transitive-lock tree gives one entry. The entry pairs the lock details of the contended
	 * lock found by FastThreadHTMLReporter for that root with the count ThreadUtil.totalNodeCount
	 * returns for the tree.
	 */
	private static List<BlockedThreads> buildBlockedBlocker(AnalysisResult analysisResult) {
		List<Node<FThread>> transitiveLocks = analysisResult.getTransitiveLocks();

		if (transitiveLocks == null || transitiveLocks.size() == 0) {
			return null;
		}

		List<BlockedThreads> target = new ArrayList<BlockedThreads>();
		for (Node<FThread> node : transitiveLocks) {
			Lock lock = FastThreadHTMLReporter.getContendingLock(node);
			int blockedThreadCount = ThreadUtil.totalNodeCount(node);
			target.add(new BlockedThreads(blockedThreadCount, lock.getLockDetails()));
		}
		return target;
	}

	/**
	 * Each state group's type is parsed by ThreadState.fromString and reported as the enum's name,
	 * along with the count and thread names. If any step throws, the error is logged and the list
	 * built so far is returned. The result is then a partial list, or null if the failure came
	 * before the list was created.
	 */
	private static List<ThreadsState> buildThreadStatesAndCount(AnalysisResult analysisResult) {
		List<ThreadsState> threadStateCountList = null;

		try {
			List<SameTypeThreads> sourceThreadStates = analysisResult.getThreadStates();

			if (sourceThreadStates == null || sourceThreadStates.size() == 0) {
				return null;
			}
			threadStateCountList = new ArrayList<ThreadsState>();
			for (SameTypeThreads sourceThreadState : sourceThreadStates) {
				ThreadState targetState = ThreadState.fromString(sourceThreadState.getType());
				int targetSize = sourceThreadState.getThreads().size();
				ThreadsState threadStateCount = new ThreadsState();
				threadStateCount.setThreadCount(targetSize);
				threadStateCount.setThreads(buildThreadNames(sourceThreadState.getThreads()));
				threadStateCount.setThreadState(targetState.name());
				threadStateCountList.add(threadStateCount);
			}
		} catch (Exception e) {
			s_logger.error("Failed to buildThreadStatesAndCount: " + ExceptionUtil.getDetails(e));
		}

		return threadStateCountList;
	}

	/**
	 * Only the group name and thread count are reported, with no thread names. As with thread
	 * states, a failure is logged and the partially built list is returned.
	 */
	private static List<com.renvalor.fastthread.api.pojo.ThreadGroup> buildThreadGroups(AnalysisResult analysisResult) {
		List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroupList = null;
		try {
			List<SameTypeThreads> sourceThreadGroups = analysisResult.getThreadGroups();

			if (sourceThreadGroups == null || sourceThreadGroups.size() == 0) {
				return null;
			}
			threadGroupList = new ArrayList<com.renvalor.fastthread.api.pojo.ThreadGroup>();
			for (SameTypeThreads sourceThreadGroup : sourceThreadGroups) {
				int targetSize = sourceThreadGroup.getThreads().size();
				com.renvalor.fastthread.api.pojo.ThreadGroup threadStateCount = new com.renvalor.fastthread.api.pojo.ThreadGroup();
				threadStateCount.setThreadCount(targetSize);
				threadStateCount.setGroup(sourceThreadGroup.getType());
				threadGroupList.add(threadStateCount);
			}
		} catch (Exception e) {
			s_logger.error("Failed to buildThreadStatesAndCount: " + ExceptionUtil.getDetails(e));
		}
		return threadGroupList;
	}

	/**
	 * The first thread's stack trace stands for the whole group, shortened by
	 * Beautician.shortVersion. The threads' names and count are carried alongside it.
	 */
	private static ThreadsStackTrace mapThreadsToThreadStackTrace(List<FThread> sourceThreads) {
		if (sourceThreads == null || sourceThreads.size() == 0) {
			return null;
		}

		ThreadsStackTrace targetThreadsStackTrace = new ThreadsStackTrace();
		targetThreadsStackTrace.setThreadCount(sourceThreads.size());
		targetThreadsStackTrace.setThreads(buildThreadNames(sourceThreads));
		targetThreadsStackTrace.setStackTrace(Beautician.shortVersion(sourceThreads.get(0).getStackTrace()));

		return targetThreadsStackTrace;
	}

}
