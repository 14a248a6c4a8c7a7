/*
 * Renders the disk-usage table of a report as HTML rows, one per file system entry. It reuses
 * ProcessHTMLBuilder's no-data row, progress-bar markup and alert rendering.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageHTMLBuilder {

	private final static Logger s_logger = LogManager.getLogger(StorageHTMLBuilder.class);
	
	public static String buildDFTableRows(YCrashResult ycResult) {
		
		// ycResult is used before the try block, so a null result throws to the caller instead of
		// yielding the no-data row.
		List<DFData> dfTable = ycResult.getDfDatas();
		ProblemPrinter rcaReport = ycResult.getRcaReport();
		
		if (dfTable == null) {
			return ProcessHTMLBuilder.NO_DATA_FOUND_ROW;
		}

		if (dfTable.isEmpty()) {
			return ProcessHTMLBuilder.NO_DATA_FOUND_ROW;
		}

		StringBuilder dfTableRows = new StringBuilder();

		try {
			Iterator<DFData> itr = dfTable.iterator();

			DFData diskData;
			int i = 0;
			
			while (itr.hasNext()) {
				diskData = itr.next();
				
				// The file system name is escaped; a null name is written as the text null.
				dfTableRows.append("<tr>")
						.append("<td>").append(escapeHtml(diskData.getFileSystem()));
				
				// An invalid mount point shows as n/a.
				String mountedOn = (StringUtil.isValid(diskData.getMountedOn())) ? escapeHtml(diskData.getMountedOn()) : "n/a";
				// Unlike the process table, the bar width is the raw used percentage, with no cap
				// at 100.
				dfTableRows.append("</td>")
						.append("<td>").append(mountedOn+"</td>")
						.append("<td>")
							.append("<p class=\"used\"> Used "+ DataFormatter.decimalFormat(diskData.getUsed()) +"%</p>\n")
							.append("<p class=\"available\"> Available "+ DataFormatter.decimalFormat(diskData.getAvailable()) +"%</p>\n")
							.append(ProcessHTMLBuilder.UTIL_PROGRESS)
								.append("<span style=\"width: "+ diskData.getUsed() +"%\"></span>\n")
								.append(ProcessHTMLBuilder.DIV_END)
								.append("<p>Total: "+ escapeHtml(String.valueOf(diskData.getTotal()))+"</p>")
							.append(ProcessHTMLBuilder.DIV_END);
				// Alerts go inside the usage cell, before it is closed.
				if (diskData.getRcaReportItems() != null) {
					ProcessHTMLBuilder.buildAlerts(dfTableRows, rcaReport, diskData.getRcaReportItems());
				}
				dfTableRows.append("</td>")
						.append("</tr>");
				i++;
			}
		} catch (Exception e) {
			
			s_logger.error("Failed to build Disk table rows: " +ExceptionUtil.getDetails(e));
			// Any failure discards the rows built so far.
			return ProcessHTMLBuilder.NO_DATA_FOUND_ROW;
		}
		return dfTableRows.toString();
	}

	/**
	 * Same entity replacement as ProcessHTMLBuilder's private copy; null returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
