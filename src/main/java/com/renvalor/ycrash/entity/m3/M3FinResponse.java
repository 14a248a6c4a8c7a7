package com.renvalor.ycrash.entity.m3;

import java.util.Set;

/**
 * The m3 fin endpoint's JSON answer: actions for the agent, the incident tags and the time stamps
 * of the incidents raised.
 */
public class M3FinResponse {

	private Set<String> actions;
	private Set<String> tags;
	private Set<String> timestamps;

	public void setActions(Set<String> actions) {
		this.actions = actions;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	public void setTimestamps(Set<String> timestamps) {
		this.timestamps = timestamps;
	}
}
