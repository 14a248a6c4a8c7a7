package io.cyrizo.entity;

/** How a column of a space-separated log line ends; SPACE_n spans n words. */
public enum DynamicDelimiter {
	SPACE_1(1), SPACE_2(2), SPACE_3(3), CONSECUTIVE_SPACES(0), SQUARE_BRACKET_END(0), EOL(0);

	private final int spaceCount;

	DynamicDelimiter(int spaceCount) {
		this.spaceCount = spaceCount;
	}

	public int getSpaceCount() {
		return spaceCount;
	}

	/** The SPACE_n delimiter for a column of n words; SPACE_3 for more than three. */
	public static DynamicDelimiter findSpace(int wordCount) {
		return wordCount <= 1 ? SPACE_1 : wordCount == 2 ? SPACE_2 : SPACE_3;
	}
}
