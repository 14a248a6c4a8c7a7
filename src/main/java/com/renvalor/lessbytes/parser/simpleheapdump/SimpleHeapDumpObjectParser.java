/*
 * Turns one OBJ header and the member lines after it into an ObjectUnit. The header's
 * parenthesised list supplies size, trace and class name. Each following line that
 * whatTypeOfHDLine classes as OTHER becomes one member field, and the first header line stops the
 * loop unconsumed. Header errors are absorbed and yield a partly filled unit, while an error in a
 * member line drops the whole object.
 */
package com.renvalor.lessbytes.parser.simpleheapdump;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.lessbytes.entity.Field;
import com.renvalor.lessbytes.entity.MemoryAddress;
import com.renvalor.lessbytes.entity.MemoryUnit;
import com.renvalor.lessbytes.entity.ObjectUnit;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleHeapDumpObjectParser {
    private static final Logger s_logger = LogManager.getLogger(SimpleHeapDumpClassParser.class);

    /**
     * Keys found inside an object header's parentheses, matched at the start of an element.
     */
    private enum ObjectHeaderElement {
        SIZE("sz"),
        TRACE("trace"),
        CLASS("class"),
        OTHER("other");

        private final String text;
        private final int length;

        private ObjectHeaderElement(final String content) {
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

    public static MemoryUnit parseObject(String currentLine, PeekingIterator<String> iterator) {
        try {
            ObjectUnit objectUnit = parseObjectHeader(currentLine);
            while (iterator.hasNext()) {
                // The line is only peeked until it is known to be a member, so a following header
                // is left for the outer loop.
                currentLine = iterator.peek();

                SimpleHeapDumpParser.HDLineType hdLineType = SimpleHeapDumpParser.whatTypeOfHDLine(currentLine);
                // Member lines are recognised only by not looking like a header, since
                // whatTypeOfHDLine looks for 'OBJ ', 'ARR ', 'ROOT ' and 'CLS ' anywhere in the
                // line.
                if (hdLineType != SimpleHeapDumpParser.HDLineType.OTHER) {
                    return objectUnit;
                }

                // A line that parseField cannot handle throws here, and the catch below then
                // discards the whole object, not just this field.
                Field field = parseField(currentLine);
                objectUnit.addMember(field);

                iterator.next();
            }
            return objectUnit;
        } catch (Exception e) {
            s_logger.error("Failed to parseClass: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * The name is ploughed from after a tab up to the next tab, and the address from after the
     * last tab, then trimmed. FALSE is passed here, while static class fields pass TRUE.
     */
    private static Field parseField(String currentLine) {
        String fieldName = ParserUtil.plough(currentLine, SimpleHeapDumpParser.TAB, SimpleHeapDumpParser.TAB_LEN, SimpleHeapDumpParser.TAB);
        String fieldAddress = ParserUtil.ploughFromLast(currentLine, SimpleHeapDumpParser.TAB, SimpleHeapDumpParser.TAB_LEN);
        return new Field(fieldName, new MemoryAddress(fieldAddress.trim()), Boolean.FALSE);
    }

    /**
     * Unlike parseObject, this method catches its own errors and returns the unit filled up to the
     * failing element, so a malformed header still yields an object, possibly with a null address
     * or class name.
     */
    private static ObjectUnit parseObjectHeader(String currentLine) {
        ObjectUnit objectUnit = new ObjectUnit();

        try {
            String address = ParserUtil.plough(currentLine, SimpleHeapDumpParser.OBJ_SPACE, SimpleHeapDumpParser.OBJ_SPACE_LEN, SimpleHeapDumpParser.SPACE);
            objectUnit.setAddress(new MemoryAddress(address));

            // Example: for '(sz=24, trace=300001, class=java.lang.String)', the text ploughed
            // between '(' and ')' splits on ', ' into three elements, and each is classified by
            // its leading key.
            String elementsString = ParserUtil.plough(currentLine, SimpleHeapDumpParser.START_BRACE, 1, SimpleHeapDumpParser.END_BRACE);
            String[] elements = elementsString.split(SimpleHeapDumpParser.COMMA_SPACE);

            for (String element : elements) {
                ObjectHeaderElement elementType = whatTypeOfHeaderElement(element);
                String value = ParserUtil.plough(element, "=", 1);
                switch (elementType) {
                    case SIZE:
                        int intValue = 0;
                        // A value that StringUtil.isValid rejects leaves 0, while a non-numeric
                        // one throws from Integer.valueOf and ends header parsing with only the
                        // fields set so far.
                        if (StringUtil.isValid(value)) {
                            intValue = Integer.valueOf(value);
                        }
                        objectUnit.setSize(intValue);
                        break;
                    case TRACE:
                        // Reuses intValue from the SIZE case, because Java scopes a case local to
                        // the whole switch block; it must therefore be reset here.
                        intValue = 0;
                        if (StringUtil.isValid(value)) {
                            intValue = Integer.valueOf(value);
                        }
                        objectUnit.setTrace(intValue);
                        break;
                    case CLASS:
                        objectUnit.setClassName(value);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to parseObjectHeader: " + currentLine + ", " + ExceptionUtil.getBriefDetails(e));
        }
        return objectUnit;
    }

    /**
     * Tested in the order sz, class, trace, and the first match wins. An element that starts with
     * none of them is OTHER and ignored.
     */
    public static ObjectHeaderElement whatTypeOfHeaderElement(String string) {
        try {
            if ((string.startsWith(ObjectHeaderElement.SIZE.text()))) {
                return ObjectHeaderElement.SIZE;
            } else if ((string.startsWith(ObjectHeaderElement.CLASS.text()))) {
                return ObjectHeaderElement.CLASS;
            } else if ((string.startsWith(ObjectHeaderElement.TRACE.text()))) {
                return ObjectHeaderElement.TRACE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse the whatTypeOfToken: " + string + ", because of: " + ExceptionUtil.getBriefDetails(e));
        }
        return ObjectHeaderElement.OTHER;
    }
}
