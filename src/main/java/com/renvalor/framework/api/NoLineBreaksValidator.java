package com.renvalor.framework.api;

import java.util.List;

public class NoLineBreaksValidator {

	/**
	 * A payload sent without its line breaks (e.g. curl --data) arrives as one single line.
	 */
	public static boolean isNoLineBreaks(List<String> lines) {
		return lines != null && lines.size() == 1;
	}
}
