package com.renvalor.fastthread.entity;

import java.util.Set;

/** The thread states and dumps a search is limited to; an empty set means all. */
public class SearchFilter {
	private Set<ThreadState> states;
	private Set<Integer> dumpIds;

	public SearchFilter(Set<ThreadState> states, Set<Integer> dumpIds) {
		this.states = states;
		this.dumpIds = dumpIds;
	}

	public boolean isSelected(ThreadState state) {
		return states.isEmpty() || states.contains(state);
	}

	public boolean isSelected(int dumpId) {
		return dumpIds.isEmpty() || dumpIds.contains(dumpId);
	}
}
