package com.renvalor.ycrash.entity.m3;

import java.util.Set;
import java.util.TreeSet;

/**
 * The actions taken for an m3 agent (stored as JSON).
 */
public class M3ActionsHistory {

	private Set<M3Action> actions = new TreeSet<>();

	public Set<M3Action> getActions() {
		return actions;
	}

	public void addActions(Set<M3Action> newActions) {
		actions.addAll(newActions);
	}
}
