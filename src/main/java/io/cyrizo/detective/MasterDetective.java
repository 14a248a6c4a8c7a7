package io.cyrizo.detective;

import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;

/**
 * Classifies one word of a log line (its surrounding spaces ignored): timestamp, log level,
 * number, class name, NO_DATA when blank, else UNKNOWN. The checks are the ones SchemaMatcher
 * applies to the parsed columns.
 */
public class MasterDetective {

	public static LogElementType find(String word, DynamicDelimiter dynamicDelimiter) {
		String text = word == null ? "" : word.trim();
		if (text.isEmpty()) {
			return LogElementType.NO_DATA;
		}
		if (TimestampDetective.doDetect(text) != null) {
			return LogElementType.TIMESTAMP;
		}
		if (LogLevel.getLevel(text) != null) {
			return LogElementType.LOG_LEVEL;
		}
		if (NumericDetective.doDetect(text)) {
			return LogElementType.NUMERIC;
		}
		if (ClassNameDetective.doDetect(text)) {
			return LogElementType.CLASS_NAME;
		}
		return LogElementType.UNKNOWN;
	}
}
