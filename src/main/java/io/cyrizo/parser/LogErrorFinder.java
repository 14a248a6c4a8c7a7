/*
 * Finds words ending in "error" or "exception" in a text and counts them in a map the caller
 * supplies. trackErrorCount lowercases the text and searches it for each entry of ERROR_PATTERNS.
 * For each match, extractErrorMessage walks back to the nearest character in DELIMITERS and takes
 * the whole word that ends in the pattern. At most one message is counted per call, because the
 * first one recorded makes trackErrorCount return true.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.StaticDelimiterType;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogErrorFinder {
    private static final Logger s_logger = LogManager.getLogger(LogErrorFinder.class);
    /**
     * These are matched against lowercased text, so they must stay lowercase.
     */
    public static final String[] ERROR_PATTERNS = {"error", "exception"};
    public  static final char[] DELIMITERS = initDelimiters();

    /**
     * Holds every StaticDelimiterType token followed by a space, a double quote and a slash; the
     * three extra slots in the array size are for those three.
     */
    public static char[] initDelimiters() {
        char[] delimiters = new char[StaticDelimiterType.values().length + 3];
        int counter = 0;
        for(StaticDelimiterType staticDelimiter : StaticDelimiterType.values()) {
            delimiters[counter++] = staticDelimiter.token();
        }
        delimiters[counter++] = ' ';
        delimiters[counter++] = '"';
        delimiters[counter++] = '/';
        return delimiters;
    }

    public static boolean trackErrorCount(String text, Map<String, Integer> frequencyMap) {
        try {
            if (!StringUtil.isValid(text)) {
                return Boolean.FALSE;
            }
            String lowerCaseText = text.toLowerCase();
            for (String errorPattern : ERROR_PATTERNS) {
                int fromIndex = 0;
                // fromIndex is raised before each search, so each search starts one past the last
                // match, and the first search starts at 1 rather than 0.
                while (hasErrorPattern(lowerCaseText, errorPattern, ++fromIndex)) {
                    fromIndex = lowerCaseText.indexOf(errorPattern, fromIndex);
                    String errorMessage = extractErrorMessage(text, lowerCaseText, frequencyMap, errorPattern, fromIndex);
                    // A bare "error" or "exception" gives null, so the loop moves on to the next
                    // occurrence.
                    if (errorMessage != null) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch(Exception e) {
            s_logger.error("Failed to track error count: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    private static boolean hasErrorPattern(String lowerCaseText, String errorPattern, int fromIndex) {
        int index = lowerCaseText.indexOf(errorPattern, fromIndex);
        return index == -1 ? Boolean.FALSE : Boolean.TRUE;
    }

    private static String extractErrorMessage(String text, String lowerCaseText, Map<String, Integer> frequencyMap, String errorPattern, int startIndex) {
        String errorMessage = null;
        String lowerCaseErrorMessage = null;

        // The message ends with the pattern itself and drops what follows: in "got IOException
        // now" the match is at 6 and endIndex is 15, and when the space at 3 is the nearest
        // delimiter the message is "IOException".
        int endIndex = startIndex + errorPattern.length();
        while(startIndex >= 0) {
            char currentCharacter = text.charAt(startIndex);
            if(isDelimiter(currentCharacter)) {
                errorMessage = text.substring(startIndex + 1, endIndex);
                lowerCaseErrorMessage = lowerCaseText.substring(startIndex + 1, endIndex);
            } else if(startIndex == 0) {
                errorMessage = text.substring(startIndex, endIndex);
                lowerCaseErrorMessage = lowerCaseText.substring(startIndex, endIndex);
            }
            if(errorMessage != null) {
                // A bare pattern word is not counted as an error message
                if(lowerCaseErrorMessage.equals(errorPattern)) {
                    return null;
                }
                // Counted under the original-case text, so "IOException" and "ioexception" are
                // separate keys.
                frequencyMap.put(errorMessage, frequencyMap.getOrDefault(errorMessage, 0) + 1);
                return errorMessage;
            }
            startIndex--;
        }
        return null;
    }

    private static boolean isDelimiter(char currentCharacter) {
        for(char delimiter : DELIMITERS) {
            if(currentCharacter == delimiter) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }


}
