package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.netstat.NetstatData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the internet connections of "netstat -an" (Linux, Mac, Windows) and of "ss -tan" /
 * "ss -tuan". Unix domain sockets are skipped.
 */
public class NetstatParser {

	private static final Logger s_logger = LogManager.getLogger(NetstatParser.class);

	public static NetstatData parse(List<String> lines) {
		NetstatData data = new NetstatData();
		boolean ss = false;
		for (String line : lines) {
			try {
				String[] tokens = line.trim().split("\\s+");
				if (tokens.length < 4) {
					continue;
				}
				if (tokens[0].equals("State") || tokens[0].equals("Netid")) {
					ss = true;
					continue;
				}
				String protocol = tokens[0].toLowerCase();
				if (ss) {
					// ss -tan: State Recv-Q Send-Q Local Peer; ss -tuan: Netid State Recv-Q Send-Q Local Peer
					boolean netid = protocol.equals("tcp") || protocol.equals("udp");
					int state = netid ? 1 : 0;
					data.addConnection(netid ? protocol : "tcp", tokens[state + 3], tokens[state + 4], ssState(tokens[state]));
				} else if (protocol.startsWith("tcp") || protocol.startsWith("udp")) {
					// Linux/Mac: Proto Recv-Q Send-Q Local Foreign (State); Windows: Proto Local Foreign (State)
					int local = tokens[1].matches("\\d+") ? 3 : 1;
					String state = tokens.length > local + 2 ? tokens[local + 2] : null;
					data.addConnection(protocol, tokens[local], tokens[local + 1], state);
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse netstat line: " + line + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return data;
	}

	/**
	 * ss names states differently from netstat (ESTAB, TIME-WAIT, UNCONN); netstat's names are
	 * used.
	 */
	private static String ssState(String state) {
		switch (state) {
			case "ESTAB":
				return "ESTABLISHED";
			case "UNCONN":
				return null;
			case "LISTEN":
				return state;
			default:
				return state.replace('-', '_');
		}
	}
}
