package com.renvalor.ycrash.entity.top;

import java.util.Objects;

/**
 * How many tasks of a snapshot were in one state (the "Tasks:" line of top).
 */
public class TaskTypeCount implements Comparable<TaskTypeCount> {

	private TaskType taskType;
	private int count;

	public TaskTypeCount(TaskType taskType, int count) {
		this.taskType = taskType;
		this.count = count;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Larger counts first.
	 */
	@Override
	public int compareTo(TaskTypeCount other) {
		return Integer.compare(other.count, count);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaskTypeCount)) {
			return false;
		}
		TaskTypeCount other = (TaskTypeCount) obj;
		return taskType == other.taskType && count == other.count;
	}

	@Override
	public int hashCode() {
		return Objects.hash(taskType, count);
	}
}
