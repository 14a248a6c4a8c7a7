package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/**
	 * Full stack trace of the throwable, causes included.
	 */
	public static String getDetails(Throwable e) {

		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * One line: the exception's class and message, and where it was thrown.
	 */
	public static String getBriefDetails(Throwable e) {

		if (e == null) {
			return "";
		}
		StringBuilder details = new StringBuilder(e.toString());
		StackTraceElement[] trace = e.getStackTrace();
		if (trace != null && trace.length > 0) {
			details.append(" at ").append(trace[0]);
		}
		return details.toString();
	}
}
