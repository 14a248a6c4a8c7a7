package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Icons, line breaks and graph axis settings shared by the GC report sections.
 */
public class HTMLGCReporter {
	public static final String PRINTER_FRIENDLY = "isPrinterFriendly";
	public static final String DATE_X_AXIS_FORMAT = "MMM DD HH:mm:ss";

	public static String danger() {
		return "<i class=\"fa fa-exclamation-circle\" style=\"color:#d9534f\" title=\"Problem\"></i>";
	}

	public static String warning() {
		return "<i class=\"fa fa-exclamation-triangle\" style=\"color:#f0ad4e\" title=\"Warning\"></i>";
	}

	public static String newLine() {
		return "<br/>";
	}

	public static boolean isPrinterFriendly(HttpServletRequest request) {
		return request != null && "true".equalsIgnoreCase(request.getParameter(PRINTER_FRIENDLY));
	}

	/**
	 * The unit the heap graphs use: the one that fits the largest heap size (KB) seen in the log.
	 */
	public BytesFormatter.Format toHeapSizeYAxisScale(GCLog gcLog) {
		long max = 0;
		if (gcLog != null && gcLog.getGcEvents() != null) {
			for (GCEvent gcEvent : gcLog.getGcEvents()) {
				EventHeapSize size = gcEvent.getOverallSize();
				if (size == null) continue;
				max = Math.max(max, size.getAllocatedSize() != null ? size.getAllocatedSize() : 0);
				max = Math.max(max, size.getStartHeapSize() != null ? size.getStartHeapSize() : 0);
			}
		}
		return BytesFormatter.preferedFormat(max);
	}

	/**
	 * Date labels when the log's timestamps are wall-clock dates, " " (plain numbers) otherwise.
	 */
	public String toXaxisFormat(GCLog gcLog) {
		GCEvent first = firstEvent(gcLog);
		return first != null && Boolean.TRUE.equals(first.isWhenAbsolute()) ? DATE_X_AXIS_FORMAT : " ";
	}

	public String toZoneOffset(GCLog gcLog) {
		GCEvent first = firstEvent(gcLog);
		return first != null && StringUtil.isValid(first.getTimeZoneStr()) ? first.getTimeZoneStr() : "";
	}

	private static GCEvent firstEvent(GCLog gcLog) {
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().isEmpty()) {
			return null;
		}
		return gcLog.getGcEvents().get(0);
	}
}
