/*
 * Formats scraped page text for display: byte counts become readable sizes, sizes become
 * percentages of the heap, and class names and leak descriptions are length-capped or escaped. The
 * helpers that parse input log failures and return a fallback value instead of throwing.
 */
package com.renvalor.heaphero.matpower.scraper;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MScraperUtil {

    public static final Logger s_logger = LogManager.getLogger(MScraperUtil.class);
    public static final String NONE = "";
    public static final String COMMA = ",";

    public static final String EQUALS = "=";
    public static final int EQUALS_LEN = EQUALS.length();
    public static final int FIELD_LENGTH = 80;
    public static final String KEYWORDS = " Keywords ";

    /**
     * Strips commas from both strings, converts each with BytesFormatter.convertToBytes and
     * returns objectSize / heapSize * 100, or null on any exception. A zero heap size raises
     * nothing in double arithmetic, so it gives an infinite or NaN result.
     */
    public static Float computePercentage(String objectSizeString, String heapSizeString) {
        try {
            double objectSize = BytesFormatter.convertToBytes(objectSizeString.replaceAll(COMMA, ""));
            double heapSize = BytesFormatter.convertToBytes(heapSizeString.replaceAll(COMMA, ""));
            return (float) ((objectSize / heapSize) * 100);
        } catch (Exception e) {
            s_logger.error("Failed to computePercentage: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Null gives an empty string and exactly zero gives 0.0%. Values from 0.1 upward print with
     * one decimal, e.g. 12.34 becomes 12.3%. Anything else, including negatives and NaN, gives <
     * 0.1%.
     */
    public static String prettyPercent(Float percent) {
        if (percent == null) {
            return "";
        } else if (percent == 0) {
            return "0.0%";
        } else if (percent >= 0.1) {
            return String.format("%.1f%%", percent);
        } else {
            return "< 0.1%";
        }
    }

    /**
     * Input that StringUtil.isValid rejects becomes empty; a 100-character name keeps its first 80
     * characters.
     */
    public static String trim(String input) {
        try {
            if (! StringUtil.isValid(input)) {
                return NONE;
            }

            if (input.length() <= FIELD_LENGTH) {
                return input;
            }

            return input.substring(0, FIELD_LENGTH);
        } catch (Exception e) {
            s_logger.error("Failed to trim: " + input + ", because: "+ ExceptionUtil.getDetails(e));
            return input;
        }
    }
    /**
     * 10, 50,000, 10,000,000 -> PB, MB, KB etc
     */
    public static String smartBytes(String input) {
        String input2;
        try {
            // When ploughFromLast returns null, the whole input is used. The text is then trimmed,
            // stripped of commas and parsed as a long, e.g. 10,000,000 becomes 10000000. A
            // non-numeric value yields n/a.
            input2 = ParserUtil.ploughFromLast(input, EQUALS, EQUALS_LEN);
            if (input2 == null) {
                input2 = input;
            }
            input2 = input2.trim().replace(COMMA, NONE);
            long value = Long.valueOf(input2);
            return BytesFormatter.toStringInputInBytes(value);
        } catch (Exception e) {
            s_logger.error("Failed to convert: " + ExceptionUtil.getDetails(e));
        }
        return "n/a";
    }

    /**
     * java.util.TreeMap based on  java.util.TreeMap @ 0x6c25b288  Keywords java.util.TreeMap
     * java.util.TreeMap @ 0x6c25b288  Keywords java.util.TreeMap
     */
    public static String trimMemLeakDescription(String text) {
        try {
            // Both branches escape HTML, so callers receive markup-ready text either way.
            String result = ParserUtil.ploughFromStart(text, KEYWORDS);
            if (result != null) {
                return StringEscapeUtils.escapeHtml4(result);
            }
        } catch (Exception e) {
            s_logger.error("Failed to trimDescription: " + ExceptionUtil.getDetails(e));
        }

        return StringEscapeUtils.escapeHtml4(text);
    }
}
