package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;

import java.util.Map;

/**
 * Counts the connections per protocol, per TCP state and per remote host and state. Listening
 * sockets have no remote host and count only in the first two.
 */
public class NetstatAnalyzer {

	public static NetstatAnalysisResult analyze(NetstatData data) {
		NetstatAnalysisResult result = new NetstatAnalysisResult();
		if (data == null) {
			return result;
		}
		for (String[] connection : data.getConnections()) {
			increment(result.getProtocols(), connection[0]);
			if (connection[3] == null) {
				continue;
			}
			increment(result.getStates(), connection[3]);
			String host = host(connection[2]);
			if (host != null) {
				increment(result.getHostStates(), new HostState(host, connection[3]));
			}
		}
		return result;
	}

	/**
	 * The host part of "10.0.0.5:8080", "[::1]:443", "::ffff:10.0.0.5:80" or "10.0.0.5.8080"
	 * (Mac); null for a wildcard address.
	 */
	public static String host(String address) {
		int end = address.lastIndexOf(':');
		if (end < address.lastIndexOf('.')) {
			end = address.lastIndexOf('.');
		}
		String host = end > 0 ? address.substring(0, end) : address;
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		return host.equals("*") || host.equals("0.0.0.0") || host.equals("::") || host.isEmpty() ? null : host;
	}

	private static <K> void increment(Map<K, Integer> counts, K key) {
		counts.merge(key, 1, Integer::sum);
	}
}
