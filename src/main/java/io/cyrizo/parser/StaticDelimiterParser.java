/*
 * Turns a log whose record lines share one separator character into table-view records. parse
 * first votes on a type for each column over sampled lines, and stores that header with the first
 * timestamp format seen. It then walks every line: a line passing SchemaMatcher starts a record,
 * and any other line is attached to the last column of the latest record. Statistics are computed
 * even when parsing fails.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.MasterDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.StaticDelimiter;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Splits each line at a separator character into count + 1 columns (the last one takes any
 * further separators). A column's type is the one most of the sampled record lines show there. A
 * line that matches the header schema becomes a new record; otherwise it is appended to the
 * previous record, as in DynamicDelimiterParser.
 */
public class StaticDelimiterParser implements ILogParser {
	private static final Logger s_logger = LogManager.getLogger(StaticDelimiterParser.class);

	private final StaticDelimiter staticDelimiter;

	public StaticDelimiterParser(StaticDelimiter staticDelimiter) {
		this.staticDelimiter = staticDelimiter;
	}

	@Override
	public void parse(List<String> rawLog, CyriZo cyriZo) {
		try {
			// Quoted because split takes a regex; an unquoted "|" would match the empty string and
			// split between every character.
			String separator = Pattern.quote(String.valueOf(staticDelimiter.getStaticDelimiterType().token()));
			// Example: a count of two commas gives three columns, and the split limit keeps
			// "a,b,c,d" as "a", "b" and "c,d".
			int columns = staticDelimiter.getCount() + 1;
			cyriZo.setTableHeaderElements(detectHeaderElements(rawLog, separator, columns, cyriZo));
			// Runs after the header and the timestamp format are stored on cyriZo.
			TableViewParserHelper.buildMetaData(cyriZo);

			// The last column of the newest record, where continuation lines are collected.
			LogLineElement lastElement = null;
			for (String rawLogLine : rawLog) {
				MultiElementLogLine logLine = new MultiElementLogLine();
				for (String column : rawLogLine.split(separator, columns)) {
					logLine.addElement(new LogLineElement(column));
				}
				if (SchemaMatcher.lineantSchemaMatch(logLine, cyriZo.getTableHeaderElements(), cyriZo.getMetaData())) {
					cyriZo.addTableViewRecord(logLine);
					lastElement = logLine.getLastElement();
					TableViewParserHelper.highlightLogLine(logLine, cyriZo);
					continue;
				}
				// Lines before the first matching record get a placeholder record from
				// DynamicDelimiterParser instead of being lost.
				if (lastElement == null) {
					logLine = DynamicDelimiterParser.createLogLineConfirmingSchema(cyriZo);
					cyriZo.addTableViewRecord(logLine);
					lastElement = logLine.getLastElement();
				}
				lastElement.addStatement(rawLogLine);
				TableViewParserHelper.messageHighlight(lastElement, rawLogLine, cyriZo);
			}
		} catch (Exception e) {
			// Logged and not rethrown; records added so far stay in cyriZo.
			s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
		} finally {
			// Runs after a failure too, so a partly parsed log still gets totals and duration.
			TableViewParserHelper.computeTotalStatements(cyriZo);
			TableViewParserHelper.computeDuration(cyriZo);
		}
	}

	private static LogElementType[] detectHeaderElements(List<String> rawLog, String separator, int columns, CyriZo cyriZo) {
		int[][] votes = new int[columns][LogElementType.values().length];
		String timeStampFormat = null;
		int sampled = 0;
		// Only lines that split into the full column count are sampled, at most
		// NUM_LINES_TO_PREDICT_DELIMITER of them. Shorter lines are skipped without counting
		// toward that limit.
		for (int row = 0; row < rawLog.size() && sampled < StaticDelimiterDetector.NUM_LINES_TO_PREDICT_DELIMITER; row++) {
			String[] values = rawLog.get(row).split(separator, columns);
			if (values.length != columns) {
				continue;
			}
			sampled++;
			for (int col = 0; col < columns; col++) {
				// find never reads its delimiter argument, so null is accepted.
				LogElementType type = MasterDetective.find(values[col], null);
				votes[col][type.ordinal()]++;
				// The first timestamp met, row by row and then column by column, fixes the format
				// for the whole log.
				if (type == LogElementType.TIMESTAMP && timeStampFormat == null) {
					timeStampFormat = TimestampDetective.doDetect(values[col]);
				}
			}
		}
		LogElementType[] headerElements = new LogElementType[columns];
		for (int col = 0; col < columns; col++) {
			int winner = 0;
			// The strict comparison keeps the earlier type on a tie, so ties go by LogElementType
			// declaration order. With no sampled line all votes are zero and every column becomes
			// TIMESTAMP.
			for (int type = 1; type < votes[col].length; type++) {
				if (votes[col][type] > votes[col][winner]) {
					winner = type;
				}
			}
			headerElements[col] = LogElementType.values()[winner];
		}
		cyriZo.getMetaData().setTimeStampFormat(timeStampFormat);
		return headerElements;
	}
}
