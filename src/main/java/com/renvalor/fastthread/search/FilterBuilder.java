/*
 * Turns the two raw strings given at construction into a SearchFilter when buildFilter runs.
 * States go through ThreadState.fromString and dumps through Integer.valueOf; entries that fail
 * are dropped, and the sets remove duplicates.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

/** Reads the search form's selections: comma separated states ("RUNNABLE,BLOCKED") and dump numbers ("1,3"). */
public class FilterBuilder {
	private String threadStateValues;
	private String threadDumpValues;

	public FilterBuilder(String threadStateValues, String threadDumpValues) {
		this.threadStateValues = threadStateValues;
		this.threadDumpValues = threadDumpValues;
	}

	public SearchFilter buildFilter() {
		Set<ThreadState> states = new HashSet<>();
		for (String value : split(threadStateValues)) {
			ThreadState state = ThreadState.fromString(value);
			// Unknown names are dropped, so "RUNNABLE,FOO" selects only RUNNABLE.
			if (state != null) {
				states.add(state);
			}
		}
		Set<Integer> dumpIds = new HashSet<>();
		for (String value : split(threadDumpValues)) {
			try {
				dumpIds.add(Integer.valueOf(value));
			} catch (NumberFormatException e) {
				// not a dump number: no limit from it
			}
		}
		return new SearchFilter(states, dumpIds);
	}

	private static String[] split(String values) {
		// Trims, then splits on commas with any spaces around them, so " 1 , 3 " gives "1" and
		// "3". Input that StringUtil.isValid rejects gives no entries.
		return StringUtil.isValid(values) ? values.trim().split("\\s*,\\s*") : new String[0];
	}
}
