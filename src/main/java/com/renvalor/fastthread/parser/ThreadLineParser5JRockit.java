/*
 * Parses JRockit-style thread headers, recognised by the presence of "id=", "idx=", "prio=" and
 * "tid=". Whitespace tokens split on '=' give priority, thread id and native id (the latter taken
 * from "idx"). The state comes from keyword matching in computeThreadState, the thread id falls
 * back to the name, and the daemon flag is read last. ThreadLineParser1 calls isTopLine to leave
 * these lines to this parser.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Parses JRockit thread first lines, e.g.
 * "Thread-7(3)" id=76 idx=0xba0 prio=0 tid=0x0000000040449700 sleeping, native_waiting
 */
public class ThreadLineParser5JRockit extends BaseFastThreadParser {

    private static final Logger s_logger              = LogManager.getLogger(ThreadLineParser5JRockit.class);

    public static final String  IDX = "idx";
    
    public static final String  ID_EQUALS = "id=";
    public static final String  IDX_EQUALS = IDX + "=";

    /**
     * All four substrings must be present; a line missing any one of them is not treated as a
     * JRockit header.
     */
    public static boolean isTopLine(String currentLine) {
        return (currentLine.contains(ID_EQUALS) && currentLine.contains(IDX_EQUALS)
                && currentLine.contains(ThreadLineParser1.PRIO_EQUALS) && currentLine
                .contains(ThreadLineParser1.TID_EQUALS));

    }

    @Override
    public boolean isFirstLine(String currentLine) {
        return isTopLine(currentLine);

    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
        FThread fastThread = new FThread();

        try {

            fastThread.setName(ParserUtil.parseThreadName(currentLine));

            StringTokenizer tokenizer = new StringTokenizer(currentLine);
            String token = null;
            String[] tokenSplit = null;

            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                tokenSplit = token.split("=");
                // For the example header, "prio=0" gives priority "0", "tid=0x0000000040449700"
                // the thread id and "idx=0xba0" the native id, while "id=76" matches no case and
                // is dropped.
                switch (tokenSplit[0]) {
                case ThreadLineParser1.PRIO:
                    fastThread.setPriority(tokenSplit[1]);
                    break;
                case ThreadLineParser1.TID:
                    fastThread.setThreadId(tokenSplit[1]);
                    break;
                case IDX:
                    fastThread.setNativeId(tokenSplit[1]);
                    break;
                }
            }

            // parse the state
            ThreadState threadState = computeThreadState(currentLine);
            fastThread.setState(threadState);

            // may get a thread id from thread name
            if (!StringUtil.isValid(fastThread.getThreadId())) {
                fastThread.setThreadId(fastThread.getName());
            }

            fastThread.setDaemon(ParserUtil.parseIsDaemon(currentLine));

        } catch (Exception e) {
            // Parsing errors are logged and the partly filled FThread is still returned.
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: "
                    + ExceptionUtil.getDetails(e));
        }

        return fastThread;
    }

    // maps the JRockit state keywords of the first line to a thread state
    protected static ThreadState computeThreadState(String l) {

        // thread state
        if (l.contains("blocked, native_blocked")) {
            // The checks run in order and the first match wins, so the combined keyword pairs must
            // come before the single keywords further down that would map them differently.
            return ThreadState.BLOCKED;

        } else if (l.contains("parked, native_blocked")) {
            return ThreadState.BLOCKED;

        } else if (l.contains("in native") && l.contains("blocked")) {
            // "in native" together with "blocked" counts as BLOCKED; this must come before the
            // plain "in native" check, which would give RUNNABLE.
            return ThreadState.BLOCKED;

        } else if (l.contains("sleeping, native_waiting")) {
            // The example header ending in "sleeping, native_waiting" stops here as TIMED_WAITING;
            // otherwise the broader "native_waiting" check below would return WAITING.
            return ThreadState.TIMED_WAITING;

        } else if (l.contains("waiting, native_blocked")) {
            return ThreadState.WAITING;

        } else if (l.contains("native_waiting")) {
            return ThreadState.WAITING;

        } else if (l.contains("in native")) {
            return ThreadState.RUNNABLE;

        } else if (l.contains("native_blocked")) {
            // "native_blocked" alone, without the "blocked, " or "parked, " prefix caught above,
            // is treated as running.
            return ThreadState.RUNNABLE;

        } else if (l.contains("alive, daemon")) {
            return ThreadState.RUNNABLE;

        } else {
            // Lines with none of the keywords get UNABLE_DETERMINE rather than a guessed state.
            return ThreadState.UNABLE_DETERMINE;
        }
    }
}
