/*
 * Implements ILogParser for the text view by wrapping each raw line as a SingleElementLogLine
 * record and marking error lines. A line flagged by ErrorDetective gets ERROR, is counted, and
 * goes to LogErrorFinder. Lines starting with "at " that follow an error get ERROR_WITHOUT_ICON.
 * Error state passes from line to line, so an error followed by stack frames is highlighted as one
 * block. The finally block sets the total from the records even if parsing stops early.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.ErrorDetective;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.SingleElementLogLine;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextViewParser implements ILogParser {

	private static final Logger s_logger = LogManager.getLogger(TextViewParser.class);
	public static final String AT_SPACE = "at ";

	@Override
	public void parse(List<String> rawLog, CyriZo cyriZo) {

		long startTime = System.currentTimeMillis();
		LogAnalytics logStats = cyriZo.getTextViewLogAnalytics();
		boolean isCurrentStatementError = Boolean.FALSE;
		boolean isPrevStatementError = Boolean.FALSE;
		
		try {
			for (String rawLogLine : rawLog) {

				// Records are added before the validity check, so blank lines still count toward
				// the total.
				SingleElementLogLine logLine = new SingleElementLogLine(rawLogLine);
        cyriZo.addTextViewRecord(logLine);

				// continue skips the state shift at the end of the loop, so a blank line between
				// an error and its "at " frames does not break the chain.
				if (!StringUtil.isValid(rawLogLine)) {
					continue;
				}
				// The frame test comes first, so a frame after an error is neither counted as a
				// new error statement nor passed to trackErrorCount. Each marked frame keeps the
				// chain alive for the next one.
				if (isPrevStatementError && isStackTrace(logLine.getContent())) {
					logLine.setHighlight(Highlight.ERROR_WITHOUT_ICON);
					isCurrentStatementError = Boolean.TRUE;
				} else if (ErrorDetective.containsError(rawLogLine)) {
					isCurrentStatementError = Boolean.TRUE;
					logLine.setHighlight(Highlight.ERROR);
					logStats.incrementErrorStatements();
					LogErrorFinder.trackErrorCount(rawLogLine, 
						cyriZo.getTextViewLogAnalytics().getTopErrors());
				}
				isPrevStatementError = (isCurrentStatementError ? Boolean.TRUE : Boolean.FALSE);
				isCurrentStatementError = Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
		} finally {
			// The total comes from the record list, so it includes blank lines.
			long totalStatements = cyriZo.getTextViewRecords() != null ? 
				cyriZo.getTextViewRecords().size() : 0;
			logStats.setTotalStatements(totalStatements);
			 s_logger.error("Time taken to parse: " + (System.currentTimeMillis() - startTime) + " (ms)");
		}
	}

	/**
	 * Trimming first means "\tat x.Y(Y.java)" is matched; null content throws
	 * NullPointerException.
	 */
	public static boolean isStackTrace(String content) {

		if (content.trim().startsWith(AT_SPACE)) {
			return Boolean.TRUE;
		}
    return Boolean.FALSE;
  }
}
