package com.renvalor.util;

public class StringUtil {

	/**
	 * true when the text is neither null nor blank.
	 */
	public static boolean isValid(String text) {

		return text != null && text.trim().length() > 0;
	}

	public static boolean isValid(Object value) {

		return value != null && isValid(value.toString());
	}

	/**
	 * null equals null; otherwise the two texts are compared as they are.
	 */
	public static boolean isEquals(String text1, String text2) {

		if (text1 == null || text2 == null) {
			return text1 == text2;
		}
		return text1.equals(text2);
	}

	public static boolean isEmptyLine(String line) {

		return !isValid(line);
	}

	/**
	 * part as a percentage of whole; 0 when whole is missing or 0.
	 */
	public static float percentage(Long part, Long whole) {

		if (part == null || whole == null || whole == 0) {
			return 0;
		}
		return (part * 100f) / whole;
	}
}
