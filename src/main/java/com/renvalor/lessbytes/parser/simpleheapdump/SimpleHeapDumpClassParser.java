/*
 * Turns one CLS header and the body lines after it into a ClassUnit. parseClass reads the header,
 * then peeks at each following line: super, loader and domain lines set an address, static lines
 * add a field, and the first line of any other kind ends the class without being consumed. The
 * shared PeekingIterator is advanced with next() only after a line has been handled, so it ends up
 * on the next record's header for the caller's loop.
 */
package com.renvalor.lessbytes.parser.simpleheapdump;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.lessbytes.entity.ClassUnit;
import com.renvalor.lessbytes.entity.Field;
import com.renvalor.lessbytes.entity.MemoryAddress;
import com.renvalor.lessbytes.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleHeapDumpClassParser {
    private static final Logger s_logger = LogManager.getLogger(SimpleHeapDumpClassParser.class);

    /**
     * Body line kinds, each paired with its marker text and that text's length. The trailing space
     * in STATIC means that 'static' followed by any other character does not count. OTHER is the
     * fallback result.
     */
    public enum ClassLineType {
        SUPER("super"),
        LOADER("loader"),
        DOMAIN("domain"),
        STATIC("static "),
        OTHER("other");

        private final String text;
        private final int length;

        private ClassLineType(final String content) {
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

    public static MemoryUnit parseClass(String currentLine, PeekingIterator<String> iterator) {
        try {
            ClassUnit classUnit = SimpleHeapDumpClassParser.parseClassHeader(currentLine);
            while (iterator.hasNext()) {
                // The line is peeked rather than taken, because a line that belongs to the next
                // record must stay in the iterator.
                currentLine = iterator.peek();
                ClassLineType type = whatTypeOfClassLine(currentLine);
                switch (type) {
                    case SUPER:
                    case LOADER:
                    case DOMAIN:
                        String address = ParserUtil.plough(currentLine, type.text(), type.length());
                        classUnit.setAddress(type, address.trim());
                        break;
                    case STATIC:
                        // The name is ploughed from after 'static ' (7 characters) up to a tab,
                        // and the address from after the last tab. TRUE is passed here, while
                        // object member fields pass FALSE.
                        String fieldName = ParserUtil.plough(currentLine, type.text(), type.length(), SimpleHeapDumpParser.TAB);
                        String fieldAddress = ParserUtil.ploughFromLast(currentLine, SimpleHeapDumpParser.TAB, SimpleHeapDumpParser.TAB_LEN);
                        classUnit.addStaticMember(new Field(fieldName, new MemoryAddress(fieldAddress.trim()), Boolean.TRUE));
                        break;
                    default:
                        // Returns without calling next(), which leaves this line for the outer
                        // parse loop to classify.
                        return classUnit;
                }
                iterator.next();
            }
            return classUnit;
        } catch (Exception e) {
            s_logger.error("Failed to parseClass: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static final String NAME_EQUALS = "name=";
    public static final int NAME_EQUALS_LEN = NAME_EQUALS.length();
    public static final String COMMA_SPACE = ", ";
    public static final String TRACE_EQUALS = "trace=";
    public static final int TRACE_EQUALS_LEN = TRACE_EQUALS.length();

    /**
     * Reads the address after 'CLS ' up to a space, the class name after 'name=' up to ', ', and
     * the trace after 'trace=' up to ')'. A trace that StringUtil.isValid rejects becomes 0, while
     * a non-numeric one makes Integer.valueOf throw, and parseClass catches that.
     */
    public static ClassUnit parseClassHeader(String currentLine) {
        String address = ParserUtil.plough(currentLine, SimpleHeapDumpParser.CLS_SPACE, SimpleHeapDumpParser.CLS_SPACE_LEN, SimpleHeapDumpParser.SPACE);
        String className = ParserUtil.plough(currentLine, NAME_EQUALS, NAME_EQUALS_LEN, COMMA_SPACE);
        String trace = ParserUtil.plough(currentLine, TRACE_EQUALS, TRACE_EQUALS_LEN, SimpleHeapDumpParser.END_BRACE);
        int traceInt = 0;
        if (StringUtil.isValid(trace)) {
            traceInt = Integer.valueOf(trace);
        }
        return new ClassUnit(address, className, traceInt);
    }

    /**
     * STATIC matches by substring anywhere in the line; SUPER, LOADER and DOMAIN must begin the
     * trimmed line. The first match wins. STATIC is tested
     * first so a static field line whose name contains "super", "loader" or "domain" stays a
     * field.
     */
    public static ClassLineType whatTypeOfClassLine(String currentLine) {
        try {
            if ((currentLine.contains(ClassLineType.STATIC.text()))) {
                return ClassLineType.STATIC;
            } else if ((currentLine.trim().startsWith(ClassLineType.SUPER.text()))) {
                return ClassLineType.SUPER;
            } else if ((currentLine.trim().startsWith(ClassLineType.LOADER.text()))) {
                return ClassLineType.LOADER;
            } else if ((currentLine.trim().startsWith(ClassLineType.DOMAIN.text()))) {
                return ClassLineType.DOMAIN;
            }
        } catch (Exception e) {
            // A null line throws inside the try and lands here, so it is classed as OTHER and ends
            // the class body.
            s_logger.error("Failed to parse the Heap Dump line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
        }
        return ClassLineType.OTHER;
    }
}
