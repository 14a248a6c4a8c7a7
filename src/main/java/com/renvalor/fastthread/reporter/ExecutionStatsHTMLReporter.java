/*
 * Builds the HTML table of most-used lines of code for one thread dump, reading its AnalysisResult
 * through FastThreadHTMLReporter.getResult with the session given at construction. Each row shows
 * how many threads are mapped to a stack line. It also links to threads.jsp with that line, the
 * dump id, type tm and the request's ycParam.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecutionStatsHTMLReporter {
	private static final Logger s_logger = LogManager.getLogger(ExecutionStatsHTMLReporter.class);
	
	private HttpSession session;
	
	public ExecutionStatsHTMLReporter(HttpSession session) {
		this.session = session;
	}
	
	/**
	 * getResult and getMostUsedMethod run before the try, so their failures reach the caller. A
	 * null or empty map, or any exception inside the try (logged), yields an empty builder. Rows
	 * follow the map's key iteration order.
	 */
	public StringBuilder buildLOCContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = FastThreadHTMLReporter.getResult(session, threadDumpId);
		
		Map<String, List<FThread>> map = result.getMostUsedMethod();
		
		String dumpId = String.valueOf(threadDumpId);
		try {
			if (map == null || map.size() == 0) {
				return new StringBuilder();
			}
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("<table  class=\"table-condensed\"><tr>");
			sb.append("<td><b>Usage Count</b></td>").append("<td><b>Line of Code</b></td>").append("</tr>");
			float displayCount = FastThreadHTMLReporter.getDisplayCount(map.size());
			
			Iterator<String> it = map.keySet().iterator();
			int i = 0;
			// i is compared before it is incremented, so a limit of 3 writes rows 0-2, and a limit
			// of 2.5 also writes three. hasNext is checked first, so a limit above the key count
			// writes every key.
			while (it.hasNext() && i++ < displayCount) {
				sb.append("<tr>");
				String line = it.next();
				List<FThread> list = map.get(line);
				sb.append("<td>" + list.size() + " threads ");
				
				String traceId = "traceId";
				// The same escaped text fills both the table cell and the traceId query value.
				String escapedLine = Beautician.escapeHTMLEntities(line);
				sb.append(new StringBuilder().append("</td><td>").append(escapedLine).append(".<span style='underline;font-size: 70%;'> To see stack trace <a href=\"threads.jsp?")
						.append(traceId).append("=").append(escapedLine).append("&dumpId=").append(dumpId).append("&type=tm").append(ReportURL.ycParam(request)).append("\" target=\"_blank\"> <u>click here.</u></a></span></td>").toString());
				sb.append("</tr>");
				
			}
			
			sb.append("</table>");
			return sb;
		} catch (Exception e) {
			s_logger.error("Failed to build toTopMethodsContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
	
}
