package com.renvalor.fastthread.parser;

import com.renvalor.util.StringParserUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The plough helpers plus the pieces of a thread's first line. */
public class ParserUtil extends StringParserUtil {

	/** The quoted name at the start of a thread line, e.g. "main" in "\"main\" #1 prio=5 ...", else null. */
	public static String parseThreadName(String line) {
		if (line == null) {
			return null;
		}
		int start = line.indexOf('"');
		int end = line.lastIndexOf('"');
		if (start == -1 || end <= start) {
			return null;
		}
		return line.substring(start + 1, end);
	}

	/** Whether the text after the thread's name holds the word daemon. */
	public static Boolean parseIsDaemon(String line) {
		if (line == null) {
			return Boolean.FALSE;
		}
		int end = line.lastIndexOf('"');
		String attributes = end == -1 ? line : line.substring(end + 1);
		return (" " + attributes + " ").contains(" daemon ") || attributes.contains(" daemon,");
	}

	/** The value of a "key=value" token, e.g. readValue("a prio=5 os_prio=0", "prio") gives "5"; null when absent. */
	public static String readValue(String line, String key) {
		if (line == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("(^|[\\s,\\[])" + Pattern.quote(key) + "=([^\\s,\\]]+)").matcher(line);
		return matcher.find() ? matcher.group(2) : null;
	}
}
