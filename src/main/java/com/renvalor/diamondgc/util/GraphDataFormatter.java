package com.renvalor.diamondgc.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Writes a time as the x value of a graph data point: a dated time as a script Date, a time since JVM start as its
 * seconds.
 */
public class GraphDataFormatter {

	/**
	 * Boolean.FALSE gives seconds (e.g. "12.345"); TRUE or null give "new Date(2026,11,17,2,40,5,100)" (months from 0).
	 */
	public String buildDateString(Calendar when, Boolean isAbsolute) {
		if (Boolean.FALSE.equals(isAbsolute)) {
			return String.format(Locale.ROOT, "%.3f", when.getTimeInMillis() / 1000d);
		}
		return "new Date(" + when.get(Calendar.YEAR) + "," + when.get(Calendar.MONTH) + "," + when.get(Calendar.DAY_OF_MONTH) + ","
				+ when.get(Calendar.HOUR_OF_DAY) + "," + when.get(Calendar.MINUTE) + "," + when.get(Calendar.SECOND) + ","
				+ when.get(Calendar.MILLISECOND) + ")";
	}
}
