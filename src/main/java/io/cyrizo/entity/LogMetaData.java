/*
 * Records where each typed column sits in a table-view row and how its timestamps are written.
 * Parsers fill it after the header is fixed. It is shared by reference between a CyriZo and its
 * emptyCopy results.
 */
package io.cyrizo.entity;

import com.renvalor.util.StringUtil;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Column positions by type (-1 when absent) and the timestamp format of a table view. */
public class LogMetaData {
	/**
	 * -1 means no column of this type; a real index is zero-based into the record's elements.
	 */
	private int timeStampColumnIndex = -1;
	private int logLevelColumnIndex = -1;
	private int classNameColumnIndex = -1;
	private int messageColumnIndex = -1;
	/**
	 * Starts empty, not null; the setter replaces the list object rather than copying into it.
	 */
	private List<Integer> numericColumnIndexes = new ArrayList<>();
	/**
	 * Kept in step with timeStampFormatter only through setTimeStampFormat; there is no separate
	 * formatter setter.
	 */
	private String timeStampFormat;
	private DateTimeFormatter timeStampFormatter;

	public int getTimeStampColumnIndex() {
		return timeStampColumnIndex;
	}

	public void setTimeStampColumnIndex(int timeStampColumnIndex) {
		this.timeStampColumnIndex = timeStampColumnIndex;
	}

	public int getLogLevelColumnIndex() {
		return logLevelColumnIndex;
	}

	public void setLogLevelColumnIndex(int logLevelColumnIndex) {
		this.logLevelColumnIndex = logLevelColumnIndex;
	}

	public int getClassNameColumnIndex() {
		return classNameColumnIndex;
	}

	public void setClassNameColumnIndex(int classNameColumnIndex) {
		this.classNameColumnIndex = classNameColumnIndex;
	}

	public int getMessageColumnIndex() {
		return messageColumnIndex;
	}

	public void setMessageColumnIndex(int messageColumnIndex) {
		this.messageColumnIndex = messageColumnIndex;
	}

	public List<Integer> getNumericColumnIndexes() {
		return numericColumnIndexes;
	}

	public void setNumericColumnIndexes(List<Integer> numericColumnIndexes) {
		this.numericColumnIndexes = numericColumnIndexes;
	}

	public String getTimeStampFormat() {
		return timeStampFormat;
	}

	/** Also builds the formatter; null when there is no format. */
	public void setTimeStampFormat(String timeStampFormat) {
		// A format that StringUtil.isValid rejects clears the formatter to null while the string
		// is still stored. A malformed pattern makes DateTimeFormatter.ofPattern throw
		// IllegalArgumentException before the formatter is replaced. Locale.ENGLISH makes
		// month-name fields parse as English, matching TimestampDetective.
		this.timeStampFormat = timeStampFormat;
		this.timeStampFormatter = StringUtil.isValid(timeStampFormat) ? DateTimeFormatter.ofPattern(timeStampFormat, Locale.ENGLISH) : null;
	}

	public DateTimeFormatter getTimeStampFormatter() {
		return timeStampFormatter;
	}
}
