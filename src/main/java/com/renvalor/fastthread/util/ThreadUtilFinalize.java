package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

/** Finds the JVM's Finalizer thread and the class whose finalize() it runs. */
public class ThreadUtilFinalize {
	public static final String FINALIZER = "Finalizer";

	public static FThread getFinalizerThread(ThreadDump threadDump) {
		if (threadDump == null) {
			return null;
		}
		for (FThread thread : threadDump.getThreads()) {
			if (FINALIZER.equals(thread.getName())) {
				return thread;
			}
		}
		return null;
	}

	/** The class of the first frame calling a finalize() method, e.g. "com.acme.Pool" for "at com.acme.Pool.finalize(Pool.java:12)". */
	public static String getFinalizeClass(FThread thread) {
		if (thread == null || thread.getStackTrace() == null) {
			return null;
		}
		for (String line : thread.getStackTrace().getStackLines()) {
			int at = line.indexOf(".finalize(");
			if (line.startsWith("at ") && at != -1) {
				return line.substring(3, at);
			}
		}
		return null;
	}
}
