package com.renvalor.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers to extract parts of a line of text by start and end markers, without regex.
 */
public class StringParserUtil {

    private static final Logger s_logger = LogManager.getLogger(StringParserUtil.class);

    /**
     * This will plough the string from the 'startText' to 'endText'.
     * If the start text is not found null is returned; if the end text is not found
     * the value runs to the end of the line
     */
    public static String plough(String currentLine, String startText, int startTextLength, String endText) {

        // startTextLength is used as given and is normally startText.length(). Example:
        // plough("a=1;b=2", "b=", 2, ";") gives "2", because no ";" follows it. A null line or an
        // offset past the end is logged and gives null.
        try {
            int startIndex = currentLine.indexOf(startText);
            if (startIndex == -1) {
                return null;
            }
            // The end search starts after the start text, so an end marker inside the start text
            // is not matched.
            int endIndex = currentLine.indexOf(endText, startIndex + startTextLength);
            if (endIndex == -1) {
                endIndex = currentLine.length();
            }
            return currentLine.substring((startIndex + startTextLength), endIndex);

        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " +
                            startTextLength + ", " + endText + " - because: " +
                            ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }

    /**
     * This will plough the string from the 'fromIndex', the 'startText' to 'endText'.
     * If the start text is not found null is returned; if the end text is not found
     * the value runs to the end of the line
     */
    public static String plough(String currentLine, int fromIndex, String startText, int startTextLength,
                                String endText ) {
        try {
            // Occurrences of startText before fromIndex are skipped.
            int startIndex = currentLine.indexOf(startText, fromIndex);
            if (startIndex == -1) {
                return null;
            }
            int endIndex = currentLine.indexOf(endText, startIndex + startTextLength);
            if (endIndex == -1) {
                endIndex = currentLine.length();
            }
            return currentLine.substring((startIndex + startTextLength), endIndex);

        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " +
                            startTextLength + ", " + endText + " - because: " +
                            ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }


    /**
    * This will plough the string from the 'startText' to end of the string
    * In case if not found then we will just return null
    */
    public static String plough(String currentLine, String startText, int startTextLength) {

        try {
            int startIndex = currentLine.indexOf(startText);
            if (startIndex == -1) {
                return null;
            }
            // With no end marker, everything after the start text is returned. The result is an
            // empty string when the marker ends the line.
            return currentLine.substring((startIndex + startTextLength));

        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " +
                            startTextLength + ", - because: " + ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }

    /**
     * This will plough the string from the 'startText' to end of the string
     * In case if not found then we will just return null
     */
    public static String plough(String currentLine, String startText) {

        try {
            int startIndex = currentLine.indexOf(startText);
            if (startIndex == -1) {
                return null;
            }
            // Unlike the other overloads, this result keeps the start text itself.
            return currentLine.substring(startIndex);

        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", - because: " +
                    ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }

    /**
     * This will plough the string from the beginning to the 'endText' of the string
     * In case if not found then we will just return currentLine
     */
    public static String ploughFromStart(String currentLine, String endText) {

        try {
            // Returns the whole line when endText is missing, and null only when an exception is
            // caught.
            int endIndex = currentLine.indexOf(endText);
            if (endIndex == -1) {
                return currentLine;
            }
            return currentLine.substring(0, endIndex);

        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + endText + ", - because: " +
                    ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }

    public static String ploughFromLast(String currentLine, String startText, int startTextLength, String endText) {

        try {
            // Uses the last occurrence. Example: ploughFromLast("x=1,x=2", "x=", 2, ",") gives
            // "2".
            int startIndex = currentLine.lastIndexOf(startText);
            if (startIndex == -1) {
                return null;
            }
            int endIndex = currentLine.indexOf(endText, startIndex + startTextLength);
            if (endIndex == -1) {
                endIndex = currentLine.length();
            }
            return currentLine.substring((startIndex + startTextLength), endIndex);

        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " +
                            startTextLength + ", " + endText + " - because: " +
                            ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }

    public static String ploughFromLast(String currentLine, String startText, int startTextLength) {

        try {
            // Same last-occurrence rule, but the value runs to the end of the line.
            int startIndex = currentLine.lastIndexOf(startText);
            if (startIndex == -1) {
                return null;
            }
            return currentLine.substring((startIndex + startTextLength));

        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " +
                            startTextLength + " - because: " +
                            ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }

    /**
     * The below method plough till the last index, the marker included: "a/b/c" with "/" gives "a/b/"
     */
    public static String ploughTillLastIndex(String currentLine, String startText, int startTextLength) {

        try {
            int lastIndex = currentLine.lastIndexOf(startText);
            if(lastIndex == -1) {
                return null;
            }
            return currentLine.substring(0, lastIndex + startTextLength);
        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " +
                            startTextLength + " - because: " +
                            ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }

    /**
     * The below method plough before the last index
     */
    public static String ploughBeforeLastIndex(String currentLine, String startText, int startTextLength) {

        // startTextLength is used only in the error log. Example: "a/b/c" with "/" gives "a/b",
        // the text before the last marker, without the marker.
        try {
            int lastIndex = currentLine.lastIndexOf(startText);
            if(lastIndex == -1) {
                return null;
            }
            return currentLine.substring(0, lastIndex);
        } catch (Exception e) {
            s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " +
                            startTextLength + " - because: " +
                            ExceptionUtil.getDetails(e)
            );
            return null;
        }
    }

}
