/*
 * Three baseline-versus-benchmark tables keyed by remote host, protocol and TCP state. Each is a
 * TreeMap, so rows come out in the keys' case-sensitive string order; the maps start empty and are
 * filled through their getters.
 */
package com.renvalor.ycrash.entity.netstat.compare;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareTable;

import java.util.Map;
import java.util.TreeMap;

/**
 * Connection counts of baseline and benchmark per remote host, protocol and TCP state.
 */
public class CompareReportNetstat extends CompareTable {

	private Map<String, CompareData> hosts = new TreeMap<>();
	private Map<String, CompareData> protocols = new TreeMap<>();
	private Map<String, CompareData> tcpStates = new TreeMap<>();

	public Map<String, CompareData> getHosts() {
		return hosts;
	}

	public Map<String, CompareData> getProtocols() {
		return protocols;
	}

	public Map<String, CompareData> getTcpStates() {
		return tcpStates;
	}
}
