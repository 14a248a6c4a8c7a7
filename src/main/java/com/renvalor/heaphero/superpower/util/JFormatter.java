package com.renvalor.heaphero.superpower.util;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.nodes.Entities;

/**
 * Formats sizes as shares of the heap and object values for the report pages.
 */
public class JFormatter {
	public static final String CLS_NAME_START = "<font class=\"ClsName\">";
	public static final String CLS_NAME_END = "</font>";
	public static final String STR_LIT_START = "<font class=\"StrLit\">";
	public static final String STR_LIT_END = "</font>";

	private final long totalSize;

	public JFormatter(long totalSize) {
		this.totalSize = totalSize;
	}

	public double percentDouble(long size) {
		return totalSize > 0 ? size * 100.0 / totalSize : 0;
	}

	/**
	 * "12.3%"; shares below 0.1% give "< 0.1%".
	 */
	public String percentText(long size) {
		return percentText("< ", size);
	}

	/**
	 * Like percentText(long), with lessThan in front of "0.1%" for shares below it.
	 */
	public String percentText(String lessThan, long size) {
		double percent = percentDouble(size);
		if (size > 0 && percent < 0.1) {
			return lessThan + "0.1%";
		}
		return String.format("%.1f%%", percent);
	}

	/**
	 * A string literal (already quoted) for an HTML page, in a "StrLit" font; its quotes stay as they
	 * are, so readers find the value between the font's start tag with the opening quote and the
	 * closing quote with the end tag.
	 */
	public String strLit(String quoted) {
		return STR_LIT_START + Entities.escape(quoted) + STR_LIT_END;
	}

	/**
	 * An object value from valueAsString() for an HTML page, its class name in a "ClsName" font.
	 */
	public String objectAsString(String value) {
		int end = 0;
		while (end < value.length() && "{(@\" ".indexOf(value.charAt(end)) == -1) {
			end++;
		}
		return CLS_NAME_START + StringEscapeUtils.escapeHtml4(value.substring(0, end)) + CLS_NAME_END
				+ StringEscapeUtils.escapeHtml4(value.substring(end));
	}
}
