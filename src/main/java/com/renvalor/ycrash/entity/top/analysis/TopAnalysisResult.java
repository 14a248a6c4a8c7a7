/*
 * Collects the results of analysing top output: snapshot values such as time, uptime, user and
 * task counts, and overall CPU, memory and swap figures, each with series of data points, plus a
 * table of per-process rows. The setters store values independently, and nothing keeps a snapshot
 * figure in line with its series. The task table is created on the first addRow or copied in by
 * setTable, and getTopDataType is fixed at LINUX.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.common.entity.OSType;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;

import java.util.ArrayList;
import java.util.List;

public class TopAnalysisResult {

	private String time;
	private String upTime;
	private int totalUsers;
	private int totalTasks;
	/**
	 * A series kept beside totalTasks; neither field is computed from the other.
	 */
	private List<DataPoint<Integer>> taskCount;
	private List<TaskTypeCount> taskTypeCount;
	private List<DataPoint<Integer>> userStats;
	private float overallCPU;
	private List<DataPoint<Float>> overallCPUStats;
	private float overallMemory;
	private List<DataPoint<Float>> overallMemoryStats;
	private List<DataPoint<Double>> totalMemoryStats;
	private List<DataPoint<Double>> usedMemoryStats;
	private float overallSwap;
	private List<DataPoint<Float>> overallSwapStats;
	private List<DataPoint<Double>> totalSwapStats;
	private List<DataPoint<Double>> usedSwapStats;
	/**
	 * Null until addRow or setTable is called.
	 */
	private TaskTable table;

	/**
	 * The per-process rows in order, also looked up by process id.
	 */
	public static class TaskTable extends ArrayList<TaskTableRow> {

		public TaskTable(List<TaskTableRow> rows) {
			// The ArrayList copy constructor copies the row references, so the rows themselves
			// stay shared with the caller's list; a null argument throws.
			super(rows);
		}

		/**
		 * The first row of the process, or null.
		 */
		public TaskTableRow get(Long processId) {
			for (TaskTableRow row : this) {
				// Comparing a long with a Long unboxes the argument, so a null processId throws
				// NullPointerException.
				if (row.getProcessId() == processId) {
					return row;
				}
			}
			return null;
		}
	}

	/**
	 * Rows are appended in call order with no duplicate check.
	 */
	public void addRow(TaskTableRow tr) {
		if (this.table == null) {
			this.table = new TaskTable(new ArrayList<TaskTableRow>());
		}

		this.table.add(tr);
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public int getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(int totalUsers) {
		this.totalUsers = totalUsers;
	}

	public float getOverallCPU() {
		return overallCPU;
	}

	public void setOverallCPU(float overallCPU) {
		this.overallCPU = overallCPU;
	}

	public float getOverallMemory() {
		return overallMemory;
	}

	public void setOverallMemory(float overallMemory) {
		this.overallMemory = overallMemory;
	}

	public float getOverallSwap() {
		return overallSwap;
	}

	public void setOverallSwap(float overallSwap) {
		this.overallSwap = overallSwap;
	}

	/**
	 * Returns the stored table itself, not a copy; edits through it change this result.
	 */
	public TaskTable getTable() {
		return table;
	}

	/**
	 * The rows are copied into this result's table (null stays null).
	 */
	public void setTable(List<TaskTableRow> table) {
		this.table = table != null ? new TaskTable(table) : null;
	}

	/**
	 * The format of the analysed top output: TopParser reads the Linux batch format only.
	 */
	public OSType getTopDataType() {
		return OSType.LINUX;
	}

	public List<DataPoint<Integer>> getUserStats() {
		return userStats;
	}

	/**
	 * Unlike setTable, this and the other list setters store the reference without copying it.
	 */
	public void setUserStats(List<DataPoint<Integer>> userStats) {
		this.userStats = userStats;
	}

	public List<DataPoint<Float>> getOverallCPUStats() {
		return overallCPUStats;
	}

	public void setOverallCPUStats(List<DataPoint<Float>> overallCPUStats) {
		this.overallCPUStats = overallCPUStats;
	}

	public List<DataPoint<Float>> getOverallMemoryStats() {
		return overallMemoryStats;
	}

	public void setOverallMemoryStats(List<DataPoint<Float>> overallMemoryStats) {
		this.overallMemoryStats = overallMemoryStats;
	}

	public List<DataPoint<Float>> getOverallSwapStats() {
		return overallSwapStats;
	}

	public void setOverallSwapStats(List<DataPoint<Float>> overallSwapStats) {
		this.overallSwapStats = overallSwapStats;
	}

	public List<DataPoint<Integer>> getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(List<DataPoint<Integer>> taskCount) {
		this.taskCount = taskCount;
	}

	public List<TaskTypeCount> getTaskTypeCount() {
		return taskTypeCount;
	}

	public void setTaskTypeCount(List<TaskTypeCount> taskTypeCount) {
		this.taskTypeCount = taskTypeCount;
	}

	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public List<DataPoint<Double>> getTotalMemoryStats() {
		return totalMemoryStats;
	}

	public void setTotalMemoryStats(List<DataPoint<Double>> totalMemoryStats) {
		this.totalMemoryStats = totalMemoryStats;
	}

	public List<DataPoint<Double>> getUsedMemoryStats() {
		return usedMemoryStats;
	}

	public void setUsedMemoryStats(List<DataPoint<Double>> usedMemoryStats) {
		this.usedMemoryStats = usedMemoryStats;
	}

	public List<DataPoint<Double>> getTotalSwapStats() {
		return totalSwapStats;
	}

	public void setTotalSwapStats(List<DataPoint<Double>> totalSwapStats) {
		this.totalSwapStats = totalSwapStats;
	}

	public List<DataPoint<Double>> getUsedSwapStats() {
		return usedSwapStats;
	}

	public void setUsedSwapStats(List<DataPoint<Double>> usedSwapStats) {
		this.usedSwapStats = usedSwapStats;
	}

}
