/*
 * Renders HTML fragments for a report that compares several thread dumps. Each fragment covers
 * threads that stayed in one state with the same stack across every dump. Each content method
 * takes a map from a stack key to the threads that share it. It writes a table header, then one
 * row per key: the method name wrapped by wrapAsHtml, a thread count, and the per-thread markup
 * from BaseFastThreadComparativeReporter.displayThreads, tagged with a short display-type code.
 * The CPU-spike and blocked-thread methods register a problem with the shared ProblemPrinter
 * before reading its counter. Errors are logged and turned into a fallback string or null.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SameStateThreadsHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(SameStateThreadsHTMLBuilder.class);

	/**
	 * Returned by toThreadMillContent, toAtherosclerosisContent and toContinuedWaitingContent when
	 * an exception is caught, so the report still shows the section.
	 */
	public static final String UNABLE_DETERMINE = "<h4>Unable to determine</h4>";
	public static final String NO_LOOPING_THREADS = "<h4>No Looping Threads found</h4>";

	/**
	 * Maximum visible characters per line in the method column when wrapAsHtml is called.
	 */
	public static final int WRAP_COUNT = 64;
	public static final int LARGE_WRAP_COUNT = 110;

	/**
	 * Wraps before escaping, so line length counts visible characters and no entity such as &amp;
	 * is split; newlines become <br/> only after escaping so the tags survive. Long words are
	 * broken too, since method names have no spaces: a 150-character name at 64 gives lines of 64,
	 * 64 and 22. A null text stays null.
	 */
	private static String wrapAsHtml(String text, int wrapLength) {
		String wrapped = WordUtils.wrap(text, wrapLength, "\n", true);
		return wrapped == null ? null : StringEscapeUtils.escapeHtml4(wrapped).replace("\n", "<br/>");
	}

	/**
	 * True only when StringUtil accepts the text and Integer.valueOf parses it. So "12" passes,
	 * while "12a" and "3000000000" fail because the parse throws for them. The Boolean constants
	 * are unboxed to the primitive result.
	 */
	public static final boolean isValidThreadDumpId(String threadDumpIdString) {
		try {
			if(!StringUtil.isValid(threadDumpIdString)) {
				return Boolean.FALSE;
			}
			Integer.valueOf(threadDumpIdString);
			return Boolean.TRUE;
		} catch(Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Lists RUNNABLE threads that share a stack, without registering any problem.
	 */
	public static String toThreadMillContent(Map<String, List<FThread>> sameMethodLoopingThreads, ProblemPrinter pc,
		HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder();
			// A null or empty map yields an explanatory sentence instead of a table with only
			// headers.
			if(sameMethodLoopingThreads == null || sameMethodLoopingThreads.size() == 0) {
				builder.append("<span class=\"content\">No threads are in "+ThreadState.RUNNABLE+"  state with same stacktrace across all dumps.</span>");
				return builder.toString();
			}

			builder.append("<table id='customers' style=\"table-layout: fixed; width: 100%\"><tr><th>Method</th><th>RUNNABLE Threads <span class=\"content-small\">with same stacktrace across all dumps</span></th></tr>");
			Iterator<String> iterator = sameMethodLoopingThreads.keySet().iterator();
			while(iterator.hasNext()) {
				String method = iterator.next();
				List<FThread> loopingThreads = sameMethodLoopingThreads.get(method);
				// The label comes from the first thread in the group, so an empty list throws here
				// and the method falls back to UNABLE_DETERMINE.
				String UIMethodName = ThreadUtil.getUICurrentMethodName(loopingThreads.get(0));
				// A key that StringUtil rejects is labelled NONE instead of the first thread's
				// method name.
				String methodName = StringUtil.isValid(method) ? UIMethodName : NONE;

				builder.append("<tr><td style='word-wrap: break-word'>"+wrapAsHtml(methodName,  WRAP_COUNT)+"</td><td>");
				if (ThreadUtil.isJVMThread(sameMethodLoopingThreads.get(method).get(0)) || ThreadUtil.isNativeMethod(method)) {
				}
				builder.append(" "+loopingThreads.size());
				// Chooses the singular or plural wording; a group of 1 reads "1 thread:".
				if(loopingThreads.size() == 1) {
					builder.append(" thread:<br/> ");
				} else {
					builder.append(" threads:<br/> ");
				}
				// Passes RAD and a null problem number, because no problem was registered for this
				// row.
				builder.append(BaseFastThreadComparativeReporter.displayThreads(loopingThreads, true, RUNNING_ACROSS_DUMPS, method, null, request)+"</td></tr>");
			}
			builder.append("</table>");
			return builder.toString();
		} catch (Exception e) {
			// The failure is logged and swallowed, so control reaches the fallback return below.
			s_logger.error("Failed in toLoopingThreadsContent: " + ExceptionUtil.getDetails(e));
		}
		return UNABLE_DETERMINE;
	}

	/**
	 * Returns null, not a message, when there is nothing to report.
	 */
	public static String toThreadMillFireContent(Map<String, List<FThread>> sameMethodLoopingThreads, ProblemPrinter pc,
		HttpServletRequest request) {
		try {
			if(sameMethodLoopingThreads == null || sameMethodLoopingThreads.size() == 0) {
				return null;
			}

			StringBuilder builder = new StringBuilder();

			// Becomes true once a row is written. Groups whose first thread is a JVM thread, or
			// whose key is a native method, are skipped without setting it.
			boolean isFire = Boolean.FALSE;

			builder.append("<table id='customers' style=\"table-layout: fixed; width: 100%\"><tr><th>Code causing CPU spike</th><th>Looping Threads</th></tr>");
			Iterator<String> iterator = sameMethodLoopingThreads.keySet().iterator();
			while(iterator.hasNext()) {
				boolean isProblem = Boolean.FALSE;
				String method = iterator.next();
				List<FThread> loopingThreads = sameMethodLoopingThreads.get(method);
				// An unusable key is replaced with "No stacktrace" before the native-method check.
				String methodName = (StringUtil.isValid(method) ? method : "No stacktrace");
				if(ThreadUtil.isJVMThread(sameMethodLoopingThreads.get(method).get(0)) || ThreadUtil.isNativeMethod(methodName)) {
					 continue;
				}
				isFire = Boolean.TRUE;

				String UIMethodName = ThreadUtil.getUICurrentMethodName(loopingThreads.get(0));
				builder.append("<tr><td style='word-wrap: break-word'>"+wrapAsHtml(UIMethodName, WRAP_COUNT)+"</td><td>");

				isProblem = Boolean.TRUE;
				// Each reported group is registered with the shared ProblemPrinter, and the
				// returned text heads the cell.
				ProblemCountDescription pcDesc = PCDescriptionFactory.buildTreadMillDescription(loopingThreads, method, UIMethodName, pc, request);
				builder.append(pc.addProblemCount(pcDesc)+"<br/>");

				builder.append(" "+loopingThreads.size());
				if(loopingThreads.size() == 1) {
					builder.append(" thread is infinitely looping:<br/> ");
				} else {
					builder.append(" threads are infinitely looping:<br/> ");
				}
				Integer problemCount = null;
				if(isProblem) {
					// Read after addProblemCount, so the number passed to displayThreads refers to
					// the problem just added for this row.
					problemCount = pc.getProblemCounter();
				}
				builder.append(BaseFastThreadComparativeReporter.displayThreads(loopingThreads, true, RUNNING_ACROSS_DUMPS, method, problemCount, request)+"</td></tr>");
			}
			builder.append("</table>");
			// If every group was skipped, the table holds only its header and is discarded.
			if(!isFire) {
				return null;
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed in toLoopingThreadsContent: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Shared by both blocked headers below, so the help link appears under either title.
	 */
	public static final StringBuilder BLOCKED_THREADS_SUB_HEADER = new StringBuilder("<span class=\"content-small\">(BLOCKED threads with same stacktrace between dumps are displayed here. Blocked threads can make application unresponsive. Learn <a href="+Pattern.ATHEROSCLEROSIS.getUrl()+" target=\"new\"><u>atherosclerosis pattern</u></a>)</span><br/><br/>");
	public static final StringBuilder BLOCKED_THREADS_HEADER = new StringBuilder()
			.append("<h3>Blocked Threads</h3>")
			.append(BLOCKED_THREADS_SUB_HEADER);
	public static final StringBuilder BLOCKED_THREADS_FIRE_HEADER = new StringBuilder()
		.append("<h3>Poor response time</h3>")
		.append(BLOCKED_THREADS_SUB_HEADER);
	/**
	 * Label shown for a stack key that StringUtil rejects.
	 */
	public static final String NONE = "No stacktrace";

	/**
	 * Builds the table first and picks the header afterwards, because the choice depends on the
	 * total number of blocked threads in all groups.
	 */
	public static String toAtherosclerosisContent(MultiDumpAnalysisResult result, ProblemPrinter pc,
		HttpServletRequest request) {
		try {
			Map<String, List<FThread>> sameMethodBlockedThreads = result.getBlockedThreads();
			StringBuilder builder = new StringBuilder();
			// Even when nothing is blocked, the normal header is kept above the message.
			if(sameMethodBlockedThreads == null || sameMethodBlockedThreads.size() == 0) {
				builder.append(BLOCKED_THREADS_HEADER);
				builder.append("<span class=\"content\">No threads are "+ThreadState.BLOCKED+" on the same lock across all dumps.</span>");
				return builder.toString();
			}

			builder.append("<table id='customers' style=\"table-layout: fixed; width: 100%\"><tr><th>Blocking code</th><th>Hung Threads </th></tr>");
			Iterator<String> iterator = sameMethodBlockedThreads.keySet().iterator();
			// Sum of the thread counts across all groups.
			int blockedThreadCount = 0;
			while(iterator.hasNext()) {
				String method = iterator.next();
				List<FThread> blockedThreads = sameMethodBlockedThreads.get(method);
				String UIMethodName = ThreadUtil.getUICurrentMethodName(blockedThreads.get(0));
				String methodName = StringUtil.isValid(method) ? UIMethodName : NONE;

				blockedThreadCount += blockedThreads.size();
				builder.append("<tr><td style='word-wrap: break-word'>"+(StringUtil.isValid(method) ?
					wrapAsHtml(methodName, WRAP_COUNT) : NONE)+"</td>")
					.append("<td> ");

				String problemText = null;
				// Socket-read keys get their own problem description; every other key uses the
				// general blocked description.
				if(ThreadUtil.isSocketReadThread(method)) {
					ProblemCountDescription pcDesc = PCDescriptionFactory.buildAtherosclerosisSocketReadDescription(blockedThreads, method, pc, request);
					builder.append(pc.addProblemCount(pcDesc)+"<br/>");
				} else {
					ProblemCountDescription pcDesc = PCDescriptionFactory.buildAtherosclerosisDescription(blockedThreads, method, UIMethodName, pc, request);
					builder.append(pc.addProblemCount(pcDesc)+"<br/>");
				}

				builder.append(" "+blockedThreads.size());
				if(blockedThreads.size() == 1) {
					builder.append(" thread is blocked:<br/> ");
				} else {
					builder.append(" threads are blocked:<br/> ");
				}
				// Read after addProblemCount, so it matches the problem registered for this row.
				Integer problemCount = pc.getProblemCounter();
				builder.append(BaseFastThreadComparativeReporter.displayThreads(blockedThreads, true, BLOCKED_ACROSS_DUMPS, method, problemCount, request)+"</td></tr>");
			}
			builder.append("</table>");

			// Many blocked threads in a non-forced dump are reported as a response time problem
			StringBuilder header = new StringBuilder();
			// For example, groups of 3 and 2 threads give 5, so a dump that was not forced gets
			// the "Poor response time" header; a total of 4 keeps the plain header.
			if(!result.isForcedDump() && blockedThreadCount >= 5) {
				header.append(BLOCKED_THREADS_FIRE_HEADER);
				header.append("<span class=\"content\"><b>If your application is unresponsive or responding slowly, it's because threads are BLOCKED on the below lines of code.</b></span><br/><br/>");
			} else {
				header.append(BLOCKED_THREADS_HEADER);
			}
			// The header is built separately and the finished table is appended to it, so the
			// header comes first in the output.
			header.append(builder);
			return header.toString();
		} catch (Exception e) {
			s_logger.error("Failed in toBlockedThreadsContent: " + ExceptionUtil.getDetails(e));
		}
		return UNABLE_DETERMINE;
	}

	/**
	 * Display-type codes passed to displayThreads so it knows which state a group was in across
	 * dumps.
	 */
	public static final String TIMED_WAITING_ACROSS_DUMPS = "TAD";
	public static final String WAITING_ACROSS_DUMPS = "WAD";
	public static final String BLOCKED_ACROSS_DUMPS = "BAD";
	public static final String RUNNING_ACROSS_DUMPS = "RAD";

	public static String toContinuedWaitingContent(Map<String, List<FThread>> sameMethodWaitingThreads, ProblemPrinter pc,
		HttpServletRequest request) {
		// Uses the WAITING state and the WAD code.
		return toContinuedWaitingContent(sameMethodWaitingThreads, ThreadState.WAITING, WAITING_ACROSS_DUMPS, pc, request);
	}

	public static String toContinuedTimedWaitingContent(Map<String, List<FThread>> sameMethodWaitingThreads, ProblemPrinter pc,
		HttpServletRequest request) {
		// Uses the TIMED_WAITING state and the TAD code.
		return toContinuedWaitingContent(sameMethodWaitingThreads, ThreadState.TIMED_WAITING, TIMED_WAITING_ACROSS_DUMPS, pc, request);
	}

	/**
	 * Shared by both wrappers above. The state sets the wording, and displayType is passed
	 * unchanged to displayThreads.
	 */
	public static String toContinuedWaitingContent(Map<String, List<FThread>> sameMethodWaitingThreads, ThreadState threadState, String displayType,
		ProblemPrinter pc, HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder();
			if(sameMethodWaitingThreads == null || sameMethodWaitingThreads.size() == 0) {
				builder.append("<span class=\"content\">No threads are in "+threadState+"  state with same stacktrace across all dumps.</span>");
				return builder.toString();
			}

			builder.append("<table id='customers' style=\"table-layout: fixed; width: 100%\"><tr><th>Method</th><th>"+threadState+" Threads <span class=\"content-small\">with same stacktrace across all dumps</span></th></tr>");
			Iterator<String> iterator = sameMethodWaitingThreads.keySet().iterator();
			while(iterator.hasNext()) {
				String method = iterator.next();
				List<FThread> waitingThreads = sameMethodWaitingThreads.get(method);
				// Takes the label from the first thread, so an empty group throws and the method
				// returns UNABLE_DETERMINE.
				String UIMethodName = ThreadUtil.getUICurrentMethodName(waitingThreads.get(0));
				String methodName = StringUtil.isValid(method) ? UIMethodName : NONE;
				// Keys that StringUtil rejects show NONE as plain text; all other labels are
				// wrapped and escaped.
				builder.append("<tr><td style='word-wrap: break-word'>"+(StringUtil.isValid(method) ?
					wrapAsHtml(methodName, WRAP_COUNT) : NONE)+"</td>")
					.append("<td> "+waitingThreads.size());
				if(waitingThreads.size() == 1) {
					builder.append(" thread is "+threadState+":<br/> ");
				} else {
					builder.append(" threads are "+threadState+":<br/> ");
				}
				// No problem is registered for waiting threads, so the problem number is null.
				builder.append(BaseFastThreadComparativeReporter.displayThreads(waitingThreads, true, displayType, method, null, request)+"</td></tr>");
			}
			builder.append("</table>");
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed in toWaitingThreadsContent: " + ExceptionUtil.getDetails(e));
		}
		return UNABLE_DETERMINE;
	}
}
