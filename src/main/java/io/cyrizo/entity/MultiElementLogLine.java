/*
 * Holds one table-view record as its column elements in order, plus a parsed timestamp and a
 * highlight. Both the timestamp and the highlight start as null.
 */
package io.cyrizo.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** A table-view record: one element per column. */
public class MultiElementLogLine {
	private final List<LogLineElement> elements = new ArrayList<>();
	private Highlight highlight;
	private LocalDateTime timeStamp;

	public void addElement(LogLineElement element) {
		elements.add(element);
	}

	public List<LogLineElement> getElements() {
		return elements;
	}

	/**
	 * Null on an empty record; parsers hang continuation lines on this last column.
	 */
	public LogLineElement getLastElement() {
		return elements.isEmpty() ? null : elements.get(elements.size() - 1);
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}

	/**
	 * Null until set; CyriZoSearchEngine drops records with a null timestamp whenever a time range
	 * is given.
	 */
	public LocalDateTime getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(LocalDateTime timeStamp) {
		this.timeStamp = timeStamp;
	}
}
