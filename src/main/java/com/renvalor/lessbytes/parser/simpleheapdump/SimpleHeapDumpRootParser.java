/*
 * Turns one ROOT header into a RootUnit. The address comes from after 'ROOT ', and the
 * parenthesised comma-separated list supplies kind, name, thread and frame by key prefix. Nothing
 * is read from the iterator, so lines after the header are left to the main parse loop, which
 * skips them as OTHER. parseRootHeader logs its own errors and still returns the partly filled
 * unit, so parseRoot returns null only when something fails outside that method.
 */
package com.renvalor.lessbytes.parser.simpleheapdump;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.lessbytes.entity.MemoryAddress;
import com.renvalor.lessbytes.entity.MemoryUnit;
import com.renvalor.lessbytes.entity.RootUnit;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleHeapDumpRootParser {
    private static final Logger s_logger = LogManager.getLogger(SimpleHeapDumpClassParser.class);

    /**
     * Keys recognised inside the header's parentheses, each paired with its prefix text; OTHER is
     * the fallback for unknown keys.
     */
    private enum RootUnitToken {
        KIND("kind"),
        THREAD("thread"),
        FRAME("frame"),
        NAME("name"),
        OTHER("other");

        private final String text;
        private final int length;

        private RootUnitToken(final String content) {
            this.text = content;
            this.length = text.length();
        }

        public String text() {
            return text;
        }

        public int length() {
            return length;
        }
    }

    public static MemoryUnit parseRoot(String currentLine, PeekingIterator<String> iterator) {
        try {
            return parseRootHeader(currentLine);
        } catch (Exception e) {
            s_logger.error("Failed to parseClass: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Fields are set in the order their elements appear, so an exception in a later element keeps
     * the earlier values. For example, a non-numeric frame value throws from Integer.valueOf after
     * kind and thread may already be set.
     */
    private static MemoryUnit parseRootHeader(String currentLine) {
        RootUnit rootUnit = new RootUnit();

        try {
            String address = ParserUtil.plough(currentLine, SimpleHeapDumpParser.ROOT_SPACE, SimpleHeapDumpParser.ROOT_SPACE_LEN, SimpleHeapDumpParser.SPACE);
            rootUnit.setAddress(new MemoryAddress(address));

            // Example: '(kind=THREAD, thread=7, frame=2)' is ploughed from between the braces and
            // split on ', ' into three tokens.
            String tokenString = ParserUtil.plough(currentLine, SimpleHeapDumpParser.START_BRACE, 1, SimpleHeapDumpParser.END_BRACE);
            String[] tokens = tokenString.split(SimpleHeapDumpParser.COMMA_SPACE);

            for (String aToken : tokens) {
                RootUnitToken rootUnitToken = whatTypeOfToken(aToken);
                // The value after '=' is ploughed for every token, including OTHER ones whose
                // value is then ignored.
                String value = ParserUtil.plough(aToken, "=", 1);
                switch (rootUnitToken) {
                    case KIND:
                        // The kind is kept as raw text and is not mapped to the RootUnitType enum.
                        rootUnit.setRootUnitType(value);
                        break;
                    case NAME:
                        rootUnit.setClassName(value);
                        break;
                    case THREAD:
                        rootUnit.setThreadId(value);
                        break;
                    case FRAME:
                        // A frame value that StringUtil.isValid rejects stores 0, so a missing
                        // frame and frame 0 look the same.
                        int intValue = 0;
                        if (StringUtil.isValid(value)) {
                            intValue = Integer.valueOf(value);
                        }
                        rootUnit.setFrameId(intValue);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to parseRootHeader: " + currentLine + ", " + ExceptionUtil.getBriefDetails(e));
        }
        return rootUnit;
    }

    /**
     * Tested in the order frame, kind, name, thread, and the first match wins. A token is taken
     * as the key that its text starts with.
     */
    public static RootUnitToken whatTypeOfToken(String string) {
        try {
            // Only the leading text is compared and the '=' is not required, so both 'frame=2' and
            // 'frames' give FRAME.
            if ((string.startsWith(RootUnitToken.FRAME.text()))) {
                return RootUnitToken.FRAME;
            } else if ((string.startsWith(RootUnitToken.KIND.text()))) {
                return RootUnitToken.KIND;
            } else if ((string.startsWith(RootUnitToken.NAME.text()))) {
                return RootUnitToken.NAME;
            } else if ((string.startsWith(RootUnitToken.THREAD.text()))) {
                return RootUnitToken.THREAD;
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse the whatTypeOfToken: " + string + ", because of: " + ExceptionUtil.getBriefDetails(e));
        }
        return RootUnitToken.OTHER;
    }
}
