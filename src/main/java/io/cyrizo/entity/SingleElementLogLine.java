/*
 * Holds one raw line for the text view; the content is fixed, only the highlight can change.
 */
package io.cyrizo.entity;

/** A text-view record: one raw line. */
public class SingleElementLogLine {
	private final String content;
	private Highlight highlight;

	public SingleElementLogLine(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}
}
