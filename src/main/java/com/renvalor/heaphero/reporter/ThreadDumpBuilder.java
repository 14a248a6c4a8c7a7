package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.ThreadStack;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The threads of a heap dump as a thread dump: as text in the usual thread dump layout, and as
 * HTML.
 */
public class ThreadDumpBuilder {

	public static String buildTextThreadReport(HeapStats hs) {
		StringBuilder b = new StringBuilder();
		for (ThreadStack ts : hs.heap.threadStacksTable.values()) {
			b.append('"').append(ts.getName(hs.heap)).append("\" #").append(ts.threadSerial).append('\n');
			b.append("   java.lang.Thread.State: ").append(state(hs.heap, ts)).append('\n');
			ts.frames.forEach(frame -> b.append("\tat ").append(frame).append('\n'));
			b.append('\n');
		}
		return b.toString();
	}

	public static String buildHTMLThreadReport(HeapStats hs) {
		StringBuilder b = new StringBuilder();
		for (ThreadStack ts : hs.heap.threadStacksTable.values()) {
			b.append("<p><b>").append(StringEscapeUtils.escapeHtml4(ts.getName(hs.heap))).append("</b> ").append(state(hs.heap, ts));
			ts.frames.forEach(frame -> b.append("<br/>&nbsp;&nbsp;at ").append(StringEscapeUtils.escapeHtml4(frame)));
			b.append("</p>");
		}
		return b.toString();
	}

	/**
	 * The Thread object's threadStatus (JVMTI state bits) as a Thread.State name; RUNNABLE when the
	 * field can't be read.
	 */
	private static String state(Heap heap, ThreadStack ts) {
		JObject thread = heap.getJObject(ts.threadObjId);
		int idx = thread == null ? -1 : thread.getClazz().getLastDefinedFieldIdxForNameAsOption("threadStatus").orElse(-1);
		if (idx < 0) {
			return "RUNNABLE";
		}
		long status = thread.readField(idx);
		if ((status & 0x1) == 0) {
			return (status & 0x2) != 0 ? "TERMINATED" : "NEW";
		}
		if ((status & 0x400) != 0) {
			return "BLOCKED";
		}
		if ((status & 0x10) != 0) {
			return "WAITING";
		}
		return (status & 0x20) != 0 ? "TIMED_WAITING" : "RUNNABLE";
	}
}
