/*
 * Checks what ThreadDumpAnalysisOrchestrator finds in a dump: deadlocks, chains of blocked
 * threads, groupings by stack, method, daemon flag and state, runnable application threads,
 * circular deadlocks and a blocked finalizer. Most tests analyse a parsed resource through
 * FastThreadTestSupport.analyze. The last test builds a dump by hand with the private thread
 * helper, where each thread holds at most one lock and waits for at most one.
 */
package com.renvalor.fastthread.analyzer;

import static com.renvalor.fastthread.FastThreadTestSupport.analyze;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.tree.Node;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ThreadDumpAnalysisOrchestratorTest {

	@Test
	void deadlockBetweenTwoThreads() throws Exception {
		AnalysisResult result = analyze("jstack-deadlock.txt");
		assertEquals(1, result.getDeadLocks().size());
		BlockerBlocked deadLock = result.getDeadLocks().get(0);
		// Joining the two names pins down both roles at once: dl-1 is the blocked thread and dl-2
		// the blocker.
		assertEquals("dl-1dl-2", deadLock.getBlockeds().get(0).getName() + deadLock.getBlocker().getName());
		// already reported as a deadlock, so no circular one
		assertTrue(result.getCircularDeadLocks().isEmpty());
		// The same analysis also sorts out the GC threads, and five of them are expected in this
		// dump.
		assertEquals(5, result.getGCThreads().size());
	}

	@Test
	void threadBlockedBehindADeadlockedThread() throws Exception {
		AnalysisResult result = analyze("jstack-deadlock-top.txt");
		Node<FThread> root = result.getTransitiveLocks().stream().filter(n -> n.getEntity().getName().equals("dl-1")).findFirst().get();
		// A transitive-lock tree is rooted at the thread that holds the lock. Here dl-1's children
		// are its deadlock partner and one more thread that waits only on dl-1.
		assertEquals(Set.of("dl-2", "behind-dl-1"), root.getChildNodes().stream().map(n -> n.getEntity().getName()).collect(Collectors.toSet()));
	}

	@Test
	void threadsBlockedOnOneLock() throws Exception {
		AnalysisResult result = analyze("jstack-blocked.txt");
		// All blocked threads wait on one lock, so the map has a single entry whose blocker is
		// holder and which lists three waiting threads.
		assertEquals(1, result.getBlockedThreadsMap().size());
		BlockerBlocked blocked = result.getBlockedThreadsMap().values().iterator().next();
		assertEquals("holder", blocked.getBlocker().getName());
		assertEquals(3, blocked.getBlockeds().size());
		Node<FThread> root = result.getTransitiveLocks().get(0);
		assertEquals("holder", root.getEntity().getName());
		assertEquals(3, ThreadUtil.totalNodeCount(root));
		assertTrue(result.getDeadLocks().isEmpty());
	}

	@Test
	void manyThreadsInOneStackAndDaemonStatus() throws Exception {
		AnalysisResult result = analyze("jstack-blocked.txt");
		// Only blocked-1 and blocked-2 share an identical stack, and they come back in the order
		// the dump lists them.
		List<String> repeating = result.getSameStackTraceObjects().get(0).getThreads().stream().map(FThread::getName).collect(Collectors.toList());
		assertEquals(List.of("blocked-1", "blocked-2"), repeating);
		assertEquals("java.lang.Object.wait", result.getSameMethodThreads().get(0).getType());
		// Daemon grouping uses the strings "true" and "false" as its types. The 12 and 9 groups
		// add up to the dump's 21 threads.
		SameTypeThreads daemons = result.getThreadsDaemonStatus().stream().filter(s -> s.getType().equals("true")).findFirst().get();
		assertEquals(12, daemons.getThreads().size());
		assertEquals(9, result.getThreadsDaemonStatus().stream().filter(s -> s.getType().equals("false")).findFirst().get().getThreads().size());
		assertEquals("RUNNABLE", result.getThreadStates().get(0).getType());
	}

	@Test
	void realRunnableLeavesOutSocketReadsAndJVMThreads() throws Exception {
		AnalysisResult result = analyze("jstack-blocked.txt");
		// Of all the RUNNABLE threads, only spinner counts as really running application work, and
		// its top method heads the list of CPU-consuming methods.
		assertEquals(List.of("spinner"), result.getRealRunnableAppThreads().stream().map(FThread::getName).collect(Collectors.toList()));
		assertEquals("Demo.lambda$main$3", result.getCPUConsumingMethods().get(0).getType());
	}

	@Test
	void circularDeadlockOfThreeThreadsAndBlockedFinalizer() {
		ThreadDump dump = new ThreadDump();
		// a holds 1 and waits for 2, b holds 2 and waits for 3, c holds 3 and waits for 1. The
		// waits form a three-thread cycle, a to b to c and back to a, with no pair that waits on
		// each other.
		FThread a = thread(dump, "a", "1", "2"), b = thread(dump, "b", "2", "3"), c = thread(dump, "c", "3", "1");
		// The Finalizer thread waits for lock 4, which busy holds, so busy becomes the root of the
		// blocked-finalizer tree with Finalizer as its child.
		FThread finalizer = thread(dump, "Finalizer", null, "4");
		thread(dump, "busy", "4", null);
		AnalysisResult result = new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null);
		// A cycle of three threads is reported only as a circular deadlock, never as a deadlock.
		assertTrue(result.getDeadLocks().isEmpty());
		assertEquals(1, result.getCircularDeadLocks().size());
		assertTrue(result.getCircularDeadLocks().get(0).containsAll(List.of(a, b, c)));
		assertEquals("busy", result.getBlockedFinalizerRootNodes().get(0).getEntity().getName());
		assertEquals(finalizer, result.getBlockedFinalizerRootNodes().get(0).getChildNodes().get(0).getEntity());
		assertNull(result.getNomadFinalizer());
	}

	/**
	 * A thread that waits for something is marked BLOCKED and otherwise RUNNABLE. It gets one
	 * stack line named after the thread, so every built thread has a stack trace. Each lock's
	 * second argument is the id wrapped in angle brackets.
	 */
	private static FThread thread(ThreadDump dump, String name, String holds, String waitsFor) {
		FThread thread = new FThread();
		thread.setName(name);
		thread.setState(waitsFor == null ? ThreadState.RUNNABLE : ThreadState.BLOCKED);
		thread.addStackTraceLine("at x." + name + "(X.java:1)");
		if (holds != null) {
			thread.addheldLock(new Lock(holds, "<" + holds + ">"));
		}
		if (waitsFor != null) {
			thread.addWaitingLock(new Lock(waitsFor, "<" + waitsFor + ">"));
		}
		dump.getThreads().add(thread);
		return thread;
	}
}
