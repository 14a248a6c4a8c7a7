/*
 * Builds a netstat compare report with three maps: one per remote host, one per protocol and one
 * per TCP state. Each map is keyed by name and holds the baseline and benchmark counts. Host
 * counts are first summed over all states of that host, then put fills each map from the union of
 * both sides' keys. A side whose result is null contributes only null counts.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Connection counts of the two incidents per remote host (all states together), per protocol
 * and per TCP state; a count is null where its incident has none.
 */
public class NetstatComparator {

	public static CompareReportNetstat compare(NetstatAnalysisResult baseLine, NetstatAnalysisResult benchmark) {
		CompareReportNetstat report = new CompareReportNetstat();
		put(report.getHosts(), hosts(baseLine), hosts(benchmark));
		put(report.getProtocols(), baseLine != null ? baseLine.getProtocols() : null, benchmark != null ? benchmark.getProtocols() : null);
		put(report.getTcpStates(), baseLine != null ? baseLine.getStates() : null, benchmark != null ? benchmark.getStates() : null);
		return report;
	}

	/**
	 * Returns null for a null result, so put treats that side as having no hosts at all.
	 */
	private static Map<String, Integer> hosts(NetstatAnalysisResult result) {
		if (result == null) {
			return null;
		}
		Map<String, Integer> hosts = new HashMap<>();
		for (Map.Entry<HostState, Integer> hostState : result.getHostStates().entrySet()) {
			// merge adds up the counts of one host across its states. For example, (h,
			// ESTABLISHED)=3 and (h, TIME_WAIT)=2 give h=5.
			hosts.merge(hostState.getKey().getHost(), hostState.getValue(), Integer::sum);
		}
		return hosts;
	}

	private static void put(Map<String, CompareData> report, Map<String, Integer> baseLine, Map<String, Integer> benchmark) {
		// The TreeSet sorts and deduplicates the keys. A key found on only one side gets null for
		// the other side's count.
		Set<String> keys = new TreeSet<>();
		if (baseLine != null) {
			keys.addAll(baseLine.keySet());
		}
		if (benchmark != null) {
			keys.addAll(benchmark.keySet());
		}
		for (String key : keys) {
			// The report entry is put, so an existing entry with the same key in the report's map
			// is replaced.
			report.put(key, new CompareData(baseLine != null ? baseLine.get(key) : null, benchmark != null ? benchmark.get(key) : null));
		}
	}
}
