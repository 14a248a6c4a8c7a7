package io.cyrizo.detective;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Recognises a timestamp and returns its DateTimeFormatter pattern, or null. Each pattern holds a
 * date, so a time of day alone is no timestamp. A text in square brackets gives the pattern of its
 * inside with the brackets quoted.
 */
public class TimestampDetective {

	private static final String[] PATTERNS = {
		"yyyy-MM-dd HH:mm:ss,SSS", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm:ss,SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss",
		"yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "dd-MMM-yyyy HH:mm:ss.SSS", "dd-MMM-yyyy HH:mm:ss",
		"dd/MMM/yyyy:HH:mm:ss Z", "yyyy-MM-dd", "yyyy/MM/dd", "dd-MMM-yyyy"
	};

	private static final Map<String, DateTimeFormatter> FORMATTERS = new LinkedHashMap<>();

	static {
		for (String pattern : PATTERNS) {
			FORMATTERS.put(pattern, DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
		}
	}

	public static String doDetect(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		if (text.length() > 2 && text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']') {
			String pattern = doDetect(text.substring(1, text.length() - 1));
			return pattern == null ? null : "'['" + pattern + "']'";
		}
		// The shortest pattern is 10 characters long and every one starts with a digit.
		if (text.length() < 10 || !Character.isDigit(text.charAt(0))) {
			return null;
		}
		for (Map.Entry<String, DateTimeFormatter> entry : FORMATTERS.entrySet()) {
			try {
				entry.getValue().parse(text);
				return entry.getKey();
			} catch (Exception e) {
				// not this pattern
			}
		}
		return null;
	}
}
