package com.renvalor.lessbytes.parser.simpleheapdump;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.lessbytes.entity.HeapDump;
import com.renvalor.lessbytes.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleHeapDumpParser {
    private static final Logger s_logger = LogManager.getLogger(SimpleHeapDumpParser.class);

    /**
     * Line kinds, told apart by the "OBJ ", "ARR ", "ROOT " and "CLS " markers.
     */
    public enum HDLineType {
        CLASS,
        ROOT,
        ARRAY,
        OBJECT,
        OTHER
    }

    /**
     * Returns null for null or empty content. A failure on one line is logged and parsing
     * continues with the next line.
     */
    public HeapDump parse(List<String> content) {
        String currentLine = null;
        HeapDump heapDump;
        if (content == null || content.size() == 0) {
            return null;
        }
        heapDump = new HeapDump();
        PeekingIterator<String> iterator = Iterators.peekingIterator(content.iterator());

        GCEvent gcEvent = new GCEvent();

        while (iterator.hasNext()) {
            try {
                // Consumes the header line. The sub-parsers share this peeking iterator, so the
                // loop resumes at whatever line they leave unconsumed.
                currentLine = iterator.next();
                HDLineType type = whatTypeOfHDLine(currentLine);
                switch (type) {
                    case CLASS:
                        SimpleHeapDumpClassParser.parseClass(currentLine, iterator);
                        break;
                    case ROOT:
                        parseRoot(currentLine, iterator);
                        break;
                    case OBJECT:
                        parseObject(currentLine, iterator);
                        break;
                    case ARRAY:
                        parseArray(currentLine, iterator);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                s_logger.error("Failed to parse the heap dump line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
            }
        }
        return heapDump;
    }

    public static MemoryUnit parseArray(String currentLine, Iterator<String> iterator) {
        return null;
    }

    public static MemoryUnit parseObject(String currentLine, Iterator<String> iterator) {
        return null;
    }

    public static MemoryUnit parseRoot(String currentLine, Iterator<String> iterator) {
        return null;
    }

    public static final String SPACE = " ";
    public static final String TAB = "\t";
    public static final String COMMA_SPACE = ", ";
    public static final String START_BRACE = "(";
    public static final String END_BRACE = ")";

    public static final int SPACE_LEN = SPACE.length();
    public static final int TAB_LEN = TAB.length();
    public static final int COMMA_SPACE_LEN = COMMA_SPACE.length();
    /**
     * Each marker ends in a space, so "OBJECT" does not match "OBJ ". CLS_SPACE_LEN and
     * OBJ_SPACE_LEN are 4, and ROOT_SPACE_LEN is 5.
     */
    public static final String CLS_SPACE = "CLS ";
    public static final String ROOT_SPACE = "ROOT ";
    public static final String ARRAY_SPACE = "ARR ";
    public static final String OBJ_SPACE = "OBJ ";
    public static final int CLS_SPACE_LEN = CLS_SPACE.length();
    public static final int ROOT_SPACE_LEN = ROOT_SPACE.length();
    public static final int OBJ_SPACE_LEN = OBJ_SPACE.length();

    /**
     * Substring match anywhere in the line, tested in the order OBJ, ARR, ROOT, CLS; the first
     * match wins. A null line throws inside the try and yields OTHER.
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
