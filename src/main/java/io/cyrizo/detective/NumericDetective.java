package io.cyrizo.detective;

import java.util.regex.Pattern;

/** A word that is a whole or decimal number, e.g. "42" or "-3.5". */
public class NumericDetective {
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	public static boolean doDetect(String text) {
		return text != null && NUMBER.matcher(text.trim()).matches();
	}
}
