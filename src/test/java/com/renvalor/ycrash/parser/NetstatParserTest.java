/*
 * Feeds netstat and ss output through the parser and the analyzer, and checks the counts per
 * protocol, per state and per remote host with state.
 */
package com.renvalor.ycrash.parser;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.ycrash.analyzer.NetstatAnalyzer;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class NetstatParserTest {

	@Test
	void countsConnectionsPerProtocolStateAndHost() {
		NetstatAnalysisResult result = NetstatAnalyzer.analyze(NetstatParser.parse(lines("netstat.txt")));
		// tcp and tcp6 are counted as separate protocols.
		assertEquals(6, result.getProtocols().get("tcp"));
		assertEquals(1, result.getProtocols().get("tcp6"));
		assertEquals(4, result.getStates().get("LISTEN"));
		assertEquals(2, result.getStates().get("ESTABLISHED"));
		// HostState pairs a remote host with a state and serves as a map key. A freshly built
		// instance finds the entry, so equality covers both fields.
		assertEquals(2, result.getHostStates().get(new HostState("127.0.0.1", "ESTABLISHED")));
		// listening sockets have no remote host
		assertNull(result.getHostStates().get(new HostState("0.0.0.0", "LISTEN")));
	}

	@Test
	void readsSsOutput() {
		// ss output has a header that starts with State and abbreviates the established state as
		// ESTAB. The result is still keyed by the full ESTABLISHED name.
		NetstatAnalysisResult result = NetstatAnalyzer.analyze(NetstatParser.parse(List.of(
				"State  Recv-Q Send-Q Local Address:Port  Peer Address:Port",
				"ESTAB  0      0      127.0.0.1:3306      127.0.0.1:45992")));
		assertEquals(1, result.getHostStates().get(new HostState("127.0.0.1", "ESTABLISHED")));
	}
}
