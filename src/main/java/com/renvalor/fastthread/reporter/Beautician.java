/*
 * Turns parsed thread data into HTML report fragments: headers for JVM thread dumps and for
 * HsErrPidThread entries, resource-use snippets, and stack traces in full, short or
 * search-highlighted form. Names and stack lines are passed through escapeHTMLEntities before any
 * markup is added. highlightLocks and colorcodeClassNameLineNo work on that escaped text, which is
 * why prettyStackLine escapes first. For a null or empty trace, the stack-trace renderers return
 * NO_CONTENT or the word "stacktrace" instead of failing.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.html.HtmlEscapers;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.hserrpid.entity.HsErrPidThread;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.regex.Pattern;

public class Beautician {
	public static String NO_CONTENT = "";
	
	public static final String DELIMITER = " - ";
	public static final String NEW_LINE = "<br/>";
	public static final String BOLD_START = "<b>";
	public static final String BOLD_END = "</b>";
	
	public static final String GREEN_START = "<font color=\"#003300\">";
	public static final String GREEN_END = "</font>";
	
	public static final String RED_START = "<font color=\"#cc3300\">";
	public static final String RED_END = "</font>";
	public static final String BLUE_START = "<font color=\"#000080\">";
	public static final String BLUE_END = "</font>";
	
	public static final String HIGHLIGHT_START = "<b><font color=\"#cc3300\">";
	public static final String HIGHLIGHT_END = "</font></b>";
	
	public static final String H2_START = "<h2>";
	public static final String H2_END = "</h2>";
	
	public static final String H2_HIGHLIGHT_START = "<h2><font color=\"#cc3300\">";
	public static final String H2_HIGHLIGHT_END = "</font></h2>";
	
	/**
	 * One-line header: bold green name, then nativeThreadId, state in bold red, and threadType,
	 * each written only when set. A null name prints as "null" through String.valueOf. Every part
	 * but threadType ends with DELIMITER, so a missing threadType leaves a trailing " - ".
	 */
	public static String pretty(HsErrPidThread hThread) {
		StringBuilder sb = new StringBuilder();
		sb.append(BOLD_START).append(GREEN_START).append(escapeHTMLEntities(String.valueOf(hThread.getName()))).append(GREEN_END).append(BOLD_END).append(DELIMITER);
		
		if (StringUtil.isValid(hThread.getNativeThreadId())) {
			sb.append("nativeThreadId:").append(hThread.getNativeThreadId()).append(DELIMITER);
		}
		
		if (hThread.getState() != null) {
			sb.append("state:").append(HIGHLIGHT_START).append(hThread.getState()).append(HIGHLIGHT_END).append(DELIMITER);
		}
		
		if (hThread.getThreadType() != null) {
			sb.append("threadType:").append(BLUE_START).append(hThread.getThreadType()).append(BLUE_END);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns an empty builder for a null thread, for two null averages, or on any exception.
	 * pretty(FThread) relies on that empty length to skip its delimiter. CPU of 10 or more is
	 * shown in red with a percent sign (12.5 gives red "12.5%"); lower values are appended bare
	 * (4.0 gives "4.0"). The comma appears only when both values exist.
	 */
	public static StringBuilder prettyResouceConsumption(FThread fThread) {
		StringBuilder sb = new StringBuilder();
		try {
			if (fThread == null) {
				return sb;
			}
			
			if (fThread.getAvgCPU() != null) {
				sb.append("cpu: ");
				if (fThread.getAvgCPU() >= 10f) {
					sb.append(RED_START + fThread.getAvgCPU() + "%" + RED_END);
				} else {
					sb.append(fThread.getAvgCPU());
				}
				sb.append("");
			}
			
			if (fThread.getAvgMemory() != null) {
				if (fThread.getAvgCPU() != null) {
					sb.append(", ");
				}
				sb.append("mem: " + fThread.getAvgMemory() + "%");
			}
		} catch (Exception e) {
			return new StringBuilder();
		}
		
		return sb;
	}
	
	/**
	 * Each part is skipped when StringUtil.isValid rejects it, so a thread with neither a valid
	 * name nor a decimal native id yields an empty string.
	 */
	public static String prettyId(FThread fThread) {
		StringBuilder sb = new StringBuilder();
		
		if (StringUtil.isValid(fThread.getName())) {
			sb.append(escapeHTMLEntities(fThread.getName())).append(NEW_LINE);
		}
		
		if (StringUtil.isValid(fThread.getNativeIdDecimal())) {
			sb.append("nativeId: ").append(fThread.getNativeIdDecimal());
		}
		
		return sb.toString();
	}
	
	public static String pretty(FThread fThread) {
		return pretty(fThread, Boolean.TRUE);
	}
	
	public static String pretty(FThread fThread, boolean isHyperlink) {
		return pretty(fThread, isHyperlink, null);
	}
	
	/**
	 * With isHyperlink set, output starts with an empty div whose id is the thread id, which gives
	 * links a target. A null highlights means the plain view: red heading and a decorated stack
	 * trace. A list means the search view: only fields whose MatchType occurs in it get HIGHLIGHT
	 * markup.
	 */
	public static String pretty(FThread fThread, boolean isHyperlink, List<Match> highlights) {
		StringBuilder sb = new StringBuilder();
		
		if (isHyperlink) {
			sb.append("<div id=\"").append(fThread.getThreadId()).append("\"></div>");
		}
		if (highlights != null) {
			// In the search view the heading is red only when the name itself matched.
			if (MatchType.IDENTITY_NAME.isPresent(highlights)) {
				sb.append(H2_START).append(RED_START).append(escapeHTMLEntities(String.valueOf(fThread.getSmartName()))).append(RED_END).append(H2_END);
			} else {
				sb.append(H2_START).append(escapeHTMLEntities(String.valueOf(fThread.getSmartName()))).append(H2_END);
			}
		} else {
			sb.append(H2_START).append(RED_START).append(escapeHTMLEntities(String.valueOf(fThread.getSmartName()))).append(RED_END).append(H2_END);
		}
		
		if (StringUtil.isValid(fThread.getPriority())) {
			if (MatchType.PRIORITY.isPresent(highlights)) {
				sb.append("priority:").append(HIGHLIGHT_START).append(fThread.getPriority()).append(HIGHLIGHT_END).append(DELIMITER);
			} else {
				sb.append("priority:").append(fThread.getPriority()).append(DELIMITER);
			}
		}
		
		if (StringUtil.isValid(fThread.getThreadId())) {
			// a thread without "tid=" takes its name as id, so the id is escaped like the name
			String threadId = escapeHTMLEntities(fThread.getThreadId());
			sb.append("threadId:").append(MatchType.IDENTITY_ID.isPresent(highlights) ? highlight(threadId) : threadId).append(DELIMITER);
		}
		if (StringUtil.isValid(fThread.getNativeId())) {
			sb.append("nativeId:").append(MatchType.IDENTITY_NATIVEID.isPresent(highlights) ? highlight(fThread.getNativeId()) : fThread.getNativeId()).append(DELIMITER);
		}
		if (StringUtil.isValid(fThread.getNativeIdDecimal())) {
			sb.append("nativeId (decimal):").append(MatchType.IDENTITY_NATIVEID_DECIMAL.isPresent(highlights) ? highlight(fThread.getNativeIdDecimal()) : fThread.getNativeIdDecimal()).append(DELIMITER);
		}
		if (StringUtil.isValid(fThread.getAddressSpace())) {
			sb.append("addressSpace:").append(MatchType.IDENTITY_ADDRESSSSPACE.isPresent(highlights) ? highlight(fThread.getAddressSpace()) : fThread.getAddressSpace()).append(DELIMITER);
		}
		
		
		// No DELIMITER follows the state, because the resource block below adds its own leading
		// one.
		if (fThread.getState() != null) {
			sb.append("state:");
			if (highlights != null) {
				sb.append(MatchType.STATE.isPresent(highlights) ? highlight(fThread.getState().toString()) : fThread.getState());
			} else {
				sb.append(fThread.getState());
			}
		}
		
		StringBuilder resouceConsumption = prettyResouceConsumption(fThread);
		if (resouceConsumption.length() > 0) {
			sb.append(DELIMITER).append(resouceConsumption);
		}
		
		// The three renderers differ: pretty bolds locks and colours source locations, normal only
		// escapes, and highlight(StackTrace, List) marks the search words.
		if (fThread.getStackTrace() != null) {
			sb.append(FastThreadHTMLReporter.newLine() + "stackTrace:" + FastThreadHTMLReporter.newLine());
			
			if (highlights != null) {
				if (MatchType.STACKTRACE.isPresent(highlights)) {
					sb.append(highlight(fThread.getStackTrace(), highlights));
				} else {
					sb.append(normal(fThread.getStackTrace()));
				}
			} else {
				sb.append(pretty(fThread.getStackTrace()));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Expects already-escaped text; it is also called with "$0" to build a regex replacement
	 * template.
	 */
	private static StringBuilder highlight(String str) {
		return new StringBuilder(HIGHLIGHT_START).append(str).append(HIGHLIGHT_END);
	}
	
	private static String normal(StackTrace stacktrace) {
		if (stacktrace == null) {
			return NO_CONTENT;
		}
		
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return NO_CONTENT;
		}
		
		StringBuilder sb = new StringBuilder();
		for (String line : stacktrace.getStackLines()) {
			sb.append(escapeHTMLEntities(line)).append(FastThreadHTMLReporter.newLine());
		}
		
		return sb.toString();
	}
	
	/**
	 * Both the words and the lines are escaped, so a word containing < is compared against &lt; in
	 * the line; Pattern.quote keeps regex characters in a word literal. Example: the words "Lock"
	 * and "wait()" give (?i)\QLock\E|\Qwait\E, and "at java.lang.Object.wait(Native Method)" gets
	 * its "wait" wrapped in bold red.
	 */
	private static String highlight(StackTrace stacktrace, List<Match> higlights) {
		if (stacktrace == null) {
			return NO_CONTENT;
		}
		
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return NO_CONTENT;
		}
		
		// All words in one pattern, so a later word never matches inside an earlier highlight.
		// "()" is dropped as the search drops it before matching (e.g. "Object.wait()").
		StringBuilder keywords = new StringBuilder();
		for (Match match : higlights) {
			if (MatchType.STACKTRACE == match.getMatchType()) {
				keywords.append(keywords.length() == 0 ? "" : "|").append(Pattern.quote(escapeHTMLEntities(match.getWord().replace("()", ""))));
			}
		}
		
		StringBuilder sb = new StringBuilder();
		for (String line : stacktrace.getStackLines()) {
			// $0 reinserts the matched text itself, so the line keeps its original casing inside
			// the highlight even though matching ignores case.
			sb.append(escapeHTMLEntities(line).replaceAll("(?i)" + keywords, highlight("$0").toString())).append(FastThreadHTMLReporter.newLine());
		}
		
		return sb.toString();
	}
	
	/**
	 * Escaping must come first because highlightLocks looks for the &lt; and &gt; entities;
	 * colouring runs last and finds the frame's first parentheses, which the bold tags do not
	 * contain.
	 */
	private static StringBuilder prettyStackLine(String line) {
		StringBuilder sb = new StringBuilder();
		line = escapeHTMLEntities(line);
		line = highlightLocks(line);
		line = colorcodeClassNameLineNo(line);
		sb.append(line);
		return sb;
	}
	
	public static String pretty(StackTrace stacktrace) {
		if (stacktrace == null) {
			return NO_CONTENT;
		}
		
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return NO_CONTENT;
		}
		
		StringBuilder sb = new StringBuilder();
		for (String line : stacktrace.getStackLines()) {
			sb.append(prettyStackLine(line)).append(FastThreadHTMLReporter.newLine());
		}
		
		return sb.toString();
	}
	
	/**
	 * Shows at most the first five escaped lines, with "..." when lines were cut: 8 lines give 5
	 * lines plus "...", while exactly 5 give no ellipsis.
	 */
	public static String shortVersion(StackTrace stacktrace) {
		if (stacktrace == null) {
			return "stacktrace";
		}
		
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return "stacktrace";
		}
		
		StringBuilder sb = new StringBuilder();
		List<String> lines = stacktrace.getStackLines();
		
		
		int max = Math.min(lines.size(), 5);
		
		for (int i = 0; i < max; i++) {
			sb.append(escapeHTMLEntities(lines.get(i))).append(FastThreadHTMLReporter.newLine());
		}
		
		if (max < lines.size()) {
			sb.append("...");
		}
		
		return sb.toString();
	}
	
	/**
	 * The same five-line preview as shortVersion, but each line is decorated by prettyStackLine.
	 */
	public static String prettyShort(StackTrace stacktrace) {
		if (stacktrace == null) {
			return "stacktrace";
		}
		
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return "stacktrace";
		}
		
		StringBuilder sb = new StringBuilder();
		List<String> lines = stacktrace.getStackLines();
		
		
		int max = Math.min(lines.size(), 5);
		
		for (int i = 0; i < max; i++) {
			sb.append(prettyStackLine(lines.get(i))).append(FastThreadHTMLReporter.newLine());
		}
		
		if (max < lines.size()) {
			sb.append("...");
		}
		
		return sb.toString();
	}
	
	public static final int LOCK_END_LENGTH = "&gt;".length();
	/**
	 * When a first &lt; comes before the first &gt;, that span is bolded including both entities:
	 * "- locked &lt;A&gt; (a Foo)" becomes "- locked <b>&lt;A&gt;</b> (a Foo)". Otherwise
	 * everything after the first "@" is bolded, with the @ kept outside. A line with neither is
	 * returned unchanged.
	 */
	public static String highlightLocks(String line) {
		int beginLock = line.indexOf("&lt;");
		int endLock = line.indexOf("&gt;");
		
		if (beginLock == -1 || endLock == -1 || beginLock >= endLock) {
			int foundAt = line.indexOf("@");
			if (foundAt == -1) {
				return line;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(line.substring(0, foundAt + 1))
				.append(BOLD_START).append(line.substring(foundAt + 1, line.length())).append(BOLD_END);
				
				return sb.toString();
			}
		} else {
			String substr = line.substring(beginLock, endLock + LOCK_END_LENGTH);
			if (substr.contains("init")) {
				// bracketed content mentioning "init" is left unhighlighted
				return line;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(line.substring(0, beginLock))
				.append(BOLD_START).append(substr).append(BOLD_END)
				
				
				.append(line.substring(endLock + LOCK_END_LENGTH, line.length()));
				
				return sb.toString();
			}
		}
		
	}
	
	//"at thread.SyncTest.access$1(SyncTest.java:-1)"
	public static String colorcodeClassNameLineNo(String line) {
		// Only lines containing "at " are changed. The text between the first "(" and the first
		// ")" is wrapped in blue, with both parentheses left outside, so the example above gets
		// "SyncTest.java:-1" coloured. Missing or reversed parentheses leave the line as it is.
		if (line.indexOf("at ") == -1) {
			return line;
		}
		
		int start = line.indexOf("(");
		if (start == -1) {
			return line;
		}
		
		int end = line.indexOf(")");
		if (end == -1) {
			return line;
		}
		
		if (start > end) {
			return line;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(line.substring(0, start + 1))
		.append(BLUE_START).append(line.substring(start + 1, end)).append(BLUE_END)
		
		
		.append(line.substring(end, line.length()));
		
		return sb.toString();
	}
	
	/**
	 * Guava's HTML escaper turns &, <, >, double quotes and apostrophes into entities;
	 * highlightLocks matches the &lt; and &gt; forms it produces.
	 */
	public static String escapeHTMLEntities(String line) {
		return HtmlEscapers.htmlEscaper().escape(line);
	}
}
