package io.cyrizo.detective;

import io.cyrizo.entity.LogLevel;
import io.cyrizo.parser.LogErrorFinder;

/** A line mentions an error or exception, or holds a highlighted level word (fatal, error, severe, warn). */
public class ErrorDetective {

	public static boolean containsError(String text) {
		if (text == null) {
			return false;
		}
		String lowerCaseText = text.toLowerCase();
		for (String errorPattern : LogErrorFinder.ERROR_PATTERNS) {
			if (lowerCaseText.contains(errorPattern)) {
				return true;
			}
		}
		for (String word : text.split("[^A-Za-z]+")) {
			if (LogLevel.isHighlight(word)) {
				return true;
			}
		}
		return false;
	}
}
