package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;

/**
 * The internet connections of a netstat (or ss) listing; each is {protocol, local address,
 * foreign address, state}. UDP sockets have no state.
 */
public class NetstatData {

	private List<String[]> connections = new ArrayList<>();

	public List<String[]> getConnections() {
		return connections;
	}

	public void addConnection(String protocol, String localAddress, String foreignAddress, String state) {
		connections.add(new String[] {protocol, localAddress, foreignAddress, state});
	}
}
