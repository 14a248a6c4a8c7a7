/*
 * Builds the HTML text shown for each thread-dump problem pattern and stores it in a
 * ProblemCountDescription obtained from a ProblemPrinter. Each build method first asks the printer
 * for a description with a given severity and pattern. It then takes the fixed templates held as
 * constants and fills their <A>, <A2>, <M> and <C> placeholders with anchor tags, HTML-escaped
 * names and counts. The results are stored as inline, header and detailed text, and for some
 * patterns also as YC header text. Anchors either come from the caller with a bare "pc" marker
 * that is rewritten to "pc=<counter>", or are built here from the description's counter. If a step
 * fails after the description exists, the error is logged and the description is still returned;
 * because the setters run last, it then holds none of the new text.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static, so callers need no instance, and calls share no state beyond the logger
 * and the constants.
 */
public class PCDescriptionFactory {

	/**
	 * The catch block of each build...Description/Desc method writes its failure details here;
	 * heldLocksDetails does not log.
	 */
	private static final Logger s_logger = LogManager.getLogger(PCDescriptionFactory.class);

	/**
	 * Placeholder for an opening anchor tag. Templates already hold the closing "</u></a>", so the
	 * value put in is only an opening "<a ...>" tag, which is what buildAnchorTag returns. "<A2>"
	 * does not contain "<A>", so replacing this token leaves ANCHOR_2 in place for its own pass.
	 */
	public static final String ANCHOR = "<A>";
	/**
	 * Second link placeholder. doTokenReplacement ignores it, and the socket-read builders replace
	 * it themselves with a link to SOCKET_READ_TUTORIAL that opens with target _blank.
	 */
	public static final String ANCHOR_2 = "<A2>";
	/**
	 * Placeholder for a method, class, lock or thread name; the build methods HTML-escape the
	 * value before it goes in.
	 */
	public static final String METHOD = "<M>";
	/**
	 * Count placeholder that appears only in the SEVERAL_SCAVENGERS templates, where it is
	 * replaced with the number of GC threads.
	 */
	public static final String COUNT = "<C>";

	/**
	 * The NO_ANCHOR variants carry no <A> token, so they read correctly without any anchor
	 * substitution.
	 */
	public static final String EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR = "Examine below stack trace.";
	public static final String EXAMINE_STACK_TRACE = "Examine their <A> stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_SINGULAR = "Examine it\'s <A> stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_SUPPOSED_TODO =
			"Examine their <A> stack trace</u></a>, to make sure threads are doing what it is supposed to do.";
	public static final String EXAMINE_STACK_TRACE_SUPPOSED_TODO_SINGULAR =
			"Examine it\'s <A> stack trace</u></a>, to make sure thread is doing what it is supposed to do.";
	public static final String EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED =
			"Examine <A> it's stack trace </u></a> to see why lock is not released. ";
	public static final String EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED_NO_ANCHOR =
			"Examine below stack trace to see why lock is not released. ";

	public static final String EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR =
			"Examine their stack trace, to make sure threads are doing what it is supposed to do.";
	public static final String EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR_SINGULAR =
			"Examine it\'s stack trace, to make sure thread is doing what it is supposed to do.";

	public static final String CAUSED_BECAUSE_STACK_TRACE = "It's caused because of this <A> stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_2 = "it's caused because of this <A> stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_2_NO_ANCHOR = "it's caused because of below stack trace.</u></a>";

	/**
	 * The leading and trailing spaces let this sentence sit between two other sentences without
	 * extra spacing.
	 */
	public static final String PROLONGED_BLOCKED =
			" If threads are BLOCKED for a prolonged period, your application may become unresponsive. ";
	public static final String WAITING_EXTERNAL_SYSTEM = " threads are stuck waiting for response from external system.";
	/**
	 * Used as the href target for every <A2> replacement in this class, always inside a
	 * double-quoted attribute.
	 */
	public static final String SOCKET_READ_TUTORIAL =
			"https://blog.vendor.example/2018/09/02/threads-stuck-in-java-net-socketinputstream-socketread0";
	public static final String SOCKET_READ_RESOLUTION = "Here are the tips to resolve<A2><u> this problem.</u></a>";

	public static final String SOCKET_READ_EXAMINE_STACK_TRACE =
			" It can slow down transactions. <A>Examine their stacktrace</u></a>. Here are tips to resolve <A2>this problem.</u></a>";
	public static final String SOCKET_READ_EXAMINE_STACK_TRACE_NO_ANCHOR =
			" It can slow down transactions. Examine below stacktrace. Here are tips to resolve <A2>this problem.</u></a>";

	public static final String FINALIZER_TUTORIAL = "https://blog.vendor.example/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/";

	/**
	 * buildWeblogicStuckDescription prefixes these texts with the count and " threads are " or "
	 * thread is ". The inline form carries the <A> link and also serves as the header text. The
	 * detailed form points to the stack trace below instead.
	 */
	public static final String WEBLOGIC_STUCK_THREADS_INLINE_MSG =
			" in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. Study <A><u>their stacktrace</u></a> to understand it's behaviour.";
	public static final String WEBLOGIC_STUCK_THREADS_DETAILED_MSG =
			" in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. Study the below stacktrace to understand it's behaviour.";

