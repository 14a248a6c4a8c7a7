package io.cyrizo.parser;

import io.cyrizo.entity.StaticDelimiter;

import java.util.List;

/**
 * Picks the table-view parser from the log itself: a separator character found on every record
 * line (StaticDelimiterDetector) gives a StaticDelimiterParser; otherwise the column pattern
 * learned from the words of the lines gives a DynamicDelimiterParser, which leaves the table empty
 * when no pattern was learned.
 */
public class LogParserFactory {

	public static ILogParser find(List<String> rawLog) {
		StaticDelimiter staticDelimiter = StaticDelimiterDetector.detect(rawLog);
		if (staticDelimiter != null) {
			return new StaticDelimiterParser(staticDelimiter);
		}
		return new DynamicDelimiterParser(DynamicDelimiterDetector.detect(rawLog));
	}
}
