/*
 * Cuts each raw log line into columns by following a learned delimiter sequence, then adds the
 * line to a CyriZo either as a table row or as text that continues the previous row. parse first
 * copies the column types and timestamp format onto the CyriZo and builds its metadata. It then
 * cuts one element per delimiter from each line and asks SchemaMatcher whether the result fits the
 * header. Lines that don't fit are appended to the last element of the previous row. Totals and
 * duration are computed in a finally block, so they run even after an early return or a failure.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicDelimiterParser implements ILogParser {
    private static final Logger    s_logger = LogManager.getLogger(DynamicDelimiterParser.class);
    private enum LogLineType {
        NEW_LINE,
        PREV_LINE_CONTINUATION
    }
    /**
     * Column layout in order, one column per entry; null means there is nothing to parse with.
     */
    private           List<DynamicDelimiterElementType>      dynamicDelimiters;

    public DynamicDelimiterParser(List<DynamicDelimiterElementType> dynamicDelimiters) {
        this.dynamicDelimiters = dynamicDelimiters;
    }

    @Override
    public void parse(List<String> rawLog, CyriZo cyriZo) {
        long startTime = System.currentTimeMillis();
        try {
            // With no sequence, or one with just one entry, no line is parsed, though the finally
            // block still computes totals and duration.
            if(dynamicDelimiters == null || dynamicDelimiters.size() == 1) {
                return;
            }

            // Header types and the timestamp format must be on cyriZo before metadata is built
            // and before lines are matched against them.
            detectHeaderElements(cyriZo);
            TableViewParserHelper.buildMetaData(cyriZo);

            LogLineElement lastElement = null;

            for(String rawLogLine : rawLog) {
                MultiElementLogLine logLine = new MultiElementLogLine();

                // Holds where the previous column ended; each column starts one past it, so one
                // separating character is skipped between columns.
                int endIndex = -1;
                try {
                    for (DynamicDelimiterElementType dynamicDelimiter : dynamicDelimiters) {
                        int startIndex = endIndex + 1;
                        switch (dynamicDelimiter.getDynamicDelimiter()) {
                            case SQUARE_BRACKET_END:
                                endIndex = rawLogLine.indexOf(']', startIndex);
                                // endIndex ends just past ']', so the bracket stays in this column
                                // and the character after it is skipped, as the detector's words
                                // include it.
                                endIndex++;
                                break;
                            case EOL:
                                endIndex = rawLogLine.length();
                                break;
                            case CONSECUTIVE_SPACES:
                                // The column is the word before the space run. The run is
                                // skipped, so the next column starts after it.
                                endIndex = rawLogLine.indexOf(' ', startIndex);
                                logLine.addElement(new LogLineElement(rawLogLine.substring(startIndex, endIndex)));
                                while(endIndex + 1 < rawLogLine.length() && rawLogLine.charAt(endIndex + 1) == ' ') {
                                    endIndex++;
                                }
                                // The element was already added above, so continue skips the
                                // shared substring step below.
                                continue;
                            default:
                                // Finds the spaceCount-th space after startIndex: for "ab cd ef"
                                // with SPACE_2 from 0, the spaces are at 2 and then 5, so the
                                // column is "ab cd" and the next one starts at 6.
                                int spaceCount = dynamicDelimiter.getDynamicDelimiter().getSpaceCount();
                                int lastSpaceIndex = startIndex;
                                for (int i = 0; i < spaceCount; i++) {
                                    // The search begins at lastSpaceIndex + 1, so a space sitting
                                    // right at startIndex is not counted.
                                    endIndex = rawLogLine.indexOf(' ', lastSpaceIndex + 1);
                                    lastSpaceIndex = endIndex;
                                }
                                break;
                        }
                        String content = rawLogLine.substring(startIndex, endIndex);
                        LogLineElement logLineElement = new LogLineElement(content);
                        logLine.addElement(logLineElement);
                    }
                } catch (Exception e) {
                    // When a delimiter is missing, indexOf gives -1 and substring throws; the line
                    // keeps the elements cut so far and still goes on to the schema match.
                    s_logger.error("Failed to build logLine elements: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e));
                }

                try {
                    // Lines that fit the header under the lenient match start a new row; all
                    // others continue the previous row.
                    LogLineType whereToAdd = whereToAddLogLine(logLine, cyriZo.getTableHeaderElements(), cyriZo.getMetaData());

                    switch (whereToAdd) {
                        case NEW_LINE:
                            cyriZo.addTableViewRecord(logLine);
                            // Remembered so that later continuation lines are appended to this
                            // row's last element.
                            lastElement = logLine.getLastElement();
                            TableViewParserHelper.highlightLogLine(logLine, cyriZo);
                            break;
                        case PREV_LINE_CONTINUATION:
                            // A continuation line before any row, such as a log that opens with a
                            // stack trace, gets an empty placeholder row shaped like the header to
                            // hold it.
                            if(lastElement == null) {
                                logLine = createLogLineConfirmingSchema(cyriZo);
                                cyriZo.addTableViewRecord(logLine);
                                lastElement = logLine.getLastElement();
                            }
                            lastElement.addStatement(rawLogLine);
                            TableViewParserHelper.messageHighlight(lastElement, rawLogLine, cyriZo);
                            break;
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to add logLine: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
        } finally {
            TableViewParserHelper.computeTotalStatements(cyriZo);
            TableViewParserHelper.computeDuration(cyriZo);
            s_logger.error("Time taken to parse: " + (System.currentTimeMillis() - startTime) + " (ms)");
        }
    }

    private void detectHeaderElements(CyriZo cyriZo) {
        LogElementType[] headerElements = extractHeaderElements(cyriZo, dynamicDelimiters);
        cyriZo.setTableHeaderElements(headerElements);
    }

    /**
     * Also stores each TIMESTAMP entry's format on the metadata; when there are several, the last
     * one's format is kept.
     */
    private LogElementType[] extractHeaderElements(CyriZo cyriZo, List<DynamicDelimiterElementType> dynamicDelimiters) {
        LogElementType[] headerElements = new LogElementType[dynamicDelimiters.size()];
        int counter = 0;
        for(DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiters) {
            headerElements[counter++] = dynamicDelimiterElementType.getElementType();

            if(dynamicDelimiterElementType.getElementType() == LogElementType.TIMESTAMP) {
                cyriZo.getMetaData().setTimeStampFormat(dynamicDelimiterElementType.getMetadata());
            }
        }
        return headerElements;
    }

    /**
     * Any failure in the match falls back to a continuation, so the line is attached to the
     * previous row and not dropped.
     */
    private static LogLineType whereToAddLogLine(MultiElementLogLine logLine, LogElementType[] headerElements, LogMetaData metaData) {
        try {
            return SchemaMatcher.lineantSchemaMatch(logLine, headerElements, metaData) ? LogLineType.NEW_LINE : LogLineType.PREV_LINE_CONTINUATION;
        } catch(Exception e) {
            s_logger.error("Failed ine whereToAddLogLine: " + ExceptionUtil.getDetails(e));
        }
        return LogLineType.PREV_LINE_CONTINUATION;
    }

    /**
     * Builds one element per header column. The message column gets its own new element so
     * statements can be appended to it, and every other column shares the EMPTY_ELEMENT constant.
     * If the header or metadata lookup throws, whatever was built so far is returned.
     */
    static MultiElementLogLine createLogLineConfirmingSchema(CyriZo cyriZo) {
        MultiElementLogLine newLogLine = new MultiElementLogLine();
        try {
            int elementsLen = cyriZo.getTableHeaderElements().length;
            for (int counter = 0; counter < elementsLen; counter++) {
                if (cyriZo.getMetaData().getMessageColumnIndex() == counter) {
                    newLogLine.addElement(new LogLineElement()); // Empty message
                } else {
                    newLogLine.addElement(LogLineElement.EMPTY_ELEMENT);
                }
            }
        } catch(Exception e) {
            s_logger.error("Failed in createLogLineConfirmingSchema: " + ExceptionUtil.getBriefDetails(e));
        }
        return newLogLine;
    }
}
