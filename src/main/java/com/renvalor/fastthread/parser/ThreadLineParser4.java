/*
 * Parses thread headers that carry both "cpu=" and "elapsed=" and can read a following pair of
 * lines for the ids and state. Name, priority (prio, else os_prio) and daemon flag come from the
 * header itself. The iterator is then peeked: a next line containing "socks " is consumed, and if
 * the line after it contains "tid=" that line is consumed too and supplies thread id, native id
 * and state. Lines that don't match are left in the iterator for the caller, and
 * abortProcessingThread ends a thread's entry at a "Monitors:" line.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Parses thread first lines that carry "cpu=" and "elapsed=" tokens.
 */
public class ThreadLineParser4 extends BaseFastThreadParser {

    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser4.class);

    public static final String  OS_PRIO = "os_prio";

    /**
     * Static so that ThreadLineParser1 can use the same test to step aside for these lines.
     */
    public static boolean isTopLine(String currentLine) {
        return currentLine.contains("cpu=") && currentLine.contains("elapsed=");
    }

    @Override
    public boolean isFirstLine(String currentLine) {
        return isTopLine(currentLine);
    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> threadDumpIter) {
        FThread fastThread = new FThread();

        try {
            fastThread.setName(ParserUtil.parseThreadName(currentLine));

            // When no "prio" value is found, the "os_prio" value is used as the priority.
            String priority = ParserUtil.readValue(currentLine, "prio");
            if (!StringUtil.isValid(priority)) {
                priority = ParserUtil.readValue(currentLine, OS_PRIO);
            }
            fastThread.setPriority(priority);

            fastThread.setDaemon(ParserUtil.parseIsDaemon(currentLine));

            // peek leaves the line in place, so a line that is not a "socks " line is still read
            // by the caller as part of the thread.
            if (threadDumpIter.hasNext()) {
                currentLine = threadDumpIter.peek();
                // only a following "socks " line leads on to the thread id line
                if (currentLine.indexOf("socks ") != -1) {
                    // consume and ignore the line
                    threadDumpIter.next();
                } else {
                    // Without the "socks " line the thread is returned with no thread id, native
                    // id or state.
                    return fastThread;
                }
            }

            if (threadDumpIter.hasNext()) {

                // don't move the iterator if the thread id or native id is not to be found
                currentLine = threadDumpIter.peek();

                // Only a line holding "tid=" is consumed; otherwise the iterator stays where it is
                // and the thread keeps no ids or state.
                int tIdIndex = currentLine.indexOf(ThreadLineParser1.TID_EQUALS);
                if (tIdIndex != -1) {
                    // consume since the line is found
                    currentLine = threadDumpIter.next();

                    fastThread.setThreadId(ParserUtil.readValue(currentLine, "tid"));

                    fastThread.setNativeId(ParserUtil.readValue(currentLine, "nid"));

                    // The state is derived from the whole tid/nid line.
                    ThreadState threadState = ThreadState.fromString(currentLine);
                    fastThread.setState(threadState);
                    return fastThread;
                }

            }

        } catch (Exception e) {
            // By this point currentLine may hold a peeked or consumed follow-on line rather than
            // the header.
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: "
                    + ExceptionUtil.getDetails(e));
        }

        return fastThread;
    }

    @Override
    public boolean abortProcessingThread(String currentLine) {
        // A null line never aborts; a line containing "Monitors:" ends the thread's processing.
        if (currentLine != null && currentLine.contains("Monitors:")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

}
