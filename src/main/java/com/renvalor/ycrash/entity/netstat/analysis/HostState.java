package com.renvalor.ycrash.entity.netstat.analysis;

import java.util.Objects;

/**
 * A remote host and a TCP state, the key of the per-host connection counts.
 */
public class HostState {

	private String host;
	private String state;

	public HostState(String host, String state) {
		this.host = host;
		this.state = state;
	}

	public String getHost() {
		return host;
	}

	public String getState() {
		return state;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostState)) {
			return false;
		}
		HostState other = (HostState) obj;
		return Objects.equals(host, other.host) && Objects.equals(state, other.state);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, state);
	}
}
