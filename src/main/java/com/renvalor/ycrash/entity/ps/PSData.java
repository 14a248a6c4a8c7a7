package com.renvalor.ycrash.entity.ps;

/**
 * One process of a ps listing: its cumulative CPU time and its full command line.
 */
public class PSData {

	private String time;
	private String command;

	public PSData(String time, String command) {
		this.time = time;
		this.command = command;
	}

	public String getTime() {
		return time;
	}

	public String getCommand() {
		return command;
	}
}
