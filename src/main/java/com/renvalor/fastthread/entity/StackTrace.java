package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/** The trimmed stack lines of a thread ("at ..." frames and "- locked ..." lock lines). */
public class StackTrace {
	/** Frames compared by isAlmostEquals, counted from the top. */
	public static final int ALMOST_EQUAL_DEPTH = 10;

	private List<String> stackLines = new ArrayList<>();

	public void addLine(String line) {
		stackLines.add(line);
	}

	public List<String> getStackLines() {
		return stackLines;
	}

	/** Same top frames; lock lines are left out since lock addresses differ between dumps. */
	public boolean isAlmostEquals(StackTrace other) {
		if (other == null) {
			return false;
		}
		List<String> mine = frames(), theirs = other.frames();
		if (mine.size() != theirs.size()) {
			return false;
		}
		for (int i = 0; i < mine.size() && i < ALMOST_EQUAL_DEPTH; i++) {
			if (!mine.get(i).equals(theirs.get(i))) {
				return false;
			}
		}
		return true;
	}

	private List<String> frames() {
		List<String> frames = new ArrayList<>();
		for (String line : stackLines) {
			if (line.startsWith("at ")) {
				frames.add(line);
			}
		}
		return frames;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StackTrace && stackLines.equals(((StackTrace) obj).stackLines);
	}

	@Override
	public int hashCode() {
		return stackLines.hashCode();
	}

	@Override
	public String toString() {
		return String.join("\n", stackLines);
	}
}
