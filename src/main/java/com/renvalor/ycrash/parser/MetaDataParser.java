/*
 * Turns a list of key=value text lines into a MetaData object. parse splits each line with getKey
 * and getValue, maps the trimmed key to a LineType through computeLineType, and calls the matching
 * setter; lines with an unknown or unreadable key are skipped. The whole loop sits inside one try
 * block, so the first exception ends parsing and the partly filled object is still returned.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaDataParser {

    private static final Logger s_logger = LogManager.getLogger(MetaDataParser.class);

    public static final String EQUALS = "=";

    /**
     * Each constant's text is the exact key expected before the equals sign of a metadata line.
     */
    public enum LineType {

        HOSTNAME("hostName"),
        PID("processId"),
        APPNAME("appName"),
        WHOAMI("whoami"),
        TIMESTAMP("timestamp"),
        TIMEZONE("timezone"),
        JAVA_VERSION("javaVersion"),
        OS_VERSION("osVersion"),
        CPU_COUNT("cpuCount");

        private String text;

        LineType(String text) {
            this.text = text;
        }

        /**
         * Matching is exact: the input must equal a constant's text. "appName" selects APPNAME,
         * while a bare "Name" matches nothing. Returns null when no constant matches.
         */
        public static LineType fromText(String input) {
            for (LineType lineType : LineType.values()) {
                if (lineType.text.equals(input)) {
                    return lineType;
                }
            }
            return null;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * An empty list returns a MetaData with no setter called. A key that appears on two lines
     * calls its setter twice, in line order.
     */
    public static MetaData parse(List<String> content) {

        MetaData data = new MetaData();

        // Each line is expected in the form key=value
        try {
            for (String line : content) {
                String key = getKey(line);
                String value = getValue(line);
                // A null key from getKey reaches fromText, where equals(null) is false for every
                // constant, so that line is skipped.
                LineType lineType = computeLineType(key);

                if (lineType == null) {
                    continue;
                }

                switch (lineType) {
                    case HOSTNAME:
                        data.setHostName(value);
                        break;
                    case PID:
                        data.setProcessId(value);
                        break;
                    case APPNAME:
                        data.setAppName(value);
                        break;
                    case WHOAMI:
                        data.setWhoami(value);
                        break;
                    case TIMESTAMP:
                        data.setTimeStamp(value);
                        break;
                    case JAVA_VERSION:
                        data.setJavaVersion(value);
                        break;
                    case OS_VERSION:
                        data.setOSVersion(value);
                        break;
                    case CPU_COUNT:
                        // A value such as "8" sets 8. A null or non-numeric value throws
                        // NumberFormatException, caught below, which stops the loop so later lines
                        // are not read.
                        data.setCpuCount(Integer.parseInt(value));
                        break;
                }

            }
        } catch (Exception e) {
            s_logger.error("Failed to parse metadata: " + ExceptionUtil.getDetails(e));

        }


        return data;
    }

    public static LineType computeLineType(String value) {

        return LineType.fromText(value);

    }

    /**
     * Length of the separator, 1, passed to plough together with the separator.
     */
    public static final int EQUALS_LEN = EQUALS.length();

    /**
     * Any exception from ParserUtil, or a null result failing at trim, yields null. Surrounding
     * spaces are trimmed, so " appName " still selects APPNAME.
     */
    public static String getKey(String line) {
        try {
            String key = ParserUtil.ploughFromStart(line, EQUALS);
            return key.trim();
        } catch (Exception e) {
        }
        return null;
    }

    public static String getValue(String line) {
        try {
            String value = ParserUtil.plough(line, EQUALS, EQUALS_LEN);
            return value.trim();
        } catch (Exception e) {
        }
        return null;
    }
}
