package com.renvalor.fastthread.entity;

/** One frame of a call tree with the number of threads that pass through it. Equal by frame. */
public class CallTreeLine {
	private String stackLine;
	private int count;

	public CallTreeLine(String stackLine) {
		this.stackLine = stackLine;
	}

	public String getStackLine() {
		return stackLine;
	}

	public int getCount() {
		return count;
	}

	public void increment() {
		count++;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CallTreeLine && String.valueOf(stackLine).equals(((CallTreeLine) obj).stackLine);
	}

	@Override
	public int hashCode() {
		return String.valueOf(stackLine).hashCode();
	}

	@Override
	public String toString() {
		return stackLine;
	}
}
