package com.renvalor.heaphero.superpower.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Debug output switch (-DsuperPowerDebug=true) and string helpers of the analysis.
 */
public class MiscUtils {
	private static final Logger s_logger = LogManager.getLogger(MiscUtils.class);

	public static boolean isDebugOutputEnabled() {
		return Boolean.getBoolean("superPowerDebug");
	}

	public static void debug(String msg) {
		if (isDebugOutputEnabled()) {
			s_logger.info(msg);
		}
	}

	/**
	 * Escapes control characters, quotes and backslashes, cuts the text to maxLen characters (adding
	 * "...") and puts it in double quotes. A null string gives "null".
	 */
	public static String escapeSpecialsAndAddQuotes(String s, int maxLen) {
		if (s == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder(Math.min(s.length(), maxLen) + 8).append('"');
		int len = Math.min(s.length(), maxLen);
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				default:
					if (c < ' ') {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
			}
		}
		if (s.length() > maxLen) {
			b.append("...");
		}
		return b.append('"').toString();
	}
}
