/*
 * Runs the analyser on each of the three dumps in one file and passes the results to
 * FastThreadComparatorOrchestrator.compare. It checks how threads are grouped, by their top
 * method, into looping, blocked, waiting and timed-waiting maps across the dumps. The second test
 * edits one thread's stack in the last dump before comparing, to show that a stack which changes
 * is not counted as looping.
 */
package com.renvalor.fastthread.comparator;

import static com.renvalor.fastthread.FastThreadTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FastThreadComparatorOrchestratorTest {

	@Test
	void threeDumpsOfOneProgram() throws Exception {
		List<AnalysisResult> results = new ArrayList<>();
		for (ThreadDump dump : parse("sigquit-three-dumps.txt")) {
			// Each dump is analysed separately and in file order, because compare works on the
			// list of per-dump results.
			results.add(new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null));
		}
		MultiDumpAnalysisResult multi = new FastThreadComparatorOrchestrator().compare(results);
		// Every map is keyed by the name of a top method. spinner keeps the same stack in all
		// three dumps, so it counts as looping.
		assertEquals(List.of("spinner"), names(multi.getLoopingThreads(), "Demo.lambda$main$3"));
		// a socket read that never ends is moved from the looping to the blocked threads
		assertEquals(List.of("socket-reader"), names(multi.getBlockedThreads(), "sun.nio.ch.SocketDispatcher.read0"));
		assertFalse(multi.getLoopingThreads().containsKey("sun.nio.ch.SocketDispatcher.read0"));
		// Threads in each group are listed in dump order.
		assertEquals(List.of("blocked-1", "blocked-2"), names(multi.getBlockedThreads(), "Demo.lambda$main$1"));
		assertEquals(List.of("waiter", "Finalizer"), names(multi.getWaitingThreads(), "java.lang.Object.wait"));
		assertTrue(names(multi.getTimedWaitingThreads(), "java.lang.Thread.sleep").contains("holder"));
		// the threads with frames, 11 in each dump
		assertEquals(33, multi.getCallTreeBottomUp().getEntity().getCount());
	}

	@Test
	void threadWhoseStackChangesIsNoLooper() throws Exception {
		List<AnalysisResult> results = new ArrayList<>();
		for (ThreadDump dump : parse("sigquit-three-dumps.txt")) {
			results.add(new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null));
		}
		FThread spinner = results.get(2).getThreadDump().getThreads().stream().filter(t -> t.getName().equals("spinner")).findFirst().get();
		// Only the top stack line of spinner in the third dump is replaced, and that one change is
		// enough to take its method out of the looping map.
		spinner.getStackTrace().getStackLines().set(0, "at Demo.other(Demo.java:1)");
		assertFalse(new FastThreadComparatorOrchestrator().compare(results).getLoopingThreads().containsKey("Demo.lambda$main$3"));
	}

	private static List<String> names(Map<String, List<FThread>> threads, String method) {
		// If a method is not in the map, get returns null and the stream call throws, so a missing
		// key fails the test instead of giving an empty list.
		return threads.get(method).stream().map(FThread::getName).collect(Collectors.toList());
	}
}
