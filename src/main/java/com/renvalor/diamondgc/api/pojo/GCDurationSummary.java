/*
 * Duration groups of the API answer; the list starts empty and grows in the order addGroup is
 * called.
 */
package com.renvalor.diamondgc.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class GCDurationSummary {
	private List<Group> groups = new ArrayList<>();

	public void addGroup(Group group) {
		groups.add(group);
	}

	public List<Group> getGroups() {
		return groups;
	}
}
