/*
 * Supports the table view of a CyriZo. buildMetaData turns header column types into column indexes
 * in LogMetaData. For each record, highlightLogLine stores its timestamp, applies log-level
 * highlighting and then message highlighting, filling per-minute statement and error graphs in the
 * table-view analytics. computeTotalStatements and computeDuration summarise the records
 * afterwards. The highlighters read the indexes, so buildMetaData must run first. The error graph
 * and computeDuration both use timestamps that storeTimestamp sets on each line.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.util.DataFormatter;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableViewParserHelper {

	private static final Logger s_logger = LogManager.getLogger(TableViewParserHelper.class);
	/**
	 * Caps the timestamp search in computeDuration.
	 */
	public static final int MAX_LINES_TO_FIND_DATE = 100;

	/**
	 * Scans the header once. For message, log level, class name and timestamp a later matching
	 * column overwrites an earlier one, while every numeric column is collected. A type with no
	 * column stays at -1. The trailing-column rewrite writes into the array returned by
	 * getTableHeaderElements.
	 */
	protected static void buildMetaData(CyriZo cyriZo) {

		LogElementType[] headerElements = 
			cyriZo.getTableHeaderElements();
		int totalElements = headerElements.length;

		int timestampColIndex = -1;
		int messageColIndex = -1;
		int logLevelColIndex = -1;
		int classNameColIndex = -1;

		List<Integer> numericColIndexes = new ArrayList(); 

		for (int col = 0; col < totalElements ; col++) {
      /*
      A trailing unknown column is treated as the message.
       */
			if (col == totalElements - 1 && headerElements[col] == LogElementType.UNKNOWN) {
				// The MESSAGE test below then records this same column as the message column in
				// the same pass.
				headerElements[col] = LogElementType.MESSAGE;
			}
			if (headerElements[col] == LogElementType.MESSAGE) {
				messageColIndex = col;
			}
			if (headerElements[col] == LogElementType.LOG_LEVEL) {
				logLevelColIndex = col;
			}
			if (headerElements[col] == LogElementType.CLASS_NAME) {
				classNameColIndex = col;
			}
			if (headerElements[col] == LogElementType.TIMESTAMP) {
				timestampColIndex = col;
			}
			if (headerElements[col] == LogElementType.NUMERIC) {
				numericColIndexes.add(col);
			}
		}
		LogMetaData metaData = cyriZo.getMetaData();
		metaData.setLogLevelColumnIndex(logLevelColIndex);
		metaData.setClassNameColumnIndex(classNameColIndex);
		metaData.setNumericColumnIndexes(numericColIndexes);
		metaData.setMessageColumnIndex(messageColIndex);
		metaData.setTimeStampColumnIndex(timestampColIndex);
	}

	/**
	 * A null record list is reported as 0 statements.
	 */
	protected static void computeTotalStatements(CyriZo cyriZo) {
		long totalStatements = cyriZo.getTableViewRecords() != null ? 
			cyriZo.getTableViewRecords().size() : 0;
		cyriZo.getTableViewLogAnalytics().setTotalStatements(totalStatements);
	}

	/**
	 * Takes the first record with a timestamp from the front and the last from the back. It stores
	 * their absolute difference in milliseconds and a formatted text, then both timestamps
	 * formatted with the metadata's pattern. Any exception is logged, and values already set stay
	 * in place.
	 */
	protected static void computeDuration(CyriZo cyriZo) {
		try {
			List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
			if (tableViewRecords == null) {
				return;
			}
			int totalRecords = tableViewRecords.size();

      /*
      Search from both ends for the first and last records carrying a timestamp.
       */
			int maxLines = Math.max(totalRecords, MAX_LINES_TO_FIND_DATE);

			LocalDateTime startTime = null;
			LocalDateTime endTime = null;

			for (int counter=0; counter<=maxLines; counter++) {
				LocalDateTime ts = tableViewRecords.get(counter).getTimeStamp();
				if (ts != null) {
					startTime = ts;
					break;
				}
			}
			// Starting at 1 makes the first index tried totalRecords - 1, the last record.
			for(int counter=1; counter<maxLines; counter++) {
				LocalDateTime ts = tableViewRecords.get(totalRecords - counter).getTimeStamp();
				if (ts != null) {
					endTime = ts;
					break;
				}
			}

			// between(endTime, startTime) is negative when end is later, and abs removes the sign.
			// For example, 10:00:00 to 10:05:30 gives -330000, stored as 330000.
			Duration duration = Duration.between(endTime, startTime);
			long ms = Math.abs(duration.toMillis());
			String durationString = DataFormatter.prettyTime(ms, Boolean.FALSE.booleanValue());

			cyriZo.getTableViewLogAnalytics().setDurationInMillis(ms);
			cyriZo.getTableViewLogAnalytics().setDuration(durationString);

			String tsFormat = cyriZo.getMetaData().getTimeStampFormat();
			// ofPattern runs after the duration is stored, so if it throws, the duration stays set
			// but the start and end strings are not.
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(tsFormat);

			String startTimeString = startTime.format(formatter);
			cyriZo.getTableViewLogAnalytics().setStartTimestamp(startTimeString);

			String endTimeString = endTime.format(formatter);
			cyriZo.getTableViewLogAnalytics().setEndTimestamp(endTimeString);

		} catch (Exception e) {
			s_logger.error("Failed to setDurationTimeStamp: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Does nothing without metadata or for a null or empty line. Otherwise it calls storeTimestamp
	 * first, because logLevelHighlight reads the timestamp it sets.
	 */
	protected static void highlightLogLine(MultiElementLogLine logLine, CyriZo cyriZo) {

		LogMetaData metaData = cyriZo.getMetaData();
		if (metaData == null) {
			return;
		}
		if (logLine == null || logLine.isEmpty()) {
			return;
		}
		storeTimestamp(logLine, cyriZo);
		logLevelHighlight(logLine, cyriZo);
		messageHighlight(logLine, cyriZo);
	}

	/**
	 * Parses the trimmed timestamp column with the metadata formatter and counts the line in the
	 * statement graph under its minute. For example, 10:04:37.250 is keyed as 10:04:00. A parse
	 * failure leaves the line without a timestamp and the graph unchanged.
	 */
	private static void storeTimestamp(MultiElementLogLine logLine, CyriZo cyriZo) {
		try {
			DateTimeFormatter formatter = cyriZo.getMetaData().getTimeStampFormatter();
			if (formatter == null) {
				return;
			}
			int tsIndex = cyriZo.getMetaData().getTimeStampColumnIndex();
			if (tsIndex == -1) {
				return;
			}
			LogLineElement element = logLine.getElements().get(tsIndex);
			LocalDateTime tsObject = LocalDateTime.parse(element.getContent().trim(), formatter);
			logLine.setTimeStamp(tsObject);
			LocalDateTime tsObjectHHmm = tsObject.withSecond(0).withNano(0);
			Map<LocalDateTime, Integer> statementGraph = cyriZo.getTableViewLogAnalytics().getStatementGraph();
			statementGraph.put(tsObjectHHmm, statementGraph.getOrDefault(tsObjectHHmm,0)+1);
		} catch (Exception e) {
			s_logger.error("Failed in logLevelHighlight: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Marks the whole line as ERROR when LogLevel.isHighlight accepts the level column, and counts
	 * and graphs it by minute. If the line has no timestamp, withSecond throws after the highlight
	 * and count are applied, so the error is counted but not graphed.
	 */
	public static void logLevelHighlight(MultiElementLogLine logLine, CyriZo cyriZo) {
		try {
			int logLevelIndex = cyriZo.getMetaData().getLogLevelColumnIndex();
			if (logLevelIndex != -1) {
				LogAnalytics logStats = cyriZo.getTableViewLogAnalytics();
				Map<LocalDateTime, Integer> errorGraph = logStats.getErrorGraph();
				LogLineElement element = logLine.getElements().get(logLevelIndex);
				boolean isError = LogLevel.isHighlight(element.getContent());
				if (isError) {
					logLine.setHighlight(Highlight.ERROR);
					logStats.incrementErrorStatements();
					LocalDateTime timeStamp = logLine.getTimeStamp();
					LocalDateTime tsObjectHHmm = timeStamp.withSecond(0).withNano(0);
					errorGraph.put(tsObjectHHmm, errorGraph.getOrDefault(tsObjectHHmm,0)+1);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in logLevelHighlight: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Unlike logLevelHighlight, this marks only the message element, based on the result of
	 * LogErrorFinder.trackErrorCount for that element's content and the table-view top-errors
	 * collection.
	 */
	public static void messageHighlight(MultiElementLogLine logLine, CyriZo cyriZo) {
		try {
			int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
			if (msgIndex != -1) {
				LogLineElement element = logLine.getElements().get(msgIndex);
				boolean isError = LogErrorFinder.trackErrorCount(
					element.getContent(),
					cyriZo.getTableViewLogAnalytics().getTopErrors());
				if (isError) {
					element.setHighlight(Highlight.ERROR);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in logLevelHighlight: " + ExceptionUtil.getBriefDetails(e));
		}
	}

  /*
  Highlights the message element from the raw log line when it isn't highlighted yet.
   */
  public static void messageHighlight(LogLineElement messageElement, String rawLogLine, CyriZo cyriZo) {
    try {
      // An element that is already highlighted is not checked again. This variant passes the whole
      // raw line rather than the element's content.
      if (messageElement.getHighlight() != null) {
        return;
      }
      boolean isError = LogErrorFinder.trackErrorCount(
        rawLogLine,
        cyriZo.getTableViewLogAnalytics().getTopErrors());
      if (isError) {
        messageElement.setHighlight(Highlight.ERROR);
      }
    } catch (Exception e) {
      s_logger.error("Failed in logLevelHighlight: " + ExceptionUtil.getBriefDetails(e));
    }
  }
}
