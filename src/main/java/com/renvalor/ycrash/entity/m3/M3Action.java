package com.renvalor.ycrash.entity.m3;

import java.util.Objects;

/**
 * An action taken for an m3 agent: when, what (command and process id) and why. Ordered by time,
 * then action.
 */
public class M3Action implements Comparable<M3Action> {

	private String timestamp;
	private String action;
	private String reasons;

	public M3Action(String timestamp, String action, String reasons) {
		this.timestamp = timestamp;
		this.action = action;
		this.reasons = reasons;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getAction() {
		return action;
	}

	public String getReasons() {
		return reasons;
	}

	@Override
	public int compareTo(M3Action other) {
		int order = timestamp.compareTo(other.timestamp);
		return order != 0 ? order : action.compareTo(other.action);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof M3Action && compareTo((M3Action) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, action);
	}
}
