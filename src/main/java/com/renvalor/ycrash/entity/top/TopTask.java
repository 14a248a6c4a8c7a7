/*
 * Value object for one top process row with no setters, so each row is fixed once built. The pid
 * is a boxed Long and may be null, while cpu and mem are primitive floats and always hold a
 * number.
 */
package com.renvalor.ycrash.entity.top;

/**
 * One process row of a top snapshot.
 */
public class TopTask {

	private Long pid;
	private String user;
	private TaskType taskType;
	private float cpu;
	private float mem;
	private String command;

	public TopTask(Long pid, String user, TaskType taskType, float cpu, float mem, String command) {
		this.pid = pid;
		this.user = user;
		this.taskType = taskType;
		this.cpu = cpu;
		this.mem = mem;
		this.command = command;
	}

	public Long getPid() {
		return pid;
	}

	public String getUser() {
		return user;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public float getCpu() {
		return cpu;
	}

	public float getMem() {
		return mem;
	}

	public String getCommand() {
		return command;
	}
}
