/*
 * Builds the stack-trace-length section as a table with one row per SameTypeThreads group, showing
 * its type as a link to same-state-threads.jsp and its thread count. While the rows are built, the
 * group whose type equals StackSize.MORE_THAN_TWO_HUNDRED is remembered. If that group has
 * threads, a problem description from PCDescriptionFactory is rendered through pc above the table;
 * otherwise a no-problem message is. Null or empty input gives "No Threads Found!", and an
 * exception gives null.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LengthyHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(LengthyHTMLBuilder.class);
	public static final String LENGTH = "length";

	public static StringBuilder toLengthyThreadsContent(List<SameTypeThreads> lengthyThreads, String threadDumpId,
			ProblemPrinter pc, HttpServletRequest request) {
		try {
			if (lengthyThreads == null || lengthyThreads.size() == 0) {
				return new StringBuilder("No Threads Found!");
			}
			StringBuilder topContent = new StringBuilder();
			StringBuilder content = new StringBuilder(
					"<table id='customers'><tr><th><center>Stack Length</center></th><th><center>Thread count</center></th></tr>");

			int largeStacktraceSize = 0;
			StringBuilder largeStackAnchorTag = null;

			for (SameTypeThreads sameTypeThreads : lengthyThreads) {
				// The group type travels Base64-encoded in the length parameter, alongside
				// state=length and the dump id.
				StringBuilder anchorTag = new StringBuilder(
						"<a href='same-state-threads.jsp?state=" + LengthyHTMLBuilder.LENGTH)
								.append("&pc").append(
										"&" + LengthyHTMLBuilder.LENGTH + "=" + CodecUtil.base64Encode(
												sameTypeThreads.getType()))
								.append("&dumpId=" + threadDumpId)
								.append(ReportURL.ycParam(request)).append("' target='_blank'><u>");
				// If several groups carry this type, the last one's count and link are kept; a
				// null thread list counts as 0.
				if (StackSize.MORE_THAN_TWO_HUNDRED.toString().equals(sameTypeThreads.getType())) {
					largeStacktraceSize = sameTypeThreads.getThreads() != null ? sameTypeThreads.getThreads().size()
							: 0;
					largeStackAnchorTag = anchorTag;
				}

				content.append("<tr><td><center>").append(anchorTag).append(sameTypeThreads.getType())
						.append("</a></u></center></td><td><center>")
						.append(sameTypeThreads.getThreads() != null ? sameTypeThreads.getThreads().size() : 0)
						.append("</center></td></tr>");
			}

			// A large group with zero threads is treated the same as no large group.
			if (largeStacktraceSize > 0) {
				ProblemCountDescription pcDescription = PCDescriptionFactory
						.buildLengthStackDescription(largeStacktraceSize, largeStackAnchorTag, pc);
				topContent.append(FastThreadHTMLReporter.newLine()).append(pc.addProblemCount(pcDescription));
			} else {
				topContent.append(
						"<i class='fa fa-check-square-o fa-2x' " + "style='color: #222222; padding-bottom: 10px;'>"
								+ "&nbsp;</i>No Problem in Stack trace length.");
			}
			content.append("</table>");
			// The problem summary comes first, then the table.
			return topContent.append(content);
		} catch (Exception e) {
			s_logger.error("Failed to toLengthyThreadsContent(): " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
