package com.renvalor.ycrash.entity.m3;

/**
 * An action the m3 fin response asks the agent to take; the command is followed by the process
 * id.
 */
public enum M3ActionType {
	CAPTURE("capture ");

	private String command;

	M3ActionType(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
