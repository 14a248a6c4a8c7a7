/*
 * Checks what FastThreadParserOrchestrator reads from the text of thread dumps in several formats:
 * thread count, file name, timestamp, states, stacks, locks and the heap summary. The resource
 * tests go through FastThreadTestSupport. The format tests pass inline lines and first assert
 * which parser ParserFactory.chooseRightParser picks for them. The last test covers input that
 * holds no dump.
 */
package com.renvalor.fastthread.parser;

import static com.renvalor.fastthread.FastThreadTestSupport.lines;
import static com.renvalor.fastthread.FastThreadTestSupport.parse;
import static com.renvalor.fastthread.FastThreadTestSupport.thread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FastThreadParserOrchestratorTest {

	@Test
	void jstackDumpGivesThreadsStatesStacksAndLocks() throws Exception {
		List<ThreadDump> dumps = parse("jstack-blocked.txt");
		assertEquals(1, dumps.size());
		ThreadDump dump = dumps.get(0);
		assertEquals(21, dump.getThreads().size());
		assertEquals("jstack-blocked.txt", dump.getFileName());
		// Only the time of day from the dump header is kept in the short timestamp.
		assertEquals("02:34:33", dump.getTimestampShortString());
		FThread blocked = thread(dump, "blocked-1"), holder = thread(dump, "holder");
		assertEquals(ThreadState.BLOCKED, blocked.getState());
		assertEquals("0x00000000fc087048", blocked.getWaitingLocks().get(0).getLockId());
		// The waiting thread and the holding thread end up with equal Lock objects for address
		// 0x00000000fc087048, which is how the analyser later links blocker and blocked.
		assertEquals(blocked.getWaitingLocks().get(0), holder.getHeldLocks().get(0));
		assertEquals(ThreadState.TIMED_WAITING, holder.getState());
		assertEquals("at java.lang.Thread.sleep(java.base@17.0.15/Native Method)", holder.getStackTrace().getStackLines().get(0));
		// Lock lines such as "- locked <...>" stay in the stack as their own lines, so the frame
		// at index 3 is a lock line and not a method frame.
		assertEquals("- locked <0x00000000fc087048> (a java.lang.Object)", holder.getStackTrace().getStackLines().get(3));
		assertEquals(ThreadState.WAITING, thread(dump, "waiter").getState());
		assertTrue(thread(dump, "waiter").isDaemon());
		assertEquals(ThreadState.RUNNABLE, thread(dump, "spinner").getState());
		// The native id is kept as the hex text from nid=.
		assertEquals("0x74ba", thread(dump, "spinner").getNativeId());
		// "Locked ownable synchronizers: - None" is no stack line; threads without one take the state after nid=
		assertNull(thread(dump, "Signal Dispatcher").getStackTrace());
		assertEquals(ThreadState.RUNNABLE, thread(dump, "VM Thread").getState());
	}

	@Test
	void severalDumpsInOneFileWithHeapSummary() throws Exception {
		List<ThreadDump> dumps = parse("sigquit-three-dumps.txt");
		// When one file holds several dumps, each one is named after the file plus a 1-based
		// number.
		assertEquals(Arrays.asList("sigquit-three-dumps.txt-1", "sigquit-three-dumps.txt-2", "sigquit-three-dumps.txt-3"),
				dumps.stream().map(ThreadDump::getFileName).collect(Collectors.toList()));
		ThreadDump last = dumps.get(2);
		assertEquals(21, last.getThreads().size());
		// Each heap figure is the K value printed in the summary that follows the third dump.
		assertEquals(19648L, last.getHeapStats().getYoungGenSize());
		assertEquals(2454L, last.getHeapStats().getPeakYoungGenSize());
		assertEquals(43712L, last.getHeapStats().getOldGenSize());
		assertEquals(768L, last.getHeapStats().getMetaSpaceSize());
		assertEquals(603L, last.getHeapStats().getPeakMetaSpaceSize());
	}

	@Test
	void deadlockReportIsNotReadIntoTheLastThread() throws Exception {
		ThreadDump dump = parse("jstack-deadlock.txt").get(0);
		FThread last = dump.getThreads().get(dump.getThreads().size() - 1);
		// The deadlock report at the end of the file repeats waiting-to-lock lines. The last
		// thread must get none of them, while dl-1 keeps exactly its own single waiting lock.
		assertNull(last.getWaitingLocks());
		assertEquals(1, thread(dump, "dl-1").getWaitingLocks().size());
	}

	@Test
	void classicHotSpotFormat() throws Exception {
		// as Java 8 prints it: no cpu= and elapsed= tokens
		List<String> lines = lines("jstack-blocked.txt").stream().map(l -> l.replaceAll(" cpu=\\S+ elapsed=\\S+", "")).collect(Collectors.toList());
		assertTrue(ParserFactory.chooseRightParser(lines) instanceof ThreadLineParser1);
		ThreadDump dump = new FastThreadParserOrchestrator().parse(lines, "java8.txt").get(0);
		assertEquals(21, dump.getThreads().size());
		// In this format the thread id is the hex value from tid=.
		assertEquals("0x00007fcef80c1b60", thread(dump, "blocked-1").getThreadId());
		assertEquals(ThreadState.BLOCKED, thread(dump, "blocked-1").getState());
	}

	@Test
	void jrockitFormat() {
		// The third line's "alive, in native" is read as RUNNABLE, and the last line's "sleeping,
		// native_waiting" as TIMED_WAITING. Only the two indented "at" lines become Main Thread's
		// stack.
		List<String> lines = Arrays.asList("===== FULL THREAD DUMP ===============", "Mon Feb 28 10:30:26 2011",
				"\"Main Thread\" id=1 idx=0x4 tid=4088 prio=5 alive, in native", "    at java/lang/Thread.sleep(J)V(Native Method)",
				"    at Demo.main(Demo.java:10)", "\"Thread-7(3)\" id=76 idx=0xba0 prio=0 tid=0x0000000040449700 sleeping, native_waiting");
		assertTrue(ParserFactory.chooseRightParser(lines) instanceof ThreadLineParser5JRockit);
		ThreadDump dump = new FastThreadParserOrchestrator().parse(lines, "jrockit.txt").get(0);
		assertEquals(2, dump.getThreads().size());
		assertEquals(ThreadState.RUNNABLE, thread(dump, "Main Thread").getState());
		assertEquals(2, thread(dump, "Main Thread").getStackTrace().getStackLines().size());
		assertEquals(ThreadState.TIMED_WAITING, thread(dump, "Thread-7(3)").getState());
	}

	@Test
	void groupNamePriorityFormat() {
		// Each thread line reads group,name,priority. A thread in the system group, such as
		// Reference Handler, is marked daemon.
		List<String> lines = Arrays.asList("Thread Dump", "main,main,5", "    at java.lang.Thread.sleep(Native Method)", "system,Reference Handler,10",
				"    at java.lang.Object.wait(Native Method)");
		assertTrue(ParserFactory.chooseRightParser(lines) instanceof ThreadLineParser14ServiceNow);
		ThreadDump dump = new FastThreadParserOrchestrator().parse(lines, "sn.txt").get(0);
		assertEquals(2, dump.getThreads().size());
		assertTrue(thread(dump, "Reference Handler").isDaemon());
		assertEquals("10", thread(dump, "Reference Handler").getPriority());
	}

	@Test
	void noThreadDumpGivesNoDumpsAndOneLineGivesTheLineBreakError() {
		// Text with no thread in it gives an empty list and no exception. A single line of input
		// throws IllegalStateException instead.
		assertTrue(new FastThreadParserOrchestrator().parse(Arrays.asList("hello", "no threads here"), "a.txt").isEmpty());
		assertThrows(IllegalStateException.class, () -> new FastThreadParserOrchestrator().parse(Arrays.asList("one line"), "a.txt"));
	}
}
