package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

/** Rules about threads shared by the analyzers, comparators and reporters. */
public class ThreadUtil {
	/** Methods in which a RUNNABLE thread in fact waits in native code for I/O or a signal. */
	public static final String[] NATIVE_WAIT_METHODS = { "socketRead0", "socketAccept", "accept0", "epollWait", "EPoll.wait", "Net.poll", "Net.accept",
			"poll0", "readBytes", "waitForReferencePendingList", "kevent0", "select0", "doSelect", "ServerSocketChannelImpl.accept", "FileDispatcherImpl.read0", "SocketDispatcher.read0" };
	/** Frames that mean a thread reads from a socket. */
	public static final String[] SOCKET_READ_METHODS = { "SocketInputStream.socketRead", "SocketInputStream.read", "NioSocketImpl.read", "NioSocketImpl.timedRead",
			"NioSocketImpl.implRead", "SocketDispatcher.read", "socketRead0" };
	/** Names of threads the JVM itself runs. */
	public static final String[] JVM_THREAD_NAMES = { "VM Thread", "VM Periodic Task Thread", "Signal Dispatcher", "Attach Listener", "Service Thread",
			"C1 CompilerThread", "C2 CompilerThread", "Sweeper thread", "Monitor Deflation Thread", "Notification Thread", "Reference Handler", "Finalizer",
			"Common-Cleaner", "Surrogate Locker Thread", "JVMCI", "GC Thread", "GC task thread", "G1 ", "Gang worker", "Concurrent Mark-Sweep" };
	public static final String[] SESSION_KEYS = { "ComparativeAnalysisResult", "threadDumpsContent", "originalFileNames" };
	public static final String RESULT_KEY = "fastThreadAnalysisResult";

	/** The frame the thread runs, without "at " and its source, e.g. "java.lang.Thread.sleep"; null without frames. */
	public static String getCurrentMethodName(FThread thread) {
		String frame = topFrame(thread);
		if (frame == null) {
			return null;
		}
		int bracket = frame.indexOf('(');
		return bracket == -1 ? frame : frame.substring(0, bracket);
	}

	/** The frame the thread runs with its source, e.g. "java.lang.Thread.sleep(java.base@17/Native Method)". */
	public static String getUICurrentMethodName(FThread thread) {
		return topFrame(thread);
	}

	private static String topFrame(FThread thread) {
		if (thread == null || thread.getStackTrace() == null) {
			return null;
		}
		for (String line : thread.getStackTrace().getStackLines()) {
			if (line.startsWith("at ")) {
				return line.substring(3).trim();
			}
		}
		return null;
	}

	/** The last class and method of a method name: "java.lang.Thread.sleep" gives "Thread.sleep". */
	public static String trimmedMethodName(String methodName) {
		if (methodName == null) {
			return null;
		}
		int last = methodName.lastIndexOf('.');
		int previous = last <= 0 ? -1 : methodName.lastIndexOf('.', last - 1);
		return methodName.substring(previous + 1);
	}

	public static boolean isNativeMethod(String methodName) {
		return containsAny(methodName, NATIVE_WAIT_METHODS);
	}

	public static boolean isSocketReadThread(String methodName) {
		return containsAny(methodName, SOCKET_READ_METHODS);
	}

	/** A thread reading a socket in any of its top three frames. */
	public static boolean isSocketReadThread(FThread thread) {
		if (thread.getStackTrace() == null) {
			return false;
		}
		int frames = 0;
		for (String line : thread.getStackTrace().getStackLines()) {
			if (line.startsWith("at ") && frames++ < 3 && isSocketReadThread(line)) {
				return true;
			}
		}
		return false;
	}

	/** Threads serving RMI calls (their socket reads are idle connections, not stuck calls). */
	public static boolean isRMIThread(List<FThread> threads) {
		if (threads == null || threads.isEmpty()) {
			return false;
		}
		FThread thread = threads.get(0);
		if (thread.getName() != null && thread.getName().startsWith("RMI ")) {
			return true;
		}
		return thread.getStackTrace() != null && thread.getStackTrace().toString().contains("sun.rmi.transport");
	}

	/** A RUNNABLE thread that waits in a native method rather than uses CPU. */
	public static boolean isMisleadingRunnableThread(FThread thread) {
		return thread.getState() == ThreadState.RUNNABLE && isNativeMethod(getCurrentMethodName(thread));
	}

	/** A thread of the JVM itself: no Java frames, or a name the JVM gives its threads. */
	public static boolean isJVMThread(FThread thread) {
		if (thread.getStackTrace() == null || thread.getStackTrace().getStackLines().isEmpty()) {
			return true;
		}
		return thread.getName() != null && startsWithAny(thread.getName(), JVM_THREAD_NAMES);
	}

	public static List<FThread> getRunnableThreads(List<SameTypeThreads> threadStates) {
		if (threadStates != null) {
			for (SameTypeThreads sameState : threadStates) {
				if (ThreadState.RUNNABLE.toString().equals(sameState.getType())) {
					return sameState.getThreads();
				}
			}
		}
		return Collections.emptyList();
	}

	/** The number of nodes below the given one, at any depth. */
	public static int totalNodeCount(Node<?> node) {
		if (node == null || node.getChildNodes() == null) {
			return 0;
		}
		int count = 0;
		for (Node<?> child : node.getChildNodes()) {
			count += 1 + totalNodeCount(child);
		}
		return count;
	}

	public static boolean isForcedDump(MultiDumpAnalysisResult multiResult, AnalysisResult result) {
		if (multiResult != null) {
			return multiResult.isForcedDump();
		}
		return result != null && result.getThreadDump() != null && result.getThreadDump().isForcedThreadDump();
	}

	/** Whether the analysis rests on dumps that had threads. */
	public static boolean isResultCorrect(MultiDumpAnalysisResult multiResult, AnalysisResult result) {
		List<AnalysisResult> results = new ArrayList<>();
		if (multiResult != null && multiResult.getAnalysisResults() != null) {
			results.addAll(multiResult.getAnalysisResults());
		} else if (result != null) {
			results.add(result);
		}
		for (AnalysisResult aResult : results) {
			if (aResult.getThreadDump() == null || aResult.getThreadDump().getThreads().isEmpty()) {
				return false;
			}
		}
		return !results.isEmpty();
	}

	/** Drops the thread dump reports a former upload left in the session. */
	public static void clearSession(HttpSession session) {
		if (session == null) {
			return;
		}
		for (String key : SESSION_KEYS) {
			session.removeAttribute(key);
		}
		for (String name : Collections.list(session.getAttributeNames())) {
			if (name.startsWith(RESULT_KEY)) {
				session.removeAttribute(name);
			}
		}
	}

	private static boolean containsAny(String text, String[] parts) {
		if (text == null) {
			return false;
		}
		for (String part : parts) {
			if (text.contains(part)) {
				return true;
			}
		}
		return false;
	}

	private static boolean startsWithAny(String text, String[] prefixes) {
		for (String prefix : prefixes) {
			if (text.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
