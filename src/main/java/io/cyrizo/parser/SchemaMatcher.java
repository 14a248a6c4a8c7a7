/*
 * Checks whether a parsed multi-element log line fits a table schema. The line's element count
 * must equal the header length, and then at least one typed column must hold content its detector
 * accepts. Column positions come from LogMetaData, where -1 or a null or empty numeric list marks
 * a column as absent. The column checks run in the order log level, class name, numeric,
 * timestamp, and the first success ends the search. Each check catches its own exceptions and
 * returns false, so a failing lookup only passes control on to the next check.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.ClassNameDetective;
import io.cyrizo.detective.NumericDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.MultiElementLogLine;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMatcher {

	private static final Logger s_logger = LogManager.getLogger(SchemaMatcher.class);

	/**
	 * Returns true only when the lengths match and one typed column validates. For example, a line
	 * of 5 elements against a 4-entry header is rejected before any detector runs.
	 */
	public static boolean lineantSchemaMatch(
		MultiElementLogLine logLine,
		LogElementType[] headerElements,
		LogMetaData metaData) {
		try {
			// The indexes in metaData are header positions, so equal lengths keep those lookups
			// within the element list.
			if (logLine.getElements().size() != headerElements.length) {
				return Boolean.FALSE;
			}
			// Later detectors are skipped once one succeeds.
			if (isLogLevelMatch(logLine, headerElements, metaData)) {
				return Boolean.TRUE;
			}
			if (isClassNameMatch(logLine, headerElements, metaData)) {
				return Boolean.TRUE;
			}
			if (isNumericMatch(logLine, headerElements, metaData)) {
				return Boolean.TRUE;
			}
			if (isTimeStampMatch(logLine, headerElements, metaData)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in doesSchemaMatch: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns true when the class-name column's content passes ClassNameDetective.doDetect.
	 */
	private static boolean isClassNameMatch(
		MultiElementLogLine logLine,
		LogElementType[] headerElements,
		LogMetaData metaData) {
		try {
			int classNameIndex = metaData.getClassNameColumnIndex();
			if (classNameIndex == -1) {
				return Boolean.FALSE;
			}
			// An index past the end makes get throw; the catch below turns that into false.
			LogLineElement element = logLine.getElements().get(classNameIndex);
			boolean isClassName = ClassNameDetective.doDetect(element.getContent());
			if (isClassName) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isClassNameMatch(): " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Counts as a match when LogLevel.getLevel returns any non-null level for the column's
	 * content.
	 */
	private static boolean isLogLevelMatch(
		MultiElementLogLine logLine,
		LogElementType[] headerElements,
		LogMetaData metaData) {
		try {
			int logLevelIndex = metaData.getLogLevelColumnIndex();
			if (logLevelIndex == -1) {
				return Boolean.FALSE;
			}
			LogLineElement element = logLine.getElements().get(logLevelIndex);
			LogLevel level = LogLevel.getLevel(element.getContent());
			if (level != null) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isLogLevelMatch(): " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Any single accepted numeric column is enough. For example, with indexes [2, 4], column 2
	 * failing and column 4 passing gives true.
	 */
	private static boolean isNumericMatch(
		MultiElementLogLine logLine,
		LogElementType[] headerElements,
		LogMetaData metaData) {
		try {
			List<Integer> numericColIndexes = metaData.getNumericColumnIndexes();
			if (numericColIndexes == null || numericColIndexes.size() == 0) {
				return Boolean.FALSE;
			}
			for (Integer numericColIndex : numericColIndexes) {
				LogLineElement element = logLine.getElements().get(numericColIndex);
				boolean isNumeric = NumericDetective.doDetect(element.getContent());
				if (isNumeric) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in isNumericMatch(): " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * A non-null result from TimestampDetective.doDetect counts as a match; null means the content
	 * was not recognised.
	 */
	private static boolean isTimeStampMatch(
		MultiElementLogLine logLine,
		LogElementType[] headerElements,
		LogMetaData metaData) {
		try {
			int tsIndex = metaData.getTimeStampColumnIndex();
			if (tsIndex == -1) {
				return Boolean.FALSE;
			}
			LogLineElement element = logLine.getElements().get(tsIndex);
			if (TimestampDetective.doDetect(element.getContent()) != null) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isTimeStampMatch(): " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}
}
