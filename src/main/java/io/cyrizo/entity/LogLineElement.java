package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/** One column of a table-view record; continuation lines go into its additional statements. */
public class LogLineElement {
	/**
	 * One shared instance: adding a statement or highlight to it changes it wherever it is used.
	 */
	public static final LogLineElement EMPTY_ELEMENT = new LogLineElement();

	private String content;
	private Highlight highlight;
	private List<String> additionalStatements;

	/**
	 * Content defaults to an empty string, never null.
	 */
	public LogLineElement() {
		this("");
	}

	public LogLineElement(String content) {
		this.content = content;
	}

	/**
	 * The list is created on first use, so getAdditionalStatements returns null for an element
	 * with no continuation lines, and callers must check for null.
	 */
	public void addStatement(String statement) {
		if (additionalStatements == null) {
			additionalStatements = new ArrayList<>();
		}
		additionalStatements.add(statement);
	}

	public String getContent() {
		return content;
	}

	public List<String> getAdditionalStatements() {
		return additionalStatements;
	}

	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}
}
