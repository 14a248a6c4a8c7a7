/*
 * Recognizes where a thread dump begins in a text stream that is read line by line. parse takes
 * the current line and a peeking iterator over the lines that follow. If the current line starts
 * with a timestamp, parse reads the next line for a HotSpot JVM description and a start marker,
 * and consumes that line only when it matches. Otherwise parse tests the current line itself
 * against the start markers. It returns a new ThreadDump, or null when no dump starts there or
 * when any step throws.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NewThreadDumpParser {
    private static final Logger s_logger = LogManager.getLogger(NewThreadDumpParser.class);

    /**
     * SimpleDateFormat.parse(String) reads only from the start of the line, so text after the
     * seconds field is ignored.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";


    /**
     * Tells whether the given line marks the beginning of a new thread dump.
     */
    public static boolean isNewThreadDumpStart(String line) {
        try {
            if (!StringUtil.isValid(line)) {
                return Boolean.FALSE;
            }
            // Any one of these markers is enough, and the match is case-sensitive, which is why
            // three spellings of the full-dump header are listed.
            return line.indexOf("THREAD DUMP START") != -1
                    || line.indexOf("Full thread dump") != -1
                    || line.indexOf("Full Thread Dump") != -1
                    || line.indexOf("FULL THREAD DUMP") != -1
                    || line.indexOf("Thread dump triggered") != -1
                    || line.indexOf("Attaching to process ID") != -1
                    || line.indexOf("Dumped this Thread") != -1
                    || line.startsWith("0SECTION")
                    || line.trim().equals("Thread Dump");

        } catch (Exception e) {
            s_logger.error("Failed to compute whether new Thread Dump started or not: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }

    }

    /**
     * Returns null both when no dump starts at this line and when an exception is caught,
     * including when peek is called on an iterator with no lines left.
     */
    public ThreadDump parse(String currentLine, PeekingIterator<String> iterator) {
        try {
            Calendar timeStamp = parseDate(currentLine);
            String jvmType = null;
            if (timeStamp != null) {
                // Peek does not advance the iterator, so the line is left for the caller unless it
                // is taken below.
                currentLine = iterator.peek();
                jvmType = parseJVMtype(currentLine, iterator);
            }

            ThreadDump threadDump = null;
            // jvmType is only computed after a timestamp is found, so this branch means the
            // current line had no date prefix.
            if (timeStamp == null && jvmType == null) {
                if (isNewThreadDumpStart(currentLine)) {
                    threadDump = new ThreadDump();
                }
            } else {
                String nextLine = iterator.peek();
                if (isNewThreadDumpStart(nextLine)) {
                    threadDump = new ThreadDump();
                    threadDump.setJVMType(jvmType);
                    threadDump.setTimestamp(timeStamp);
                    // Consumes the marker line that was only peeked, so the caller does not treat
                    // it as a new line.
                    iterator.next();
                }
            }
            return threadDump;
        } catch (Exception e) {
            s_logger.error("Failed to parse NewThreadDump " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * matches() must cover the whole line, so the trailing ".*" lets any text follow the year and
     * month.
     */
    private static final Pattern PATTERN = Pattern.compile("\\d\\d\\d\\d-\\d\\d-" + ".*");

    public static Calendar parseDate(String currentLine) {
        try {
            if (!StringUtil.isValid(currentLine)) {
                return null;
            }

            if (!PATTERN.matcher(currentLine).matches()) {
                return null;
            }

            // A new formatter is created on each call, so no formatter state is shared between
            // calls.
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
            Date date = format.parse(currentLine);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts the JVM description following the HotSpot prefix, dropping the trailing character.
     */
    public String parseJVMtype(String line, PeekingIterator<String> iterator) {
        if (!StringUtil.isValid(line)) {
            return null;
        }
        if (!line.startsWith(PREFIX)) {
            return null;
        }
        // For a line such as PREFIX followed by "X:", this returns "X".
        return line.substring(PREFIX.length(), line.length() - 1);
    }

    public static final String PREFIX = "Full thread dump Java HotSpot(TM) ";
}