	/**
	 * The plain form is the inline text. The HEADER form adds an <A> link and is used for both the
	 * header and the YC header, each with a different anchor.
	 */
	public static final String CIRCULAR_DEADLOCK_MSG =
			"Application is suffering from multi-level threads deadlock. Below are the threads that are causing the deadlock";
	public static final String CIRCULAR_DEADLOCK_HEADER_MSG =
			"Application is suffering from multi-level threads deadlock. <A><u>Here are the threads</u></a> that are causing the deadlock";

	public static final String DEADLOCK_MSG =
			"The application is suffering from deadlock. Below are the threads that are causing the deadlock";
	public static final String DEADLOCK_HEADER_MSG =
			"The application is suffering from deadlock. <A><u>Here are the threads</u></a> that are causing the deadlock";

	/**
	 * <C> takes the GC thread count. The PROBLEM texts are used for DANGER and the WARNING texts
	 * for any other severity. Only the HEADER forms carry <A>.
	 */
	public static final String SEVERAL_SCAVENGERS_PROBLEM_INLINE_MSG =
			"There are <span class='alert_text'><b><C> Garbage Collection(GC) Threads</b></span>. This is a very high number of GC Threads. It may affect the application's performance. You may consider reducing GC threads.";
	public static final String SEVERAL_SCAVENGERS_WARNING_INLINE_MSG =
			"There are <span class='alert_text'><b><C> Garbage Collection(GC) Threads</b></span>. This might be a high number of GC Threads. It may affect the application's performance. You may consider reducing GC threads.";
	public static final String SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG =
			"There are <b><C> Garbage Collection(GC) Threads</b></span>. This is a very high <A><u>number of GC Threads</u></a>. It may affect the application's performance. You may consider reducing GC threads.";
	public static final String SEVERAL_SCAVENGERS_WARNING_HEADER_MSG =
			"There are <b><C> Garbage Collection(GC) Threads</b></span>. This might be a high <A><u>number of GC Threads</u></a>. It may affect the application's performance. You may consider reducing GC threads.";

	/**
	 * <M> takes the escaped class name. The inline form also becomes the detailed text, while the
	 * header form adds an <A> link for the header and YC header.
	 */
	public static final String NO_MAD_INLINE_DESC =
			"It's good practise not to implement finalize() method. Poorly implemented finalize() method can degrade entire application's performance. finalize() method is implemented in <b><M></b> class. Make sure it is properly implemented. To learn about consequences of poorly implemented finalize() method <a href='https://blog.vendor.example/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/'><u>visit here.</u></a>";
	public static final String NO_MAD_HEADER_DESC =
			"It's good practise not to implement finalize() method. Poorly implemented finalize() method can degrade entire application's performance. finalize() method is implemented in <b><M></b> class. Make sure <A><u>it is properly implemented</u></a>. To learn about consequences of poorly implemented finalize() method <a href='https://blog.vendor.example/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/'><u>visit here.</u></a>";

	/**
	 * Contains no placeholders, so buildAdditiveDesc uses it unchanged for all three texts.
	 */
	public static final String ADDITIVES_MSG =
			"New threads are starting to block. It's an indication that lock is not getting released";

	/**
	 * Each is prefixed with the escaped name of the blocking thread, and <M> takes the escaped
	 * lock details. The detailed form has no <A>, so only <M> is filled there.
	 */
	public static final String LEPRECHAUN_INLINE_MESSAGE =
			" thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED as shown in the below graph. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine <A> it's stack trace </u></a> to see why lock is not released. ";
	public static final String LEPRECHAUN_HEADER_MESSAGE =
			" thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine <A> it's stack trace </u></a> to see why lock is not released. ";
	public static final String LEPRECHAUN_DETAILED_MESSAGE =
			" thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED as shown in the below graph. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine below stack trace to see why lock is not released. ";

	public static final String THREAD_CAUSING_CPU_SPIKE_UP = "thread is causing CPU consumption to spike up. ";
	/**
	 * Of the three TOP_DATA texts, only the header carries <M> (the thread's smart name) and <A>.
	 * The inline and detailed texts pass through token replacement unchanged.
	 */
	public static final String TOP_DATA_INLINE_MESSAGE =
			"This thread is causing CPU consumption to spike up. Exame it\'s stacktrace given below.";
	public static final String TOP_DATA_HEADER_MESSAGE =
			"<b><M></b> thread is causing CPU consumption to spike up. Examine it\'s <A> stack trace.</u></a>";
	public static final String TOP_DATA_DETAILED_MESSAGE =
			"Below thread is causing CPU consumption to spike up. Examine below stack trace.";

	/**
	 * Appended to the waiting inline and detailed texts but not to the header text.
	 */
	public static final String RSI_NOTE =
			"(Note: If your application is unresponsive or poorly responding, it might be caused because these threads).";
	public static final String WAITING_RSI_MSG =
			" threads are in WAITING state and they all have same stack trace. If multiple threads exhibit same stack trace, you might want to examine ";
	public static final String WAITING_RSI_HEADER_MSG =
			" threads are in WAITING state and they all have same stack trace. If multiple threads exhibit same stack trace, you might want to examine <A>their stack trace</u></a>. ";
	public static final String WAITING_RSI_INLINE_MSG =
			" threads are in WAITING state and they all have same stack trace. If multiple threads exhibit same stack trace, you might want to examine <A>their stack trace</u></a>. "
					+ RSI_NOTE;
	public static final String WAITING_RSI_DETAILED_MSG =
			" threads are in WAITING state and they all have same stack trace. If multiple threads exhibit same stack trace, you might want to examine their stack trace. "
					+ RSI_NOTE;

