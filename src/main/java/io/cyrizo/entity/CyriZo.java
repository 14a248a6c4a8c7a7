/*
 * Holds one log's analysis as two parallel record lists, table view and text view, each with its
 * own LogAnalytics. Parsers fill the header, metadata and records. CyriZoSearchEngine builds a
 * filtered result through emptyCopy and the live record lists.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/** The analysis of one application log: table-view and text-view records with their statistics. */
public class CyriZo {
	/**
	 * Null until a parser sets it; one type per table column.
	 */
	private LogElementType[] tableHeaderElements;
	private LogMetaData metaData = new LogMetaData();
	private List<MultiElementLogLine> tableViewRecords = new ArrayList<>();
	private List<SingleElementLogLine> textViewRecords = new ArrayList<>();
	private LogAnalytics tableViewLogAnalytics = new LogAnalytics();
	private LogAnalytics textViewLogAnalytics = new LogAnalytics();

	/** A CyriZo sharing this one's header, metadata and statistics, with no records. */
	public CyriZo emptyCopy() {
		// Only the record lists are new. The header array, metadata and both analytics objects are
		// the same instances, so changing them through the copy changes this object too.
		CyriZo copy = new CyriZo();
		copy.tableHeaderElements = tableHeaderElements;
		copy.metaData = metaData;
		copy.tableViewLogAnalytics = tableViewLogAnalytics;
		copy.textViewLogAnalytics = textViewLogAnalytics;
		return copy;
	}

	public void addTableViewRecord(MultiElementLogLine logLine) {
		tableViewRecords.add(logLine);
	}

	public void addTextViewRecord(SingleElementLogLine logLine) {
		textViewRecords.add(logLine);
	}

	public LogElementType[] getTableHeaderElements() {
		return tableHeaderElements;
	}

	public void setTableHeaderElements(LogElementType[] tableHeaderElements) {
		this.tableHeaderElements = tableHeaderElements;
	}

	public LogMetaData getMetaData() {
		return metaData;
	}

	/**
	 * Returns the live list, not a copy; CyriZoSearchEngine calls addAll on it directly.
	 */
	public List<MultiElementLogLine> getTableViewRecords() {
		return tableViewRecords;
	}

	public List<SingleElementLogLine> getTextViewRecords() {
		return textViewRecords;
	}

	public LogAnalytics getTableViewLogAnalytics() {
		return tableViewLogAnalytics;
	}

	public LogAnalytics getTextViewLogAnalytics() {
		return textViewLogAnalytics;
	}
}
