/*
 * Pairs a state name with a list of counts, one entry per dump.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

/** One state's thread count in each dump; sorted by state name. */
public class ThreadsCountByState implements Comparable<ThreadsCountByState> {
	private String state;
	private List<Integer> counts;

	public ThreadsCountByState(String state, List<Integer> counts) {
		this.state = state;
		this.counts = counts;
	}

	public String getState() {
		return state;
	}

	public List<Integer> getCounts() {
		return counts;
	}

	@Override
	public int compareTo(ThreadsCountByState o) {
		// String.valueOf turns a null state into the text "null", so it sorts as that word instead
		// of throwing.
		return String.valueOf(state).compareTo(String.valueOf(o.state));
	}
}
