/*
 * Renders JVM heap statistics as HTML table rows, each holding a label, the current size and the
 * peak size formatted by BytesFormatter. Rows appear only for regions with a positive size. A
 * combined young-plus-old row is used when both generation sizes are zero, and perm gen or
 * metaspace each add a Total row built from getHeapSize or getPeakHeapSize. A null stats object or
 * any exception gives an empty string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapStatsHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(HeapStatsHTMLBuilder.class);

	public static String toHeapStatsContent(JVMHeapStats heapStats) {
		try {
			StringBuilder builder = new StringBuilder();
			if (heapStats == null) {
				return "";
			}
			if (heapStats.getYoungGenSize() > 0) {
				builder.append("<tr><td>").append("Young Generation <br/></td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getYoungGenSize())).append("</td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getPeakYoungGenSize())).append("</td>")
						.append("</tr>");
			}
			if (heapStats.getOldGenSize() > 0) {
				builder.append("<tr><td>").append("Old Generation <br/></td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getOldGenSize())).append("</td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getPeakOldGenSize())).append("</td>").append("</tr>");
			}
			// Shown only when neither generation is reported on its own, so the heap is not listed
			// twice.
			if (heapStats.getYoungGenSize() == 0 && heapStats.getOldGenSize() == 0 && heapStats.getOverallSize() > 0) {
				builder.append("<tr><td>").append("Young + Old Gen <br/></td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getOverallSize())).append("</td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getPeakOverallSize())).append("</td>").append("</tr>");
			}
			if (heapStats.getPermGenSize() > 0) {
				builder.append("<tr><td>Perm Generation <br/></td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getPermGenSize())).append("</td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getPeakPermGenSize())).append("</td>").append("</tr>");
				// Total is heap plus perm, e.g. overall 0, young 256 MB, old 768 MB and perm 64 MB
				// gives 1088 MB; the peak cell sums the peak values the same way.
				builder.append("<tr><td>Total <br/></td><td align='center'>")
						.append(BytesFormatter
								.toString(getHeapSize(heapStats) + heapStats.getPermGenSize()))
						.append("</td><td align='center'>")
						.append(BytesFormatter.toString(
								getPeakHeapSize(heapStats) + heapStats.getPeakPermGenSize()))
						.append("</td>").append("</tr>");
			}
			if (heapStats.getMetaSpaceSize() > 0) {
				builder.append("<tr><td>Meta Space <br/></td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getMetaSpaceSize())).append("</td><td align='center'>")
						.append(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize())).append("</td>")
						.append("</tr>");
				// If perm gen and metaspace are both positive, a second Total row follows, this
				// one heap plus metaspace.
				builder.append("<tr><td>Total <br/></td><td align='center'>")
						.append(BytesFormatter.toString(
								getHeapSize(heapStats) + heapStats.getMetaSpaceSize()))
						.append("</td><td align='center'>")
						.append(BytesFormatter.toString(
								getPeakHeapSize(heapStats) + heapStats.getPeakMetaSpaceSize()))
						.append("</td>").append("</tr>");
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Prefers the overall size and falls back to young plus old only when it is exactly zero; that
	 * sum is 0 if those are zero too.
	 */
	public static Long getHeapSize(JVMHeapStats heapStats) {
		if (heapStats.getOverallSize() != 0L) {
			return heapStats.getOverallSize();
		}
		return heapStats.getYoungGenSize() + heapStats.getOldGenSize();
	}

	/**
	 * Same rule as getHeapSize, applied to the peak values.
	 */
	public static Long getPeakHeapSize(JVMHeapStats heapStats) {
		if (heapStats.getPeakOverallSize() != 0L) {
			return heapStats.getPeakOverallSize();
		}
		return heapStats.getPeakYoungGenSize() + heapStats.getPeakOldGenSize();
	}

}
