/*
 * Holds one snapshot of system activity: a timestamp, uptime, users, load averages, task counts,
 * CPU usage lists, memory and swap totals, and a list of tasks. The add methods create their list
 * on first use, so each list getter returns null until an add or setter has run. filterTasks and
 * filterOtherTasks split the tasks by TaskType. The presence checks look for equal entries already
 * stored. getTimestampString renders only the time of day.
 */
package com.renvalor.ycrash.entity.top;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TopData {
	
	private Calendar timestamp;
	private String upTime;
	private int users;
	private List<Float> loadAverages;
	private int totalTasks;

	private List<TaskTypeCount> taskTypesCount;
	/**
	 * Each addCpuTypesUsage call appends one whole inner list, so the outer list has one entry per
	 * call.
	 */
	private List<List<CPUTypeUsage>> cpuTypesUsages;
	private TotalUsedFree memStats;
	private TotalUsedFree swapStats;
	private List<TopTask> topTasks;
	
	public void addCpuTypesUsage(List<CPUTypeUsage> cpuTypeStats) {
		if(this.cpuTypesUsages == null) {
			this.cpuTypesUsages = new ArrayList<List<CPUTypeUsage>>();
		}
		cpuTypesUsages.add(cpuTypeStats);
	}
	
	/**
	 * Returns null, not an empty list, when the type or the task list is null; otherwise it
	 * returns a new list of matching tasks in stored order.
	 */
	public List<TopTask> filterTasks(TaskType taskType) {
		if(taskType == null) {
			return null;
		}
		if(this.topTasks == null) {
			return null;
		}

		int counter = 0;
		List<TopTask> resultSet = new ArrayList<TopTask>();
		for(TopTask topTask : this.topTasks) {
			// A task whose type is null never matches here, so it appears only in filterOtherTasks
			// results.
			if(taskType.equals(topTask.getTaskType())) {
				resultSet.add(topTask);
			}
		}
		return resultSet;
	}
	
	/**
	 * The complement of filterTasks for the same type: together the two results hold every stored
	 * task exactly once.
	 */
	public List<TopTask> filterOtherTasks(TaskType taskType) {
		if(taskType == null) {
			return null;
		}
		if(this.topTasks == null) {
			return null;
		}

		List<TopTask> resultSet = new ArrayList<TopTask>();
		for(TopTask topTask : this.topTasks) {
			if(!taskType.equals(topTask.getTaskType())) {
				resultSet.add(topTask);
			}
		}
		return resultSet;
	}
	
	
	/**
	 * Null tasks are dropped silently, so filterTasks and filterOtherTasks never meet a null
	 * element from this path.
	 */
	public void addTopTask(TopTask topTask) {
		if(topTask == null) {
			return;
		}

		if(topTasks == null) {
			topTasks = new ArrayList<TopTask>();
		}
		topTasks.add(topTask);
	}

	/**
	 * Null is not filtered here and is appended like any other value.
	 */
	public void addLoadAverage(Float loadAverage) {
		if(this.loadAverages == null) {
			this.loadAverages = new ArrayList<Float>();
		}
		this.loadAverages.add(loadAverage);
	}
	
	public void addTaskTypeCount(TaskTypeCount ttCount) {
		if(this.taskTypesCount == null) {
			this.taskTypesCount = new ArrayList<TaskTypeCount>();
		}
		this.taskTypesCount.add(ttCount);
	}

	/**
	 * Returns false when no counts were added; the match relies on TaskTypeCount.equals.
	 */
	public boolean isTaskTypeCountPresent(TaskTypeCount inputTaskTypeCount) {
		if(this.taskTypesCount == null) {
			return Boolean.FALSE;
		}

		for(TaskTypeCount taskTypeCount : taskTypesCount) {
			if(taskTypeCount.equals(inputTaskTypeCount)) {
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	/**
	 * The argument must be non-null once any load average exists; Float.equals compares bit
	 * patterns, so 1.5f matches only an identical stored 1.5f.
	 */
	public boolean isLoadAveragePresent(Float currentAverage) {
		if(this.loadAverages == null) {
			return Boolean.FALSE;
		}

		for(Float loadAverage : loadAverages) {
			if(currentAverage.equals(loadAverage)) {
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}
	
	/**
	 * Formats as 24-hour HH:mm:ss in the JVM default time zone, for example "14:05:09", and gives
	 * "" for a null timestamp or a formatting error; a new formatter per call avoids sharing
	 * SimpleDateFormat, which is not thread-safe.
	 */
	public String getTimestampString() {
		if(timestamp == null) {
			return "";
		}
		try {
			Date date = this.timestamp.getTime(); 
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			return dateFormat.format(date);
		} catch(Exception e) {
			return "";
		}
	}

	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

	public List<Float> getLoadAverages() {
		return loadAverages;
	}

	/**
	 * Stores the given list itself, so later addLoadAverage calls append to the caller's list; the
	 * other list setters behave the same way.
	 */
	public void setLoadAverages(List<Float> loadAverage) {
		this.loadAverages = loadAverage;
	}

	public List<List<CPUTypeUsage>> getCpuTypesUsages() {
		return cpuTypesUsages;
	}

	public void setCpuTypesUsages(List<List<CPUTypeUsage>> cpuusage) {
		this.cpuTypesUsages = cpuusage;
	}

	public List<TopTask> getTopTasks() {
		return topTasks;
	}

	public void setTopTasks(List<TopTask> tasks) {
		this.topTasks = tasks;
	}

	public TotalUsedFree getMemStats() {
		return memStats;
	}

	public void setMemStats(TotalUsedFree memStats) {
		this.memStats = memStats;
	}

	public TotalUsedFree getSwapStats() {
		return swapStats;
	}

	public void setSwapStats(TotalUsedFree swapStats) {
		this.swapStats = swapStats;
	}

	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public List<TaskTypeCount> getTaskTypesCount()
	{
		return taskTypesCount;
	}

	public void setTaskTypesCount(List<TaskTypeCount> taskTypeStats)
	{
		this.taskTypesCount = taskTypeStats;
	}
	
}
