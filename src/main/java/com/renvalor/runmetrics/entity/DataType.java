package com.renvalor.runmetrics.entity;

/**
 * Kinds of files kept for a run; the text is what their file names contain.
 */
public enum DataType {

	GC("gc"), THREAD_DUMP("td"), HEAP_DUMP("hd");

	private String text;

	DataType(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
