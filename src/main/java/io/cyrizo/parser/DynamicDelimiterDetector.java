/*
 * Learns a column layout for log lines by cutting each of the first MAX_LINES_TO_LEARN lines into
 * words, classifying each word and keeping the layout most lines share. detect walks each line's
 * characters and cuts a word at a space outside brackets or just after a closing bracket. It
 * passes each word, with the two words before it, to buildDelimiters, which asks MasterDetective
 * for a type and either appends a typed element or adds to a per-line count of unclassified words.
 * addDelimiter writes that count out as one UNKNOWN element before each typed element, and
 * timestamps spread over two or three words are merged into one element. Each line's sequence is
 * grouped with the rows that produced it, and findMostOccurance returns the sequence with the most
 * rows.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.MasterDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicDelimiterDetector {
    /**
     * Only this many leading lines are scanned, so a long log is judged on its head alone.
     */
    public static final int MAX_LINES_TO_LEARN = 50;
    public static final String SEP = ";";
    public static final char SPACE = ' ';
    public static final char SQUARE_BRACKET_START = '[';
    public static final char SQUARE_BRACKET_END = ']';

    private static final Logger s_logger = LogManager.getLogger(DynamicDelimiterDetector.class);


    /**
     * Returns null when no scanned line yields any element, for example on an empty list, because
     * findMostOccurance then gets an empty map.
     */
    protected static List<DynamicDelimiterElementType> detect(List<String> rawLog) {
        final int rowSize = Math.min(rawLog.size(), MAX_LINES_TO_LEARN);
        Map<List<DynamicDelimiterElementType>, List<Integer>> allDelimitersSequence = new HashMap<>();

        for(int row = 0; row < rowSize; row++) {
            String logLine = rawLog.get(row);
            List<DynamicDelimiterElementType> delimiterSequence = new ArrayList<>();
            // Per-line count of words not yet given their own element; buildDelimiters and
            // addDelimiter change it in place through the AtomicInteger.
            AtomicInteger unknownWordCount = new AtomicInteger(0);
            DynamicDelimiter dynamicDelimiter = null;

            // Set by '[' and cleared by the next ']'; while it is set, spaces don't end a word, so
            // "[main thread]" stays one word.
            boolean isSquareBracketStarted = Boolean.FALSE;
            int prevWordEndIndex = 0;
            int index = 0;
            String word = null;
            String prevWord  = null;
            String prevPrevWord  = null;

            boolean eow = Boolean.FALSE;
            int consequetiveSpaceCount = 0;

            while(index < logLine.length()) {
                char character = logLine.charAt(index);
                if(character == SQUARE_BRACKET_START) {
                    isSquareBracketStarted = Boolean.TRUE;
                } else if(character == SPACE && !isSquareBracketStarted) {
                    eow = Boolean.TRUE;
                    // The count includes the space at index: in "a   b" the space at 1 gives 3, so
                    // CONSECUTIVE_SPACES, while one or two spaces give SPACE_1.
                    consequetiveSpaceCount = consequetiveSpaceCount(logLine, index);
                    dynamicDelimiter = consequetiveSpaceCount > 2 ? DynamicDelimiter.CONSECUTIVE_SPACES : DynamicDelimiter.SPACE_1;
                } else if(isSquareBracketStarted && character == SQUARE_BRACKET_END)   {
                    eow = Boolean.TRUE;
                    dynamicDelimiter = DynamicDelimiter.SQUARE_BRACKET_END;
                    isSquareBracketStarted = Boolean.FALSE;
                    // Also takes the character after ']', usually a space, into this word: in
                    // "[INFO] x" the ']' at 5 moves index to 6 and the step below to 7, so the
                    // word is "[INFO] ".
                    if(index < (logLine.length() - 1)) {
                        index++;
                    }
                }

                // Jumps over the whole space run, so each word keeps its trailing delimiter
                // characters and the next word starts at non-space text.
                index += (consequetiveSpaceCount > 0 ? consequetiveSpaceCount : 1);

                if(eow) {
                    // Only text that ends in a delimiter becomes a word; whatever follows the last
                    // delimiter on the line is never classified.
                    word = logLine.substring(prevWordEndIndex, index);
                    prevWordEndIndex = index;
                    eow = Boolean.FALSE;

                    buildDelimiters(word, prevWord, prevPrevWord, unknownWordCount, dynamicDelimiter, delimiterSequence);
                    prevPrevWord = prevWord;
                    prevWord = word;
                    word = null;

                    consequetiveSpaceCount = 0;
                }
            }
            // Unclassified words left at the end become a closing MESSAGE column that runs to the
            // end of the line.
            if(unknownWordCount.get() > 0) {
                delimiterSequence.add(new DynamicDelimiterElementType(DynamicDelimiter.EOL, LogElementType.MESSAGE));
            }
            if(delimiterSequence.size() > 0)
            {
                // The sequence itself is the map key, so rows are grouped by List equality over
                // their elements.
                List<Integer> rows = allDelimitersSequence.get(delimiterSequence);
                if(rows == null) {
                    rows = new ArrayList<>();
                }
                rows.add(row);
                allDelimitersSequence.put(delimiterSequence, rows);
            }
        }
        return findMostOccurance(allDelimitersSequence);
    }

    /**
     * Counts the space at index plus the spaces right after it. A run that reaches the end of the
     * line ends through the catch, which logs and returns the count so far.
     */
    private static int consequetiveSpaceCount(String logLine, int index) {
        int consequetiveSpaces = 1;
        try {
            while (index++ < logLine.length()) {
                char character = logLine.charAt(index);
                if (character != SPACE) {
                    return consequetiveSpaces;
                }
                consequetiveSpaces++;
            }
        } catch(Exception e) {
            s_logger.error("Failed in isConsequetiveSpaces: " + ExceptionUtil.getDetails(e));
        }
        return consequetiveSpaces;
    }

    /**
     * Decides what one word adds to the sequence. An unclassified word outside brackets is tried
     * first as the end of a two- or three-word timestamp, then as a column followed by a wide
     * space run, and otherwise is only counted. A classified word can still be counted as unknown
     * when it repeats a log level or class name or is a short number.
     */
    private static void buildDelimiters(String word, String prevWord, String prevPrevWord, AtomicInteger unknownWordCount,
                                        DynamicDelimiter dynamicDelimiter, List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
        LogElementType elementType = MasterDetective.find(word, dynamicDelimiter);
        if((elementType == LogElementType.UNKNOWN || elementType == LogElementType.NO_DATA) && dynamicDelimiter != DynamicDelimiter.SQUARE_BRACKET_END)  {
            // When the last element is already a timestamp and it plus this word still parse as
            // one, that element is replaced by a two-word timestamp instead of a second one being
            // added.
            if(isPreviousElementTimeStamp(dynamicDelimiterSequence) && StringUtil.isValid(isDateAndTimeStamp(prevWord, word))) {
                String timeStampFormat = isDateAndTimeStamp(prevWord, word);
                dynamicDelimiterSequence.remove(dynamicDelimiterSequence.size() - 1);
                // Timestamp spans two space-separated words
                dynamicDelimiterSequence.add(new DynamicDelimiterElementType(DynamicDelimiter.SPACE_2, LogElementType.TIMESTAMP, timeStampFormat));
            } else if(StringUtil.isValid(isDateAndTimeStamp(prevPrevWord, prevWord, word))) {
                // Near the start of a line prevPrevWord or prevWord is null, so the StringBuilder
                // constructor throws and the catch returns null; no three-word timestamp is found
                // there.
                String timeStampFormat = isDateAndTimeStamp(prevPrevWord, prevWord, word);
                // The two earlier words were counted as unknown, so both are taken back; any older
                // unknown words are then written out as their own element before the timestamp.
                unknownWordCount.decrementAndGet();
                unknownWordCount.decrementAndGet();
                if(unknownWordCount.get() > 0) {
                    DynamicDelimiter spaceDelimiter = DynamicDelimiter.findSpace(unknownWordCount.get());
                    dynamicDelimiterSequence.add(new DynamicDelimiterElementType(spaceDelimiter, LogElementType.UNKNOWN));
                    unknownWordCount.set(0);
                }
                // Timestamp spans three space-separated words
                dynamicDelimiterSequence.add(new DynamicDelimiterElementType(DynamicDelimiter.SPACE_3, LogElementType.TIMESTAMP, timeStampFormat));
            } else if(dynamicDelimiter == DynamicDelimiter.CONSECUTIVE_SPACES && !doesContain(dynamicDelimiterSequence, LogElementType.LOG_LEVEL, LogElementType.CLASS_NAME)) {
                // A word followed by three or more spaces gets its own column, but only while
                // neither a log level nor a class name has been seen.
                addDelimiter(unknownWordCount, dynamicDelimiter, elementType, null, dynamicDelimiterSequence);
            } else {
                // Otherwise the word joins the run of unknown words that is later written out as
                // one UNKNOWN element.
                unknownWordCount.incrementAndGet();
            }
        } else {
            boolean isLogLevelPresent = doesContain(dynamicDelimiterSequence, LogElementType.LOG_LEVEL);
            boolean isClassNamePresent = doesContain(dynamicDelimiterSequence, LogElementType.CLASS_NAME);
            // True only when both a log level and a class name are already present, not when just
            // one is.
            boolean isClassNameOrLogLevelPresent = isLogLevelPresent && isClassNamePresent;

            if(elementType == LogElementType.NUMERIC) {
                // Once both are present, numbers are dropped without being counted, so they add
                // nothing to the sequence.
                if(isClassNameOrLogLevelPresent) {
                    return;
                }
                // A number of one or two characters, such as "42 " trimmed to "42", counts as an
                // unknown word instead of a column.
                if(word.trim().length() <= 2) {
                    unknownWordCount.incrementAndGet();
                    return;
                }
            }

            // A second log level or class name is treated as message text, so each of them appears
            // at most once per sequence.
            if((elementType == LogElementType.CLASS_NAME && isClassNamePresent) ||
                    (elementType == LogElementType.LOG_LEVEL && isLogLevelPresent)) {
                unknownWordCount.incrementAndGet();
                return;
            } else if(dynamicDelimiter == DynamicDelimiter.CONSECUTIVE_SPACES && isClassNameOrLogLevelPresent) {
                unknownWordCount.incrementAndGet();
                return;
            }
            // A one-word timestamp keeps its format, as the two- and three-word ones do.
            String timeStampFormat = elementType == LogElementType.TIMESTAMP ? TimestampDetective.doDetect(word) : null;
            addDelimiter(unknownWordCount, dynamicDelimiter, elementType, timeStampFormat, dynamicDelimiterSequence);
        }
    }

    /**
     * Writes pending unknown words as one UNKNOWN element, with a space delimiter that findSpace
     * picks from their count, then adds the typed element and resets the count.
     */
    private static void addDelimiter(AtomicInteger unknownWordCount, DynamicDelimiter dynamicDelimiter, LogElementType elementType, String metadata, List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
        if (unknownWordCount.get() > 0) {
            DynamicDelimiter spaceDelimiter = DynamicDelimiter.findSpace(unknownWordCount.intValue());
            dynamicDelimiterSequence.add(new DynamicDelimiterElementType(spaceDelimiter, LogElementType.UNKNOWN));
        }
        dynamicDelimiterSequence.add(new DynamicDelimiterElementType(dynamicDelimiter, elementType, metadata));
        unknownWordCount.set(0);
    }

    /**
     * True if any one of the given types occurs in the sequence; not all of them have to be
     * present.
     */
    private static boolean doesContain(List<DynamicDelimiterElementType> dynamicDelimiterSequence, LogElementType... elementTypes) {
        try {
            for (LogElementType logElementType : elementTypes) {
                for (DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiterSequence) {
                    if (dynamicDelimiterElementType.getElementType() == logElementType) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch(Exception e) {
            s_logger.error("Failed in doesContain: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * True only when the sequence is non-empty and its last element is a TIMESTAMP.
     */
    private static boolean isPreviousElementTimeStamp(List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
        try {
            if(dynamicDelimiterSequence.isEmpty()) {
                return Boolean.FALSE;
            }
            DynamicDelimiterElementType lastElement = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1);
            if (lastElement.getElementType() != LogElementType.TIMESTAMP) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch(Exception e) {
            s_logger.error("Failed in isPreviousElementTimeStamp: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Joins the words with no separator added, because each word already ends with its own
     * delimiter characters. Returns what TimestampDetective.doDetect gives, or null if a word is
     * null or detection throws.
     */
    private static String isDateAndTimeStamp(String prevWord, String word) {
       try {
           String textGoodForTimeStampDetection = new StringBuilder(prevWord).append(word).toString();
           return TimestampDetective.doDetect(textGoodForTimeStampDetection.trim());
       } catch(Exception e) {
           s_logger.error("Failed in isDateAndTimeStamp: " + prevWord + ", " + word +", exception: " + ExceptionUtil.getDetails(e));
           return null;
       }
    }

    private static String isDateAndTimeStamp(String prevPrevWord, String prevWord, String word) {
        try {
            String textGoodForTimeStampDetection = new StringBuilder(prevPrevWord).append(prevWord).append(word).toString();
            return TimestampDetective.doDetect(textGoodForTimeStampDetection.trim());
        } catch(Exception e) {
            s_logger.error("Failed in isDateAndTimeStamp: " + prevWord + ", " + word +", exception: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Picks the sequence with the most rows. The comparison is strict, so on a tie the sequence
     * met first in HashMap iteration order wins, and that order isn't fixed. Returns null for a
     * null or empty map.
     */
    private static List<DynamicDelimiterElementType> findMostOccurance(
            Map<List<DynamicDelimiterElementType>, List<Integer>> parsingLogicMap) {
        if (parsingLogicMap == null || parsingLogicMap.size() == 0) {
            return null;
        }
        List<DynamicDelimiterElementType> winnerLogic = null;
        int maxMatchingCount = -1;
        for (List<DynamicDelimiterElementType> delimiters : parsingLogicMap.keySet()) {
            int matchingLines = parsingLogicMap.get(delimiters).size();
            if (maxMatchingCount < matchingLines) {
                maxMatchingCount = matchingLines;
                winnerLogic = delimiters;
            }
        }
        return winnerLogic;
    }
}