	/**
	 * Shared stem of the three BLOCKED_RSI variants. <M> takes the method of the first thread in
	 * the group, and the count is prefixed after that.
	 */
	public static final String BLOCKED_RSI_MSG =
			" threads are in BLOCKED state, and they all have the same stack trace. These threads are BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. ";
	public static final String BLOCKED_RSI_HEADER_MSG = BLOCKED_RSI_MSG + "Examine their <A> stack trace.</u></a>";
	public static final String BLOCKED_RSI_INLINE_MSG = BLOCKED_RSI_MSG + "Examine their <A> stack trace.</u></a>";
	public static final String BLOCKED_RSI_DETAILED_MSG = BLOCKED_RSI_MSG + "Examine below stack trace.";

	/**
	 * The inline form is also used, unwrapped, as the header text. The detailed form has no <A>.
	 */
	public static final String RUNNABLE_RSI_INLINE_MSG =
			" threads are in RUNNABLE state and they all have same stack trace. If your application's CPU consumption is high, it's caused because of this <A> stack trace.</u></a>";
	public static final String RUNNABLE_RSI_DETAILED_MSG =
			" threads are in RUNNABLE state and they all have same stack trace. If your application's CPU consumption is high, it's caused because of below stack trace.</u></a>";

	/**
	 * The inline form serves as both the inline and the header text and carries <A> and <A2>. The
	 * detailed form keeps only <A2>.
	 */
	public static final String SOCKET_READ_RSI_INLINE_MSG =
			" threads are stuck waiting for response from external system. Examine it's <A> stack trace.</u></a> Here are the tips to resolve<A2><u> this problem.</u></a>";
	public static final String SOCKET_READ_RSI_DETAILED_MSG =
			" threads are stuck waiting for response from external system. Examine it's stack trace given below. Here are the tips to resolve<A2><u> this problem.</u></a>";

	/**
	 * Shared sentence. It is concatenated into the THREAD_MILL templates when the constants are
	 * initialised.
	 */
	public static final String THREAD_LOOP_MSG =
			"If threads loop infinitely, CPU consumption will start to spike up.";
	public static final String THREAD_MILL_INLINE_MSG =
			" threads are looping on <M>. " + THREAD_LOOP_MSG + " Looping threads stack trace are given below, examine it.";
	public static final String THREAD_MILL_INLINE_MSG_1_THREAD =
			" thread is looping on <M>. " + THREAD_LOOP_MSG + " Looping thread's stack trace is given below, examine it.";
	public static final String THREAD_MILL_HEADER_MSG =
			" threads are looping on <M>. " + THREAD_LOOP_MSG + " Examine <A><u> their stacktrace</u></a>.";
	public static final String THREAD_MILL_HEADER_MSG_1_THREAD =
			" thread is looping on <M></a>. " + THREAD_LOOP_MSG + " Examine <A><u> it's stacktrace</u></a>.";

	/**
	 * The inline forms carry only <A2>, and the header forms add <A>. Because "<A2>this problem"
	 * has no opening <u>, the builder adds "<u>" in its replacement tag.
	 */
	public static final String A_SOCKET_READ_INLINE_MSG =
			" threads are stuck waiting for response from external system. It can slow down transactions. Examine below stacktrace. Here are tips to resolve <A2>this problem.</u></a>";
	public static final String A_SOCKED_READ_INLINE_MSG_1_THREAD =
			" threads are stuck waiting for response from external system. It can slow down transactions. Examine below stacktrace. Here are tips to resolve <A2>this problem.</u></a>";
	public static final String A_SOCKET_READ_HEADER_MSG =
			" threads are stuck waiting for response from external system. It can slow down transactions. <A>Examine their stacktrace</u></a>. Here are tips to resolve <A2>this problem.</u></a>";
	public static final String A_SOCKED_READ_HEADER_MSG_1_THREAD =
			" threads are stuck waiting for response from external system. It can slow down transactions. <A>Examine their stacktrace</u></a>. Here are tips to resolve <A2>this problem.</u></a>";


	public static final String ATHEROSCLEROSIS_EXAMINE_STACK_TRACE =
			" Examine below stacktrace to see why they are BLOCKED.";
	public static final String ATHEROSCLEROSIS_INLINE_MSG =
			" threads are BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. "
					+ ATHEROSCLEROSIS_EXAMINE_STACK_TRACE;
	public static final String ATHEROSCLEROSIS_INLINE_MSG_1_THREAD =
			" thread is BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. "
					+ ATHEROSCLEROSIS_EXAMINE_STACK_TRACE;
	/**
	 * The header link text has no opening <u>, so buildAtherosclerosisDescription appends "<u>" to
	 * the anchor it inserts.
	 */
	public static final String ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE = "<A> Examine stacktrace</u></a> to see why they are BLOCKED.";
	public static final String ATHEROSCLEROSIS_HEADER_MSG =
			" threads are BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. "
					+ ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE;
	public static final String ATHEROSCLEROSIS_HEADER_MSG_1_THREAD =
			" thread is BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. "
					+ ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE;

