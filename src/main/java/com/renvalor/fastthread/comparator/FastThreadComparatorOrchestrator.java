/*
 * Combines the analyses of several thread dumps into one MultiDumpAnalysisResult. compare keeps
 * the full list and attaches a filtered list chosen by timestamp grouping, in which dumps taken
 * within 60 seconds of the first timed dump form one group and the largest group wins. It then
 * runs the multi-dump pattern passes in a fixed order, and each pass stores its findings on the
 * shared result. The socket-read pass must run after the looping and blocked passes, because it
 * moves entries from the looping map into the blocked map.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadComparatorOrchestrator {
	protected static final Logger s_logger = LogManager.getLogger(FastThreadComparatorOrchestrator.class);
	/**
	 * Results whose timestamps differ from the group's reference time by less than this many
	 * milliseconds (60 seconds) share a group.
	 */
	public static final int SAME_GROUP_THRESHOLD_MS = 60000;
	/**
	 * Group key for results whose dump has no timestamp; numbered groups start at 1, so this key
	 * never collides with them.
	 */
	public static final int NULL_GROUP_COUNTER = -1;

	public MultiDumpAnalysisResult compare(List<AnalysisResult> analysisResults) {
		// Null or empty input yields null rather than an empty result, so callers must check.
		if (analysisResults == null || analysisResults.size() == 0) {
			return null;
		}
		MultiDumpAnalysisResult multiDumpAnalysisResult = new MultiDumpAnalysisResult();
		multiDumpAnalysisResult.setAnalysisResults(analysisResults);
		multiDumpAnalysisResult.setFilteredAnalysisResults(filterResults(analysisResults));
		multiDumpAnalysisResult.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.MULTIPLE_DUMP));

		applyThreadMillPattern(multiDumpAnalysisResult);
		applyAtherosclerosisPattern(multiDumpAnalysisResult);
		applyContinuedWaitingPattern(multiDumpAnalysisResult);
		applyContinuedTimedWaitingPattern(multiDumpAnalysisResult);
		applySocketReadPattern(multiDumpAnalysisResult);
		// Call trees are built from the full list, while buildLoopingThreadsMap in
		// SameStateThreadsComparator prefers the filtered list.
		applyCallTreePattern(multiDumpAnalysisResult);

		return multiDumpAnalysisResult;
	}

	/**
	 * Any exception while grouping, for example from a result whose getThreadDump() returns null,
	 * is logged, and the caller's original list is returned unfiltered.
	 */
	public static List<AnalysisResult> filterResults(List<AnalysisResult> originalResults) {
		try {
			List<AnalysisResult> clonedResults = clone(originalResults);
			Map<Integer, List<AnalysisResult>> groups = groupByTimeStamp(clonedResults);
			return selectGroup(groups, clonedResults);
		} catch (Exception e) {
			s_logger.error("Failed to filter analysis results: " + ExceptionUtil.getDetails(e));
			return originalResults;
		}
	}

	/**
	 * Produces a new list holding the same AnalysisResult references; the elements themselves are
	 * shared, not copied.
	 */
	private static List<AnalysisResult> clone(List<AnalysisResult> originalResults) {
		List<AnalysisResult> clonedResults = new ArrayList<AnalysisResult>(originalResults.size());
		for (AnalysisResult originalResult : originalResults) {
			clonedResults.add(originalResult);
		}
		return clonedResults;
	}

	/**
	 * Only the first timestamped result sets lastTimeStamp, so every later result is measured
	 * against that first time, not against its predecessor. For times 0s, 30s, 90s and 100s the
	 * groups are 1, 1, 2 and 3, because 100s lies 100 seconds from the first. Results without a
	 * timestamp go to NULL_GROUP_COUNTER wherever they appear.
	 */
	private static Map<Integer, List<AnalysisResult>> groupByTimeStamp(List<AnalysisResult> analysisResults) {
		Map<Integer, List<AnalysisResult>> groups = new HashMap<Integer, List<AnalysisResult>>();
		long lastTimeStamp = -1;
		int groupCounter = 0;
		for (AnalysisResult analysisResult : analysisResults) {
			if (analysisResult.getThreadDump().getTimestamp() == null) {
				addToGroup(groups, NULL_GROUP_COUNTER, analysisResult);
				continue;
			}
			long currentTimeStamp = analysisResult.getThreadDump().getTimestamp().getTimeInMillis();
			if (lastTimeStamp == -1) {
				lastTimeStamp = currentTimeStamp;
				addToGroup(groups, ++groupCounter, analysisResult);
				continue;
			}
			if (Math.abs(currentTimeStamp - lastTimeStamp) < SAME_GROUP_THRESHOLD_MS) {
				addToGroup(groups, groupCounter, analysisResult);
				continue;
			}
			addToGroup(groups, ++groupCounter, analysisResult);
		}
		return groups;
	}

	/**
	 * Creates the group's list on first use, then appends, which keeps input order inside each
	 * group.
	 */
	private static void addToGroup(Map<Integer, List<AnalysisResult>> groups, int groupId, AnalysisResult result) {
		List<AnalysisResult> currentResults = groups.get(groupId);
		if (currentResults == null) {
			currentResults = new ArrayList<AnalysisResult>();
			groups.put(groupId, currentResults);
		}
		currentResults.add(result);
	}

	/**
	 * Sorts in place, putting results whose dump has no timestamp before timed ones; failures are
	 * logged instead of thrown.
	 */
	public static void sortByTimestamp(List<AnalysisResult> analysisResults) {
		try {
			Collections.sort(analysisResults, new Comparator<AnalysisResult>() {
				public int compare(AnalysisResult o1, AnalysisResult o2) {
					if (o1.getThreadDump().getTimestamp() == null || o2.getThreadDump().getTimestamp() == null) {
						return o1.getThreadDump().getTimestamp() == null
								? (o2.getThreadDump().getTimestamp() == null ? 0 : -1) : 1;
					}
					return o1.getThreadDump().getTimestamp().compareTo(o2.getThreadDump().getTimestamp());
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort results by timestamps: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same ordering as sortByTimestamp, applied directly to ThreadDump objects.
	 */
	public static void sortDumspsByTimestamp(List<ThreadDump> threadDumps) {
		try {
			Collections.sort(threadDumps, new Comparator<ThreadDump>() {
				public int compare(ThreadDump o1, ThreadDump o2) {
					if (o1.getTimestamp() == null || o2.getTimestamp() == null) {
						return o1.getTimestamp() == null ? (o2.getTimestamp() == null ? 0 : -1) : 1;
					}
					return o1.getTimestamp().compareTo(o2.getTimestamp());
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort results by timestamps: " + ExceptionUtil.getDetails(e));
		}
	}

	public static List<AnalysisResult> selectGroup(Map<Integer, List<AnalysisResult>> groups,
			List<AnalysisResult> originalResults) {
		// When there are as many groups as results, each group holds exactly one result, so no
		// group dominates and the whole list is kept. This also covers empty input, where both
		// sizes are zero.
		if (originalResults.size() == groups.size()) {
			return originalResults;
		}
		Iterator<Integer> groupIdIterator = groups.keySet().iterator();
		int largestGroupId = -1;
		int largestGroupSize = -1;
		while (groupIdIterator.hasNext()) {
			Integer groupId = groupIdIterator.next();
			int currentGroupSize = groups.get(groupId).size();
			// The strict comparison keeps the first group seen among groups of equal size, and
			// which one that is depends on HashMap iteration order. The null-timestamp group can
			// win like any other.
			if (currentGroupSize > largestGroupSize) {
				largestGroupSize = currentGroupSize;
				largestGroupId = groupId;
			}
		}
		return groups.get(largestGroupId);
	}

	private void applyThreadMillPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		LoopingThreadsComparator loopingThreadsAnalyzer = new LoopingThreadsComparator();
		// analyze returns Object, so this unchecked cast relies on the comparator returning a map
		// of thread lists.
		Map<String, List<FThread>> loopingThreads = (Map<String, List<FThread>>) loopingThreadsAnalyzer
				.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setLoopingThreads(loopingThreads);
	}

	private void applySocketReadPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		SocketReadThreadsComparator SocketComparator = new SocketReadThreadsComparator();
		// The return value is ignored; this pass changes the looping and blocked maps already
		// stored on the result.
		SocketComparator.analyze(multiDumpAnalysisResult);
	}

	private void applyAtherosclerosisPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		BlockedThreadsComparator blockedThreadsAnalyzer = new BlockedThreadsComparator();
		Map<String, List<FThread>> blockedThreads = (Map<String, List<FThread>>) blockedThreadsAnalyzer
				.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setBlockedThreads(blockedThreads);
	}

	private void applyContinuedWaitingPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		WaitingThreadsComparator waitingThreadsAnalyzer = new WaitingThreadsComparator();
		Map<String, List<FThread>> waitingThreads = (Map<String, List<FThread>>) waitingThreadsAnalyzer
				.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setWaitingThreads(waitingThreads);
	}

	private void applyContinuedTimedWaitingPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		TimedWaitingThreadsComparator timedWaitingAnalyzer = new TimedWaitingThreadsComparator();
		Map<String, List<FThread>> timedWaitingThreads = (Map<String, List<FThread>>) timedWaitingAnalyzer
				.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setTimedWaitingThreads(timedWaitingThreads);
	}

	private void applyCallTreePattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		GlobalCallTreeBuilder callTreeBuilder = new GlobalCallTreeBuilderBottomUp();
		Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(multiDumpAnalysisResult.getAnalysisResults());
		multiDumpAnalysisResult.setCallTreeBottomUp(callTree);
		
		callTreeBuilder = new GlobalCallTreeBuilderTopDown();
		Node<CallTreeLine> topDowncallTree = callTreeBuilder.buildCallTree(multiDumpAnalysisResult.getAnalysisResults());
		multiDumpAnalysisResult.setCallTreeTopDown(topDowncallTree);
	}

}
