/*
 * Holds a year with a 1-based month and builds it from a Calendar. It can list every month of an
 * inclusive range. equals and hashCode both use year and month, so equal pairs work as map or set
 * keys.
 */
package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * A year and a month (1-12), the unit in which incident directories are grouped.
 */
public class YearMonth {

	private int year;
	private int month;

	public YearMonth(int year, int month) {
		this.year = year;
		this.month = month;
	}

	public static YearMonth buildCurrentYearMonth() {
		return buildYearMonth(Calendar.getInstance());
	}

	public static YearMonth buildYearMonth(Calendar calendar) {
		// Calendar.MONTH counts from 0, so the +1 makes January 1.
		return new YearMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
	}

	/**
	 * Every month from the start date's month to the end date's month, both included.
	 */
	public static List<YearMonth> getYearMonths(Calendar startDate, Calendar endDate) {
		List<YearMonth> yearMonths = new ArrayList<>();
		int year = startDate.get(Calendar.YEAR);
		int month = startDate.get(Calendar.MONTH) + 1;
		YearMonth end = buildYearMonth(endDate);
		// A start month of 11 in year Y and an end month of 2 in Y+1 give 11, 12, 1, 2. A start
		// after the end gives an empty list.
		while (year < end.year || (year == end.year && month <= end.month)) {
			yearMonths.add(new YearMonth(year, month));
			// After month 12 the count wraps to 1 of the next year.
			if (++month > 12) {
				month = 1;
				year++;
			}
		}
		return yearMonths;
	}

	public Integer getMonth() {
		return month;
	}

	public Integer getYear() {
		return year;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof YearMonth)) {
			return false;
		}
		YearMonth ym = (YearMonth) other;
		return year == ym.year && month == ym.month;
	}

	@Override
	public int hashCode() {
		return Objects.hash(year, month);
	}
}