	/**
	 * These texts are prefixed with the count of threads that have long stacks. The inline and
	 * header forms carry <A>; the detailed forms do not.
	 */
	public static final String LENGTHY_MSG =
			" threads stack length is greater 200 lines. Large size stacks may cause StackOverflowError. ";
	public static final String LENGTHY_MSG_SINGULAR =
			" thread's stack length is greater 200 lines. Large size stacks may cause StackOverflowError. ";
	public static final String LENGTHY_INLINE_MSG =
			LENGTHY_MSG + "Examine their <A> stack trace</u></a>, to make sure threads are doing what it is supposed to do.";
	public static final String LENGTHY_INLINE_MSG_SINGULAR =
			LENGTHY_MSG_SINGULAR + "Examine it\'s <A> stack trace</u></a>, to make sure thread is doing what it is supposed to do.";
	public static final String LENGTHY_HEADER_MSG = LENGTHY_MSG + EXAMINE_STACK_TRACE;
	public static final String LENGTHY_HEADER_MSG_SINGULAR =
			LENGTHY_MSG_SINGULAR + "Examine it\'s <A> stack trace.</u></a>";
	public static final String LENGTHY_DETAILED_MSG =
			LENGTHY_MSG + "Examine their stack trace, to make sure threads are doing what it is supposed to do.";
	public static final String LENGTHY_DETAILED_MSG_SINGULAR =
			LENGTHY_MSG_SINGULAR + "Examine it\'s stack trace, to make sure thread is doing what it is supposed to do.";


	/**
	 * Builds the opening anchor tag pointing at the problem's counter; the YC header
	 * variant links into the thread report page of the given dump.
	 */
	public static String buildAnchorTag(Integer threadDumpId, ProblemCountDescription pcDesc, boolean isYCHeader) {
		String anchorText = null;
		// The description's counter serves as the fragment id. With counter 4 and dump 12, the YC
		// tag is <a href='ft-thread-report.jsp?dumpId=12#4'> and the local tag is <a href='#4'>.
		if (isYCHeader) {
			anchorText = "<a href='ft-thread-report.jsp?dumpId=" + threadDumpId + "#" + pcDesc.getCounter()  + "'>";
		}else {
			anchorText = "<a href='#"  + pcDesc.getCounter()  + "'>";
		}
		return anchorText;
	}

	/**
	 * Replaces every <A> with anchor and every <M> with method. A token is replaced only when
	 * StringUtil.isValid accepts its value; otherwise the placeholder stays, so callers pass null
	 * only for tokens the template lacks. <A2> and <C> are never touched here.
	 */
	public static String doTokenReplacement(String text, String anchor, String method) {

		if (StringUtil.isValid(anchor)) {
			text = text.replace(ANCHOR, anchor);
		}
		if (StringUtil.isValid(method)) {
			text = text.replace(METHOD, method);
		}
		return text;
	}

	/**
	 * Lists at most the first 2 locks held by the thread, followed by "..."
	 * when there are more.
	 */
	protected static StringBuilder heldLocksDetails(FThread blockingThread) {
		StringBuilder content = new StringBuilder();
		// Any exception, including a null thread, produces an empty builder, so the traffic-jam
		// text simply omits the lock sentence instead of failing.
		try {
			List<Lock> heldLocks = blockingThread.getHeldLocks();
			// A null or empty lock list skips this block and returns the empty builder.
			if (heldLocks != null && heldLocks.size() != 0) {
				content.append(" Before getting stuck, this thread obtained ")
				.append("<b>" + blockingThread.getHeldLocks().size())
				.append(blockingThread.getHeldLocks().size() > 1 ? " locks" : " lock").append("</b> (");

				// Trace with locks X, Y and Z. X is written with no comma and sets the flag. Y
				// gets ", " first. The third pass appends "..." and stops, giving "(X lock, Y
				// lock...) and never released it." The bold count still says 3 locks.
				int counter = 0;
				boolean insertComma = Boolean.FALSE;
				for (Lock heldLock : heldLocks) {
					counter++;
					if (counter > 2) {
						content.append("...");
						break;
					}else if (insertComma) {
						content.append(", ");
					}
					else {
						insertComma = Boolean.TRUE;
					}
					// Lock details are HTML-escaped before they are placed into the markup.
					content.append(StringEscapeUtils.escapeHtml4(heldLock.getLockDetails()) + " lock");
				}
				content.append(") and never released it.");
				return content;
			}
		}catch (Exception e){
			return new StringBuilder();
		}
		return content;
	}

