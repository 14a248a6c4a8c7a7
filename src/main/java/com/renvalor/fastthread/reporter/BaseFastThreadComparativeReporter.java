/*
 * Builds HTML fragments for comparative thread-dump reports: lists of thread-name links to
 * same-state-threads.jsp, thread.jsp or threads.jsp, tab list items, and the newly-blocked-threads
 * section. Names, thread types and stack traces are HTML-escaped with Guava's HtmlEscapers before
 * being placed in markup. Each query string is finished with the ProblemPrinter pc parameter and
 * ReportURL.ycParam of the request. displayThreads caps the list at MAX_THREADS_ACROSS_DUMPS_COUNT
 * names. toAdditivesContent logs any failure and returns the UNABLE_TO_DETERMINE text instead.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.base.Charsets;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.BaseEncoding;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base holding the shared rendering helpers, both static ones and instance ones; the
 * class itself declares no abstract methods.
 */
public abstract class BaseFastThreadComparativeReporter {

    private static final Logger             s_logger                     = LogManager.getLogger(BaseFastThreadComparativeReporter.class);

    // limit the threads for display
    public static final int                 MAX_THREADS_ACROSS_DUMPS_COUNT = 20;

    /**
     * Null passes through as null, so callers that concatenate it get the text "null" rather than
     * an exception.
     */
    private static String escape(String value) {
        return value == null ? null : HtmlEscapers.htmlEscaper().escape(value);
    }

    /**
     * The stack trace is rendered with toString and then escaped like any other text.
     */
    private static String escape(StackTrace value) {
        return value == null ? null : escape(value.toString());
    }

    /**
     * Only the opening anchor is built; callers append the link text and the closing </a>. The
     * stack trace is sent as Base64URL of its UTF-8 bytes in the "m" parameter so it fits in a
     * query string, and is left out when null.
     */
    public static StringBuilder sameStateThreadsHyperlink(String threadType, String stackTrace,
            Integer pc, HttpServletRequest request) {
        StringBuilder result = new StringBuilder();
        result.append("<a href=\"same-state-threads.jsp?").append("state=").append(escape(threadType))
                .append((stackTrace != null ? "&m=" + BaseEncoding.base64Url()
                        .encode(stackTrace.getBytes(Charsets.UTF_8)) : ""))
                .append(ProblemPrinter.pcParam(pc)).append(ReportURL.ycParam(request))
                .append("\" target=\"_blank\">");
        return result;
    }

    /**
     * Display the threads
     */
    public static StringBuilder displayThreads(final List<FThread> allThreads,
            boolean isSameStateThreadsHyperlink, String threadType, String stackTrace,
            Integer pcInteger, HttpServletRequest request) {
        // Delegates with a null dump id, which the other overload turns into 1.
        return displayThreads(allThreads, null, isSameStateThreadsHyperlink, threadType, stackTrace,
                pcInteger, request);
    }

