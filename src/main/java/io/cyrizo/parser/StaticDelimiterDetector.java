/*
 * Chooses one StaticDelimiterType for a sample of raw lines. It keeps up to 100 lines that are not
 * stack-trace frames and counts each type's token per line into a matrix. For each type it derives
 * an integer mean, a mode that ignores zero counts, and the percentage of lines whose count
 * differs from that mode. The rules in the method comment then pick a single type. The result
 * pairs that type with its mode, or is null when no type qualifies or an exception is caught.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.StaticDelimiter;
import io.cyrizo.entity.StaticDelimiterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticDelimiterDetector {

	private static final Logger s_logger = LogManager.getLogger(StaticDelimiterDetector.class);

	/**
	 * Only kept lines count toward this cap; skipped stack-trace lines do not.
	 */
	public static final int NUM_LINES_TO_PREDICT_DELIMITER = 100;

  /*
  A delimiter wins when:
  1. At most 30% of the lines deviate from its mode
  2. Its average count is the greatest so far and greater than 0
  3. Its mode is at least 3
   */
	public static StaticDelimiter detect(List<String> rawLogLines) {

		// -1 means no type has qualified yet.
		int winner = -1;
		try {
			List<String> filteredLines = new ArrayList();
			int filteredLineCount = 0;
			int readLineCount = 0;
			// readLineCount advances for skipped lines too, so the loop ends at the input's end or
			// after 100 kept lines.
			while (readLineCount < rawLogLines.size() && filteredLineCount < 
					NUM_LINES_TO_PREDICT_DELIMITER) {
				String rawLogLine = rawLogLines.get(readLineCount++);
				if (TextViewParser.isStackTrace(rawLogLine)) {
					continue;
				}
				filteredLines.add(rawLogLine);
				filteredLineCount++;
			}

			// Rows are kept lines and columns are delimiter types, in the order of
			// StaticDelimiterType.values().
			int delimiterMatrix[][] = new int[filteredLines.size()][StaticDelimiterType.values().length];
			for (int line = 0; line < filteredLines.size(); line++) {
				String filteredLine = filteredLines.get(line);
				int col = 0;
				for (StaticDelimiterType delimiterToTry : StaticDelimiterType.values()) {
					// countMatches counts non-overlapping occurrences; for example, "a|b|c" with
					// token "|" gives 2.
					int numOfTokens = StringUtils.countMatches(filteredLine, delimiterToTry.token());
					delimiterMatrix[line][col++] = numOfTokens;
				}
			}

			int[] delimiterMean = new int[StaticDelimiterType.values().length];
			int[] delimiterMode = new int[StaticDelimiterType.values().length];
			int[] deviateFromMode = new int[StaticDelimiterType.values().length];
			for(int col = 0; col < StaticDelimiterType.values().length ; col++) {
				int currentDelimiterTotalCount = 0;
				int validLineCount = 0;
				int[] delimiterCount = new int[filteredLines.size()];
				for(int line = 0; line < filteredLines.size() ; line++) {
					int currentValue = delimiterMatrix[line][col];
					delimiterCount[line] = currentValue;
					validLineCount++;
					currentDelimiterTotalCount += currentValue;
				}
				// The integer division truncates before Math.round runs, so a total of 250 over
				// 100 lines gives a mean of 2, not 3.
				delimiterMean[col] = validLineCount == 0 ? 0 : Math.round(currentDelimiterTotalCount/validLineCount);
				delimiterMode[col] = mode(delimiterCount);
				deviateFromMode[col] = deviateFromMode(delimiterCount, delimiterMode[col], validLineCount);
			}

			// max starts at 0, so the winner has the greatest mean among qualifying types.
			// Because of >=, ties go to the later type in enum order.
			int max = 0;
			for (int counter=0; counter<delimiterMean.length; counter++) {
				if(deviateFromMode[counter] <= 30 && 
						delimiterMean[counter] >= max && 
						delimiterMean[counter] > 0 &&
						delimiterMode[counter] >= 3) {
					winner = counter;
					max = delimiterMean[counter];
				}
			}
			// The mode is carried as the delimiter count expected on a typical line.
			return winner != -1 ? new StaticDelimiter(StaticDelimiterType.values()[winner], delimiterMode[winner]): null;
		} catch(Exception e) {
			s_logger.error("Failed to detect: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Returns the percentage of values that differ from mode, truncated. For example, 7 of 30
	 * gives 700/30 = 23. With no kept lines validLineCount is 0, so the division throws
	 * ArithmeticException, which detect catches, logs and answers with null.
	 */
	private static int deviateFromMode(int[] values, int mode, int validLineCount) {
		int deviatedFromMode = 0;
		for(int value: values) {
			if (value != mode) {
				deviatedFromMode++;
			}
		}
		return Math.round(100 * deviatedFromMode/ validLineCount);
	}

	/**
	 * Returns the most frequent non-zero value, and zeros never enter the map. Because max starts
	 * at 1 and only a count above max updates it, a value must occur at least twice, and on a tie
	 * the value that reached the count first is kept. For example, [3,3,0,0,0] gives 3, [2,2,3,3]
	 * gives 2, and [3,2] gives 0.
	 */
	public static int mode(int array[]) {
		HashMap<Integer, Integer> counts = new HashMap<>();
		int max = 1;
		int modeValue = 0;

		for (int i = 0; i < array.length; i++) {

			if (counts.get(array[i]) != null) {

				int count = counts.get(array[i]);
				count++;
				counts.put(array[i], count);

				if(count > max) {
					max = count;
					modeValue = array[i];
				}
			} else if (array[i] != 0 ){
				counts.put(array[i],1);
			}
		}
		return modeValue;
	}
}