	/**
	 * Describes one thread stuck in its current method while blockedThreadCount threads are
	 * BLOCKED behind it. threadStringText follows the number inside the same <b> element, and
	 * hyperlink points at the blocking thread.
	 */
	public static ProblemCountDescription buildTrafficJamDescription(FThread blockingThread, int blockedThreadCount,
			String threadStringText, String hyperlink, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = null;
		// The threshold is strict: 11 blocked threads give DANGER, while 10 give WARNING.
		if (blockedThreadCount > 10) {
			pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.TRAFFIC_JAM);
		}else {
			pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.TRAFFIC_JAM);
		}
		try {
			// hyperlink carries a bare "pc" marker; with counter 7 it becomes "pc=7".
			// String.replace rewrites every "pc" in the link, so the marker must be the only one.
			// The rewritten link is used in both the inline and the header text.
			hyperlink = hyperlink.replace("pc", "pc="+pcDesc.getCounter());
			String threadName = StringEscapeUtils.escapeHtml4(blockingThread.getSmartName());
			// Shared opening text. Each variant copies it into a new StringBuilder, so appending
			// to one variant does not change the others.
			StringBuilder commonText = new StringBuilder("'"+threadName+"' ").
					append("thread is stuck on ").
					append(StringEscapeUtils.escapeHtml4(blockingThread.getUICurrentMethodName())).append(".").
					append(heldLocksDetails(blockingThread)).
					append(" Due to that ").
					append("<b>"+blockedThreadCount+threadStringText+"</b>").
					append(" BLOCKED as shown ");

			StringBuilder inlineDescription = new StringBuilder(commonText).append("in the below graph. If threads are BLOCKED for a prolonged period, your application can become unresponsive.").
					append(" Examine '"+threadName+"'"+hyperlink).
					append(" to see why it is BLOCKED. ");

			StringBuilder detailedDescription = new StringBuilder(commonText).append("in the below graph. If threads are BLOCKED for a prolonged period, you application can become unresponsive.").
					append(" Examine below stacktrace to see why it is BLOCKED. ");

			// The header keeps an <A> placeholder, which doTokenReplacement fills with the
			// rewritten hyperlink; the template supplies the closing "</u></a>".
			StringBuilder headerDescription = new StringBuilder(commonText).append("in this ").
					append("<A></u></a>.").
					append(" If threads are BLOCKED for a prolonged period, your application can become unresponsive.");
			String headerDescriptionStr = headerDescription.toString();
			headerDescriptionStr = doTokenReplacement(headerDescriptionStr, hyperlink, null);

			pcDesc.setDescription(inlineDescription.toString());
			pcDesc.setDetailedDescription(detailedDescription.toString());
			pcDesc.setHeaderDescription(headerDescriptionStr);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;

	}

	public static ProblemCountDescription buildWeblogicStuckDescription(int stuckThreadsCount, String dumpId,
			ProblemPrinter pc) {
		// Always WARNING. The method sets the inline, header and detailed texts but no YC header.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.WEBLOGIC_STUCK_THREADS);
		try {
			String problemTextPrefix  = " threads are ";
			// Only a count of exactly 1 takes the singular prefix; any other count, including 0,
			// reads as plural.
			if (stuckThreadsCount == 1) {
				problemTextPrefix  = " thread is ";
			}
			// The "&pc&" marker is rewritten on the next line, for example to "&pc=3&" for counter
			// 3, so the link carries this problem's counter.
			String anchorTag = "<a href='same-state-threads.jsp?state=" + WeblogicThreadState.STUCK + "&pc&dumpId=" + dumpId + "' target='_blank'>";
			anchorTag = anchorTag.replace("pc", "pc="+pcDesc.getCounter());

			String inlineDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_INLINE_MSG;
			inlineDesc = doTokenReplacement(inlineDesc, anchorTag, null);

			String detailedDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_DETAILED_MSG;

			pcDesc.setDescription(inlineDesc);
			// The header reuses the inline text, link included, while the detailed text has no
			// anchor.
			pcDesc.setHeaderDescription(inlineDesc);
			pcDesc.setDetailedDescription(detailedDesc);
		}catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildCircularDeadlockDescription(ProblemPrinter pc, int threadDumpId) {
		// Always DANGER. The method sets the inline, header and YC header texts but no detailed
		// text.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.CIRCULAR_DEADLOCK);

		try {
			String inlineDesc = CIRCULAR_DEADLOCK_MSG;
			// Two anchors are built from the same counter: the local "#counter" form for the
			// header and the report-page form for the YC header.
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, false);
			String headerDescription = CIRCULAR_DEADLOCK_HEADER_MSG;
			headerDescription = doTokenReplacement(headerDescription, anchorTag, null);

			anchorTag = buildAnchorTag(threadDumpId, pcDesc, true);
			String ycHeaderDescription = CIRCULAR_DEADLOCK_HEADER_MSG;
			ycHeaderDescription = doTokenReplacement(ycHeaderDescription, anchorTag, null);

			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildDeadlockDescription(ProblemPrinter pc, int threadDumpId) {
		// Same flow as buildCircularDeadlockDescription, using the DEADLOCK templates and pattern;
		// no detailed text is set.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.DEADLOCK);

		try {
			String inlineDesc = DEADLOCK_MSG;
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, false);
			String headerDescription = DEADLOCK_HEADER_MSG;
			headerDescription = doTokenReplacement(headerDescription, anchorTag, null);

			anchorTag = buildAnchorTag(threadDumpId, pcDesc, true);
			String ycHeaderDescription = DEADLOCK_HEADER_MSG;
			ycHeaderDescription = doTokenReplacement(ycHeaderDescription, anchorTag, null);

			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildScavengerDescription(Severity severity, List<FThread> gcThreads, ProblemPrinter pc, Integer threadDumpId) {
		// The caller chooses the severity. Only DANGER selects the "very high" templates; any
		// other severity selects the "might be high" ones.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.SEVERAL_SCAVENGERS);

		try {
			String inlineDescription = null;
			String headerDescription = null;
			String ycHeaderDescription = null;
			if (Severity.DANGER == severity) {
				inlineDescription = SEVERAL_SCAVENGERS_PROBLEM_INLINE_MSG;
				// <C> becomes the list size; for 24 GC threads the text reads "There are ... 24
				// Garbage Collection(GC) Threads".
				inlineDescription = inlineDescription.replace(PCDescriptionFactory.COUNT, String.valueOf(gcThreads.size()));

				headerDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG;
				headerDescription = headerDescription.replace(PCDescriptionFactory.COUNT, String.valueOf(gcThreads.size()));

				ycHeaderDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG;
				ycHeaderDescription = ycHeaderDescription.replace(PCDescriptionFactory.COUNT, String.valueOf(gcThreads.size())); 
			}else {
				inlineDescription = SEVERAL_SCAVENGERS_WARNING_INLINE_MSG;
				inlineDescription = inlineDescription.replace(PCDescriptionFactory.COUNT, String.valueOf(gcThreads.size()));

				headerDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG;
				headerDescription = headerDescription.replace(PCDescriptionFactory.COUNT, String.valueOf(gcThreads.size()));

				ycHeaderDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG ;
				ycHeaderDescription = ycHeaderDescription.replace(PCDescriptionFactory.COUNT, String.valueOf(gcThreads.size())); 
			}
			// Anchors are inserted after the count has been filled in. The header and YC header
			// start from the same template and differ only in their anchor.
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, false);
			headerDescription = doTokenReplacement(headerDescription, anchorTag, null);

			anchorTag = buildAnchorTag(threadDumpId, pcDesc, true);
			ycHeaderDescription = doTokenReplacement(ycHeaderDescription, anchorTag, null);

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildNoMadFinalizerDesc(String finalizeClassName, ProblemPrinter pc, int threadDumpId) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.NOMAD_FINALIZER);
		try {
			// The class name is escaped once and reused for all three templates.
			String className = StringEscapeUtils.escapeHtml4(finalizeClassName);
			String inlineDesc = PCDescriptionFactory.NO_MAD_INLINE_DESC;
			// A null anchor is passed because the inline template has no <A>, so only <M> is
			// filled.
			inlineDesc = doTokenReplacement(inlineDesc, null, className);

			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, false);
			String headerDesc = PCDescriptionFactory.NO_MAD_HEADER_DESC;
			headerDesc = doTokenReplacement(headerDesc, anchorTag, className);

			anchorTag = buildAnchorTag(threadDumpId, pcDesc, true);
			String ycHeaderDesc = PCDescriptionFactory.NO_MAD_HEADER_DESC;
			ycHeaderDesc = doTokenReplacement(ycHeaderDesc, anchorTag, className);

			// The detailed text is the inline text itself, with no link.
			String detailedDesc = inlineDesc;

			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setYCHeaderDescription(ycHeaderDesc);
			pcDesc.setDetailedDescription(detailedDesc);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildAdditiveDesc(ProblemPrinter pc) {
		// Always DANGER, with fixed text and no placeholders to fill.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ADDITIVES);

		try {
			String inlineDesc = ADDITIVES_MSG;
			String headerDesc = ADDITIVES_MSG;
			String detailedDesc = ADDITIVES_MSG;
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedDesc);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildLeprechaunDesc(FThread blockingThread, String anchor, String lockDetails, ProblemPrinter pc) {
		// Always DANGER. The caller's anchor carries a bare "pc" marker that is rewritten with
		// this description's counter; a null anchor fails here and is logged.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.LEPRECHAUN_TRAP);

		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());

			// This method takes getName rather than the smart name. Both the name and the lock
			// details are escaped; the lock details fill <M>.
			String threadName = StringEscapeUtils.escapeHtml4(blockingThread.getName());
			String lockText = StringEscapeUtils.escapeHtml4(lockDetails);

			String inlineDesc = threadName +  LEPRECHAUN_INLINE_MESSAGE ;
			inlineDesc = doTokenReplacement(inlineDesc, anchor, lockText);

			String headerDesc = threadName +  LEPRECHAUN_HEADER_MESSAGE;
			headerDesc = doTokenReplacement(headerDesc, anchor, lockText);

			// The detailed template has no <A>, so only the lock text is substituted.
			String detailedDesc = threadName +  LEPRECHAUN_DETAILED_MESSAGE;
			detailedDesc = doTokenReplacement(detailedDesc, anchor, lockText);

			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedDesc);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildTopDataCPUDesc(FThread fThread, String anchor, ProblemPrinter pc) {
		// Always DANGER. The anchor gets the same "pc" marker rewrite as the other caller-supplied
		// anchors.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.TOP_DATA);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());
			String inlineDesc = TOP_DATA_INLINE_MESSAGE;
			inlineDesc = doTokenReplacement(inlineDesc, anchor, null);

			String headerDesc = TOP_DATA_HEADER_MESSAGE;
			// Only the header has tokens: <M> takes the escaped smart name of the thread and <A>
			// takes the rewritten anchor.
			headerDesc = doTokenReplacement(headerDesc, anchor, StringEscapeUtils.escapeHtml4(fThread.getSmartName()));

			String detailedDesc = TOP_DATA_DETAILED_MESSAGE;
			detailedDesc = doTokenReplacement(detailedDesc, anchor, null);
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedDesc);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildSocketReadRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		// The severity comes from the caller. Pattern RSI is shared with the blocked, waiting and
		// runnable builders below.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());

			// The count comes first, so 5 threads give "5 threads are stuck ...". Wrapping happens
			// before the tokens are replaced, so WordUtils measures the short placeholders. If the
			// tags went in first, their text would count toward the line width, and a tag longer
			// than the width could be cut by a "<br/>".
			String inlineText = rsiThreads.size() + SOCKET_READ_RSI_INLINE_MSG;
			inlineText = WordUtils.wrap(inlineText, SameStateThreadsHTMLBuilder.LARGE_WRAP_COUNT, "<br/>", Boolean.TRUE);
			inlineText = doTokenReplacement(inlineText, anchor, null);
			// <A2> is replaced here because doTokenReplacement handles only <A> and <M>.
			inlineText = inlineText.replace(PCDescriptionFactory.ANCHOR_2, "<a href=\"" + PCDescriptionFactory.SOCKET_READ_TUTORIAL + "\" target=\"_blank\">");

			// The header uses the same template as the inline text but is not wrapped.
			String headerText = rsiThreads.size() + SOCKET_READ_RSI_INLINE_MSG;
			headerText = doTokenReplacement(headerText, anchor, null);
			headerText = headerText.replace(PCDescriptionFactory.ANCHOR_2, "<a href=\"" + PCDescriptionFactory.SOCKET_READ_TUTORIAL + "\" target=\"_blank\">");

			// The detailed template has no <A>, so only the <A2> replacement changes it.
			String detailedText = rsiThreads.size() + SOCKET_READ_RSI_DETAILED_MSG;
			detailedText = doTokenReplacement(detailedText, anchor, null);
			detailedText = detailedText.replace(PCDescriptionFactory.ANCHOR_2, "<a href=\"" + PCDescriptionFactory.SOCKET_READ_TUTORIAL + "\" target=\"_blank\">");

			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildBlockedRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());

			// The first thread's method stands for the whole group. An empty list throws here; the
			// error is logged and the description is returned without text.
			String methodName = StringEscapeUtils.escapeHtml4(rsiThreads.get(0).getUICurrentMethodName());
			// <M> is filled before the count is prefixed and before wrapping, so the method name
			// counts toward the line width.
			String inlineText = BLOCKED_RSI_INLINE_MSG.replace(METHOD, methodName);
			inlineText = rsiThreads.size() + inlineText;
			inlineText = WordUtils.wrap(inlineText, SameStateThreadsHTMLBuilder.LARGE_WRAP_COUNT, "<br/>", Boolean.TRUE);
			inlineText = doTokenReplacement(inlineText, anchor, null);

			String headerText = BLOCKED_RSI_HEADER_MSG.replace(METHOD, methodName);
			headerText = rsiThreads.size() + headerText;
			headerText = doTokenReplacement(headerText, anchor, null);

			// The detailed text takes the method and the count but no anchor, because its template
			// points to the stack trace below.
			String detailedText = BLOCKED_RSI_DETAILED_MSG.replace(METHOD, methodName);
			detailedText = rsiThreads.size() + detailedText;

			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildWaitingRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());

			// The inline text includes RSI_NOTE and is wrapped. The header has no note and is not
			// wrapped. The detailed text has the note and no anchor.
			String inlineText = rsiThreads.size() + WAITING_RSI_INLINE_MSG;
			inlineText = WordUtils.wrap(inlineText, SameStateThreadsHTMLBuilder.LARGE_WRAP_COUNT, "<br/>", Boolean.TRUE);
			inlineText = doTokenReplacement(inlineText, anchor, null);

			String headerText = rsiThreads.size() + WAITING_RSI_HEADER_MSG;
			headerText = doTokenReplacement(headerText, anchor, null);

			String detailedText = rsiThreads.size() + WAITING_RSI_DETAILED_MSG;

			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildRunnableRSIDescription(List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		// Always WARNING, unlike the other RSI builders, which take their severity from the
		// caller.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.RSI);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());
			String inlineDescription = rsiThreads.size() + RUNNABLE_RSI_INLINE_MSG;
			inlineDescription = WordUtils.wrap(inlineDescription, SameStateThreadsHTMLBuilder.LARGE_WRAP_COUNT, "<br/>", Boolean.TRUE);
			inlineDescription = doTokenReplacement(inlineDescription, anchor, null);

			// The header reuses the inline template, unwrapped, so it carries the same anchor.
			String headerDescription = rsiThreads.size() + RUNNABLE_RSI_INLINE_MSG;
			headerDescription = doTokenReplacement(headerDescription, anchor, null);

			String detailedDescription = rsiThreads.size() + RUNNABLE_RSI_DETAILED_MSG;

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildTreadMillDescription(List<FThread> loopingThreads, String method, String methodName, ProblemPrinter pc, HttpServletRequest request) {
		// Always DANGER. methodName is escaped for display, while the unescaped method is passed
		// to the hyperlink builder.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.THREAD_MILL);
		try {
			String methodText = StringEscapeUtils.escapeHtml4(methodName);
			// More than one looping thread selects the plural template; a count of 1 or 0 selects
			// the singular one.
			String inlineDescription = loopingThreads.size() > 1 ? THREAD_MILL_INLINE_MSG : THREAD_MILL_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, methodText);
			inlineDescription = loopingThreads.size() +" " + inlineDescription;

			// The detailed text is captured before wrapping, so it stays on one line. The inline
			// text wraps at WRAP_COUNT rather than LARGE_WRAP_COUNT.
			String detailedDescription = inlineDescription;
			inlineDescription = WordUtils.wrap(inlineDescription, SameStateThreadsHTMLBuilder.WRAP_COUNT, "<br/>", Boolean.TRUE);

			String headerDescription = loopingThreads.size() > 1 ? THREAD_MILL_HEADER_MSG : THREAD_MILL_HEADER_MSG_1_THREAD;
			headerDescription = headerDescription.replace(METHOD, methodText);
			// The link comes from sameStateThreadsHyperlink with "RAD", the raw method and the
			// printer's problem counter. No "pc" rewrite happens here, and the template already
			// opens <u> after <A>.
			headerDescription = headerDescription.replace(ANCHOR, BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("RAD", method, Integer.valueOf(pc.getProblemCounter()), request)); 
			headerDescription = loopingThreads.size() +" " + headerDescription;

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildAtherosclerosisSocketReadDescription(List<FThread> blockedThreads, String method, 
			ProblemPrinter pc, HttpServletRequest request) {
		// Always DANGER. The texts pick singular or plural by list size and are prefixed with the
		// count and a space.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS);
		try {
			String methodText = StringEscapeUtils.escapeHtml4(method);
			String inlineDescription = blockedThreads.size() > 1 ? A_SOCKET_READ_INLINE_MSG : A_SOCKED_READ_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, methodText);
			inlineDescription = blockedThreads.size() +" " + inlineDescription;

			// The detailed text is captured before wrapping and before <A2> is replaced; its own
			// <A2> replacement happens further down.
			String detailedDescription = inlineDescription;
			inlineDescription = WordUtils.wrap(inlineDescription, SameStateThreadsHTMLBuilder.WRAP_COUNT, "<br/>", Boolean.TRUE);
			// "<u>" is appended to the tutorial tag because this template's "<A2>this
			// problem.</u></a>" has no opening <u>.
			inlineDescription = inlineDescription.replace(ANCHOR_2, "<a href=\"" + PCDescriptionFactory.SOCKET_READ_TUTORIAL + "\" target=\"_blank\"><u>");

			String headerDescription = blockedThreads.size() > 1 ? A_SOCKET_READ_HEADER_MSG : A_SOCKED_READ_HEADER_MSG_1_THREAD;
			// The header's <A> gets the "BAD" same-state hyperlink plus "<u>". The <A2> link is
			// then handled by its own replace call.
			headerDescription = doTokenReplacement(headerDescription, 
					BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("BAD", method, Integer.valueOf(pc.getProblemCounter()), request) + "<u>", methodText);
			headerDescription = headerDescription.replace(ANCHOR_2, "<a href=\"" + PCDescriptionFactory.SOCKET_READ_TUTORIAL + "\" target=\"_blank\"><u>");
			headerDescription = blockedThreads.size() +" " + headerDescription;

			detailedDescription = detailedDescription.replace(ANCHOR_2, "<a href=\"" + PCDescriptionFactory.SOCKET_READ_TUTORIAL + "\" target=\"_blank\"><u>");

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildAtherosclerosisDescription(List<FThread> blockedThreads, String method, String uiMethod, 
			ProblemPrinter pc, HttpServletRequest request) {
		// Always DANGER. uiMethod is escaped for display, and method builds the header link.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS);
		try {
			String uiMethodText = StringEscapeUtils.escapeHtml4(uiMethod);
			String inlineDescription = blockedThreads.size() > 1 ? ATHEROSCLEROSIS_INLINE_MSG : ATHEROSCLEROSIS_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, uiMethodText);
			inlineDescription = blockedThreads.size() +" " + inlineDescription;

			// The detailed text is taken before wrapping and has no anchor.
			String detailedDescription = inlineDescription;
			inlineDescription = WordUtils.wrap(inlineDescription, SameStateThreadsHTMLBuilder.WRAP_COUNT, "<br/>", Boolean.TRUE);

			String headerDescription = blockedThreads.size() > 1 ? ATHEROSCLEROSIS_HEADER_MSG : ATHEROSCLEROSIS_HEADER_MSG_1_THREAD;
			headerDescription = headerDescription.replace(METHOD, uiMethodText);
			// "<u>" is appended because the header link text ends in "</u></a>" with no opening
			// <u>.
			headerDescription = headerDescription.replace(ANCHOR, 
					BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("BAD", method, Integer.valueOf(pc.getProblemCounter()), request) + "<u>");
			headerDescription = blockedThreads.size() +" " + headerDescription;


			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	public static ProblemCountDescription buildLengthStackDescription(int largeStacktraceSize, StringBuilder largeStackAnchorTag, ProblemPrinter pc) {
		// Always WARNING. The caller's anchor builder is converted to a String before the "pc"
		// marker is rewritten with this counter.
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.LENGTHY_THREADS);
		try {
			String anchor = largeStackAnchorTag.toString();
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());

			// More than one thread selects the plural text, and 1 or 0 selects the singular. For 3
			// the text begins "3 threads stack length...".
			String inlineDescription = largeStacktraceSize > 1 ? PCDescriptionFactory.LENGTHY_INLINE_MSG : PCDescriptionFactory.LENGTHY_INLINE_MSG_SINGULAR;
			inlineDescription = largeStacktraceSize + inlineDescription;
			inlineDescription = doTokenReplacement(inlineDescription, anchor, null);

			String headerDescription = largeStacktraceSize > 1 ? PCDescriptionFactory.LENGTHY_HEADER_MSG : PCDescriptionFactory.LENGTHY_HEADER_MSG_SINGULAR;
			headerDescription = largeStacktraceSize + headerDescription;
			headerDescription = doTokenReplacement(headerDescription, anchor, null);

			// The detailed text takes only the count prefix, because its templates carry no
			// placeholders.
			String detailedDescription = largeStacktraceSize > 1 ? PCDescriptionFactory.LENGTHY_DETAILED_MSG :  PCDescriptionFactory.LENGTHY_DETAILED_MSG_SINGULAR;
			detailedDescription = largeStacktraceSize + detailedDescription;

			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
		}catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

}
