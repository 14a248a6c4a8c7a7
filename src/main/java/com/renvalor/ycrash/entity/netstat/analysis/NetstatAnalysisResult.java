package com.renvalor.ycrash.entity.netstat.analysis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connection counts per protocol, per TCP state and per remote host and state.
 */
public class NetstatAnalysisResult {

	private Map<String, Integer> protocols = new LinkedHashMap<>();
	private Map<String, Integer> states = new LinkedHashMap<>();
	private Map<HostState, Integer> hostStates = new LinkedHashMap<>();

	public Map<String, Integer> getProtocols() {
		return protocols;
	}

	public Map<String, Integer> getStates() {
		return states;
	}

	public Map<HostState, Integer> getHostStates() {
		return hostStates;
	}
}