    public static StringBuilder displayThreads(final List<FThread> allThreads, Integer dumpId,
            Boolean isSameStateThreadsHyperLink, String threadType, String stackTrace,
            Integer pcInteger, HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list gives an empty builder rather than null.
        if (allThreads == null || allThreads.size() == 0) {
            return sb;
        }
        Iterator<FThread> iterator = allThreads.iterator();

        if (dumpId == null) {
            dumpId = 1;
        }
        FThread fastThread = null;
        int counterLimit = 0;
        while (iterator.hasNext()) {
            fastThread = iterator.next();
            // The Boolean is unboxed here, so it must not be null.
            if (isSameStateThreadsHyperLink) {
                // With a stack trace each name links to the same-state list; without one the name
                // is written as plain escaped text.
                if (StringUtil.isValid(stackTrace)) {
                    StringBuilder hyperlink = BaseFastThreadComparativeReporter
                            .sameStateThreadsHyperlink(threadType, stackTrace, pcInteger, request);
                    sb.append(hyperlink).append("<u>").append(escape(fastThread.getName())).append("</u>")
                            .append("</a>");
                } else {
                    sb.append(escape(fastThread.getName()));
                }
            } else {
                // The link tooltip holds the escaped name, a newline and the escaped stack trace.
                String tIdTitle = escape(fastThread.getName());
                String tIdStackTrace = escape(fastThread.getStackTrace());
                String threadUrl = "<a href=\"thread.jsp?tId=" + escape(fastThread.getThreadId())
                        + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "\" title=\"" + tIdTitle
                        + "\n" + tIdStackTrace + "\">" + escape(fastThread.getName()) + "</a>";
                sb.append(threadUrl);
            }

            // Once the 20th name is written, a "..." link to the full same-state list is added and
            // the loop stops; with 25 threads only 20 names appear, and even exactly 20 threads
            // still get the "..." link.
            counterLimit++;
            if (counterLimit >= MAX_THREADS_ACROSS_DUMPS_COUNT) {
                StringBuilder hyperlink = BaseFastThreadComparativeReporter
                        .sameStateThreadsHyperlink(threadType, stackTrace, pcInteger, request);
                sb.append(hyperlink).append("<br/><u> ...</u></a>");
                break;
            }
            // "<br/> " goes only between names, never after the last one.
            if (iterator.hasNext()) {
                sb.append("<br/> ");
            }
        }
        return sb;
    }

    /**
     * Displays the thread names one under other as a List Item
     */
    public StringBuilder displayMultiThreadsInDiv(final List<FThread> threads, String threadType,
            Integer selectedDumpIndex, String traceId) {
        // Builds tab headers: each name links to the anchor "#panel" plus its 0-based position,
        // and only the first item is marked active. For three threads the anchors are #panel0
        // (active), #panel1 and #panel2.
        StringBuilder sb = new StringBuilder();
        if (threads == null || threads.size() == 0) {
            return sb;
        }
        Iterator<FThread> iterator = threads.iterator();
        if (selectedDumpIndex == null) {
            selectedDumpIndex = 1;
        }
        FThread fastThread = null;
        int counter = 0;

        while (iterator.hasNext()) {
            fastThread = iterator.next();
            if (counter == 0) {
                sb.append("<li class=\"active\"><a href=\"");
            } else {
                sb.append("<li><a href=\"");
            }
            sb.append("#panel" + counter + "\">" + escape(fastThread.getName()) + "</a></li>");
            counter++;
        }
        return sb;
    }

