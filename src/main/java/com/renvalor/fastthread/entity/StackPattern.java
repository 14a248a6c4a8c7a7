package com.renvalor.fastthread.entity;

import java.util.List;

/** Stack lines that a thread's stack must all hold. */
public class StackPattern {
	private List<String> searchStackLines;

	public StackPattern(List<String> searchStackLines) {
		this.searchStackLines = searchStackLines;
	}

	public List<String> getSearchStackLines() {
		return searchStackLines;
	}
}
