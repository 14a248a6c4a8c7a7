/*
 * Drives the line-oriented heap dump parse. parse walks the input with a PeekingIterator and takes
 * one header line at a time with next(). The matching class, root, object or array parser then
 * consumes its own body lines through the same iterator and stops, unconsumed, at the next header.
 * Non-null units are appended to a HeapDump in input order, and OTHER lines that no parser took
 * are skipped. The separator and marker constants are shared with the class, object and root
 * parsers.
 */
package com.renvalor.lessbytes.parser.simpleheapdump;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.lessbytes.entity.ArrayUnit;
import com.renvalor.lessbytes.entity.HeapDump;
import com.renvalor.lessbytes.entity.MemoryAddress;
import com.renvalor.lessbytes.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleHeapDumpParser {
    private static final Logger s_logger = LogManager.getLogger(SimpleHeapDumpParser.class);

    public enum HDLineType {
        CLASS,
        ROOT,
        ARRAY,
        OBJECT,
        OTHER
    }

    public HeapDump parse(List<String> content) {
        String currentLine = null;
        HeapDump heapDump;
        // Null or empty input yields null rather than an empty HeapDump.
        if (content == null || content.size() == 0) {
            return null;
        }
        heapDump = new HeapDump();
        PeekingIterator<String> iterator = Iterators.peekingIterator(content.iterator());

        while (iterator.hasNext()) {
            try {
                // The header is consumed here, so each sub-parser receives it as currentLine with
                // the iterator already positioned on its first body line.
                currentLine = iterator.next();
                HDLineType type = whatTypeOfHDLine(currentLine);
                MemoryUnit memoryUnit = null;
                switch (type) {
                    case CLASS:
                        memoryUnit = SimpleHeapDumpClassParser.parseClass(currentLine, iterator);
                        break;
                    case ROOT:
                        memoryUnit = parseRoot(currentLine, iterator);
                        break;
                    case OBJECT:
                        memoryUnit = parseObject(currentLine, iterator);
                        break;
                    case ARRAY:
                        memoryUnit = parseArray(currentLine, iterator);
                        break;
                    // OTHER lines are dropped one at a time, which is how the loop passes over
                    // stray lines left by a parser, such as any lines after a ROOT header.
                    default:
                        break;
                }
                if (memoryUnit != null) {
                    heapDump.addMemoryUnit(memoryUnit);
                }
            } catch (Exception e) {
                // An unexpected failure loses only the current record, and the loop continues with
                // whatever line the iterator now holds.
                s_logger.error("Failed to parse the heap dump line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
            }
        }
        return heapDump;
    }

    /**
     * Reads an ARR header "ARR addr (sz=.., trace=.., nelems=.., elem type=..)" and the element
     * lines after it ("\t[i]\taddr") up to the next header. Returns null on an error.
     */
    public static MemoryUnit parseArray(String currentLine, PeekingIterator<String> iterator) {
        try {
            ArrayUnit arrayUnit = new ArrayUnit();
            arrayUnit.setAddress(new MemoryAddress(ParserUtil.plough(currentLine, ARRAY_SPACE, ARRAY_SPACE_LEN, SPACE)));
            String elementsString = ParserUtil.plough(currentLine, START_BRACE, 1, END_BRACE);
            // Keys are matched by prefix including '=', and 'elem type=' is the only one
            // containing a space; for example, 'nelems=3' sets elementsCount to 3. A non-numeric
            // sz, trace or nelems makes Integer.valueOf throw, which is caught below.
            for (String element : elementsString.split(COMMA_SPACE)) {
                String value = ParserUtil.plough(element, "=", 1);
                if (element.startsWith("sz=")) {
                    arrayUnit.setSize(Integer.valueOf(value));
                } else if (element.startsWith("trace=")) {
                    arrayUnit.setTrace(Integer.valueOf(value));
                } else if (element.startsWith("nelems=")) {
                    arrayUnit.setElementsCount(Integer.valueOf(value));
                } else if (element.startsWith("elem type=")) {
                    arrayUnit.setClassName(value);
                }
            }
            // Each following non-header line is consumed as one element, with its address ploughed
            // from after the last tab and trimmed. A null result is skipped without stopping the
            // loop, and the list length is not checked against nelems.
            while (iterator.hasNext() && whatTypeOfHDLine(iterator.peek()) == HDLineType.OTHER) {
                String elementAddress = ParserUtil.ploughFromLast(iterator.next(), TAB, TAB_LEN);
                if (elementAddress != null) {
                    arrayUnit.addElementAddress(new MemoryAddress(elementAddress.trim()));
                }
            }
            return arrayUnit;
        } catch (Exception e) {
            s_logger.error("Failed to parseArray: " + currentLine + ", " + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    public static MemoryUnit parseObject(String currentLine, PeekingIterator<String> iterator) {
        return SimpleHeapDumpObjectParser.parseObject(currentLine, iterator);
    }

    /**
     * The root parser reads only the header, leaving any following lines to the OTHER branch of
     * parse.
     */
    public static MemoryUnit parseRoot(String currentLine, PeekingIterator<String> iterator) {
        return SimpleHeapDumpRootParser.parseRoot(currentLine, iterator);
    }

    /**
     * Separators and record markers; each marker ends in a space, so 'CLS' without a following
     * space is not a header.
     */
    public static final String SPACE = " ";
    public static final String TAB = "\t";
    public static final String COMMA_SPACE = ", ";
    public static final String START_BRACE = "(";
    public static final String END_BRACE = ")";

    public static final int SPACE_LEN = SPACE.length();
    public static final int TAB_LEN = TAB.length();
    public static final int COMMA_SPACE_LEN = COMMA_SPACE.length();
    public static final String CLS_SPACE = "CLS ";
    public static final String ROOT_SPACE = "ROOT ";
    public static final String ARRAY_SPACE = "ARR ";
    public static final String OBJ_SPACE = "OBJ ";
    public static final int CLS_SPACE_LEN = CLS_SPACE.length();
    public static final int ROOT_SPACE_LEN = ROOT_SPACE.length();
    public static final int OBJ_SPACE_LEN = OBJ_SPACE.length();
    public static final int ARRAY_SPACE_LEN = ARRAY_SPACE.length();

    /**
     * Tests OBJ, ARR, ROOT and CLS in that order, by substring anywhere in the line, and the first
     * match wins; for example, a line containing both 'OBJ ' and 'CLS ' is an OBJECT. A null line
     * throws inside the try and is reported as OTHER.
     */
    public static HDLineType whatTypeOfHDLine(String currentLine) {
        try {
            if (currentLine.contains(OBJ_SPACE)) {
                return HDLineType.OBJECT;
            } else if (currentLine.contains(ARRAY_SPACE)) {
                return HDLineType.ARRAY;
            } else if (currentLine.contains(ROOT_SPACE)) {
                return HDLineType.ROOT;
            } else if (currentLine.contains(CLS_SPACE)) {
                return HDLineType.CLASS;
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse the Heap Dump line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
        }
        return HDLineType.OTHER;
    }
}