    /**
     * Displays the thread names one under other as a List Item
     */
    public StringBuilder displayThreadsInDiv(final List<FThread> threads,
            Boolean isLineBreaksRequired, Integer dumpId, String threadType, String traceId,
            String activeThreadId, HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        if (threads == null || threads.size() == 0) {
            return sb;
        }
        Iterator<FThread> iterator = threads.iterator();
        
        // A null flag is decided by list size: up to 10 threads are put on separate lines, while
        // 11 or more are separated by commas.
        if (isLineBreaksRequired == null) {
            isLineBreaksRequired = Boolean.TRUE;
            if (threads.size() > 10) {
                isLineBreaksRequired = Boolean.FALSE;
            }
        }

        // The request is read here, so it must not be null.
        String pcParam = request.getParameter("pc");
        String pcNo = ProblemPrinter.pcParam(pcParam);
        if (dumpId == null) {
            dumpId = 1;
        }
        FThread fastThread = null;

        while (iterator.hasNext()) {
            fastThread = iterator.next();
            // Single quotes are stripped from activeThreadId before it is compared with the same
            // CodecUtil.base64Encode form of the thread id that is used for tId below, so the
            // matching item is marked active.
            if (activeThreadId != null && activeThreadId.replaceAll("'", "")
                    .equals(CodecUtil.base64Encode(fastThread.getThreadId()))) {
                sb.append("<li class=\"active\">");
            } else {
                sb.append("<li>");
            }
            StringBuilder allThreadHyperlinks = new StringBuilder();
            allThreadHyperlinks.append("<a href=\"");
            allThreadHyperlinks.append("threads.jsp?");
            allThreadHyperlinks.append("tId=");
            // The thread id goes into the URL Base64-encoded rather than HTML-escaped.
            allThreadHyperlinks.append(CodecUtil.base64Encode(fastThread.getThreadId()));
            allThreadHyperlinks.append("&");
            allThreadHyperlinks.append("dumpId");
            allThreadHyperlinks.append("=");
            allThreadHyperlinks.append(dumpId);
            allThreadHyperlinks.append(pcNo);
            allThreadHyperlinks.append("&");
            allThreadHyperlinks.append("type");
            allThreadHyperlinks.append("=");
            allThreadHyperlinks.append(escape(threadType));
            allThreadHyperlinks.append("&");
            allThreadHyperlinks.append("traceId");
            allThreadHyperlinks.append("=");
            allThreadHyperlinks.append(escape(traceId));
            allThreadHyperlinks.append(ReportURL.ycParam(request))
                    .append("\" title=\"");
            allThreadHyperlinks.append(escape(fastThread.getName()));
            allThreadHyperlinks.append("\n");
            allThreadHyperlinks.append(escape(fastThread.getStackTrace()));
            allThreadHyperlinks.append("\">");
            allThreadHyperlinks.append(escape(fastThread.getName()));
            allThreadHyperlinks.append("</a>");
            allThreadHyperlinks.append("</li>");
            sb.append(allThreadHyperlinks.toString());
            // With line breaks every item, including the last, is followed by a new line;
            // otherwise ", " goes only between items.
            if (isLineBreaksRequired) {
                sb.append(FastThreadHTMLReporter.newLine());
            } else {
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
        }
        return sb;
    }

    /**
     * Fallback text returned when the additives section cannot be built.
     */
    public static final String              UNABLE_TO_DETERMINE                         = "Unable to determine"
            + FastThreadHTMLReporter.newLine();

    /**
     * Lists, for each lock in the map, the threads newly blocked on it, under a problem-count
     * header. An empty or null map gives "No Blocked Threads found".
     */
    public StringBuilder toAdditivesContent(Map<Lock, BlockerBlocked> newlyBlockedThreads,
            ProblemPrinter pc, HttpServletRequest request) {
        try {
            StringBuilder sb = new StringBuilder();
            if (newlyBlockedThreads == null || newlyBlockedThreads.size() == 0) {
                sb.append("No Blocked Threads found").append(FastThreadHTMLReporter.newLine());

                return sb;
            }

            Iterator<Lock> iterator = newlyBlockedThreads.keySet().iterator();

            BlockerBlocked blockerBlocked;
            Lock newlyBlockedLockId;
            // pc must not be null: it builds the header and its problem counter is passed on to
            // the thread links.
            ProblemCountDescription pcDesc = PCDescriptionFactory.buildAdditiveDesc(pc);
            sb.append(pc.addProblemCount(pcDesc));

            while (iterator.hasNext()) {
                newlyBlockedLockId = iterator.next();
                blockerBlocked = newlyBlockedThreads.get(newlyBlockedLockId);

                sb.append(FastThreadHTMLReporter.newLine());
                // Dump id 2 makes each thread link open in the second dump, and the false flag
                // means plain thread.jsp links are used rather than same-state links.
                sb.append(displayThreads(blockerBlocked.getBlockeds(), Integer.valueOf(2),
                        Boolean.FALSE, null, null, pc.getProblemCounter(), request))
                        .append(" started to block on the ")
                        .append(escape(String.valueOf(newlyBlockedLockId.getLockId())));
            }
            return sb;
        } catch (Exception e) {
            s_logger.error("Failed to compute toNewlyBlockedThreadsContent: "
                    + ExceptionUtil.getDetails(e));
        }
        // Reached only after an exception, so the caller always gets displayable text.
        return new StringBuilder(UNABLE_TO_DETERMINE);
    }

    /**
     * Inline 32x32 warning icon markup used by subclasses.
     */
    protected String warning() {

        return "<img src=\"assets/images/warning.png\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    /**
     * Inline 32x32 animated icon markup for serious problems.
     */
    protected String danger() {
        return "<img src=\"assets/images/fire-anim.gif\" title=\"Serious problem discovered\" alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }
}
