/*
 * Holds one process row from the analysis of top output: its id, user, root flag, command, a
 * single CPU and memory figure, optional series of CPU and memory samples, and a list of integer
 * report item ids. The threshold checks use the sample series when one is set and fall back to the
 * single figure only when the series is null. isGreater asks whether any sample reaches the limit,
 * and isConsistentlyGreater whether none falls below it. The three lists are created on the first
 * add call, and equals and hashCode cover all ten fields.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.DataPoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskTableRow {

	/**
	 * Used only by the two list checks, to log an exception they catch before returning false.
	 */
	private final static Logger s_logger = LogManager.getLogger(TaskTableRow.class);

	private long processId;
	/**
	 * No constructor sets duration; only setDuration does.
	 */
	private String duration;
	private String user;
	private boolean isRoot;
	private String command;
	private float cpu;
	/**
	 * Once this is non-null, the CPU checks ignore cpu entirely, even if the list is empty.
	 */
	private List<DataPoint<Float>> cpuStats;
	private float memory;
	private List<DataPoint<Float>> memoryStats;
	/**
	 * Null until addRCAReportItem or setAlerts is called.
	 */
	private List<Integer> rcaReportItems;

	public TaskTableRow() {
	}

	/**
	 * Leaves both series null, so the threshold checks compare against cpu and memory directly.
	 */
	public TaskTableRow(long processId, float cpu, float memory) {
		this.processId = processId;
		this.cpu = cpu;
		this.memory = memory;
	}

	/**
	 * Stores the given list references as they are, so later addCPUStat or addMemoryStat calls
	 * append to those same list objects.
	 */
	public TaskTableRow(long procesId, String user, boolean isRoot, String command,
			float cpu, List<DataPoint<Float>> cpuStats,
			float memory, List<DataPoint<Float>> memoryStats) {
		this.processId = procesId;
		this.user = user;
		this.isRoot = isRoot;
		this.command = command;
		this.cpu = cpu;
		this.cpuStats = cpuStats;
		this.memory = memory;
		this.memoryStats = memoryStats;
	}

	/**
	 * A non-null but empty cpuStats gives false whatever cpu is; with cpuStats empty, cpu 90 and c
	 * 80, the result is false.
	 */
	public boolean isCPUGreater(float c) {
		if (this.cpuStats != null) {
			return isGreater(this.cpuStats, c);
		}
		return this.cpu >= c;
	}

	/**
	 * This gives the same result as isCPUGreater when no series is set; the two differ only when
	 * cpuStats holds samples.
	 */
	public boolean isCPUConsistentlyGreater(float c) {
		if (this.cpuStats != null) {
			return isConsistentlyGreater(this.cpuStats, c);
		}
		return this.cpu >= c;
	}

	/**
	 * There is no consistent variant for memory; this follows the same any-sample rule as
	 * isCPUGreater.
	 */
	public boolean isMemoryGreater(float m) {
		if (this.memoryStats != null) {
			return isGreater(this.memoryStats, m);
		}
		return this.memory >= m;
	}

	/**
	 * This uses no instance state: the parameter hides the field, so only the list passed in is
	 * checked. For samples [50, null, 85] and c 80, the loop skips null and returns true at 85; a
	 * null or empty list gives false.
	 */
	public boolean isGreater(List<DataPoint<Float>> cpuStats, float c) {
		try {
			if (cpuStats != null && cpuStats.size() != 0) {
				for (DataPoint<Float> stat : cpuStats) {
					// The null check stops the unboxing of a missing value from throwing; a null
					// DataPoint itself still throws, and the catch turns that into false.
					if (stat.getData() != null && stat.getData() >= c) {
						return Boolean.TRUE;
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in isGreater: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * A null or empty list gives false, but a list of only null samples gives true because nothing
	 * falls below c. For [85, null, 90] and c 80 the result is true; for [85, 70] it is false at
	 * 70.
	 */
	public static boolean isConsistentlyGreater(List<DataPoint<Float>> stats, float c) {
		try {
			if (stats != null && stats.size() != 0) {
				for (DataPoint<Float> stat : stats) {
					if (stat.getData() != null && stat.getData() < c) {
						return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isGreater: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * If a list was passed to the constructor or setCpuStats, the sample is appended to that list.
	 */
	public void addCPUStat(DataPoint<Float> cs) {
		if (this.cpuStats == null) {
			this.cpuStats = new ArrayList<DataPoint<Float>>();
		}

		this.cpuStats.add(cs);
	}

	public void addMemoryStat(DataPoint<Float> ms) {
		if (this.memoryStats == null) {
			this.memoryStats = new ArrayList<DataPoint<Float>>();
		}

		this.memoryStats.add(ms);
	}

	/**
	 * Duplicates are kept; nothing checks whether the item is already present.
	 */
	public void addRCAReportItem(Integer rcaReportItem) {
		if (this.rcaReportItems == null) {
			this.rcaReportItems = new ArrayList<Integer>();
		}

		this.rcaReportItems.add(rcaReportItem);
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long procesId) {
		this.processId = procesId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public float getCpu() {
		return cpu;
	}

	public void setCpu(float cpu) {
		this.cpu = cpu;
	}

	public float getMemory() {
		return memory;
	}

	public void setMemory(float memory) {
		this.memory = memory;
	}

	public List<DataPoint<Float>> getCpuStats() {
		return cpuStats;
	}

	public void setCpuStats(List<DataPoint<Float>> cpuStats) {
		this.cpuStats = cpuStats;
	}

	public List<DataPoint<Float>> getMemoryStats() {
		return memoryStats;
	}

	public void setMemoryStats(List<DataPoint<Float>> memoryStats) {
		this.memoryStats = memoryStats;
	}

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	public List<Integer> getRCAReportItems() {
		return rcaReportItems;
	}

	/**
	 * Replaces the same list that getRCAReportItems returns and addRCAReportItem appends to.
	 */
	public void setAlerts(List<Integer> rcaReportItems) {
		this.rcaReportItems = rcaReportItems;
	}
	
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Uses the standard multiply-by-31 fold over the same ten fields equals compares, with floats
	 * hashed by their bits and the boolean as 1231 or 1237. Because the sample lists are included,
	 * adding a sample to a row already in a hash set changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((command == null) ? 0 : command.hashCode());
		result = prime * result + Float.floatToIntBits(cpu);
		result = prime * result + ((cpuStats == null) ? 0 : cpuStats.hashCode());
		result = prime * result + ((duration == null) ? 0 : duration.hashCode());
		result = prime * result + (isRoot ? 1231 : 1237);
		result = prime * result + Float.floatToIntBits(memory);
		result = prime * result + ((memoryStats == null) ? 0 : memoryStats.hashCode());
		// Folds the long into an int by xoring its halves; for processId 2^32 + 5, the value is
		// (2^32 + 5) ^ 1 = 2^32 + 4, and the int cast keeps 4.
		result = prime * result + (int) (processId ^ (processId >>> 32));
		result = prime * result + ((rcaReportItems == null) ? 0 : rcaReportItems.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass never equals a plain TaskTableRow.
		if (getClass() != obj.getClass())
			return false;
		TaskTableRow other = (TaskTableRow) obj;
		if (command == null) {
			if (other.command != null)
				return false;
		} else if (!command.equals(other.command))
			return false;
		// Comparing float bits makes NaN equal NaN and keeps 0.0 distinct from -0.0, which matches
		// hashCode.
		if (Float.floatToIntBits(cpu) != Float.floatToIntBits(other.cpu))
			return false;
		if (cpuStats == null) {
			if (other.cpuStats != null)
				return false;
		} else if (!cpuStats.equals(other.cpuStats))
			return false;
		if (duration == null) {
			if (other.duration != null)
				return false;
		} else if (!duration.equals(other.duration))
			return false;
		if (isRoot != other.isRoot)
			return false;
		if (Float.floatToIntBits(memory) != Float.floatToIntBits(other.memory))
			return false;
		if (memoryStats == null) {
			if (other.memoryStats != null)
				return false;
		} else if (!memoryStats.equals(other.memoryStats))
			return false;
		if (processId != other.processId)
			return false;
		if (rcaReportItems == null) {
			if (other.rcaReportItems != null)
				return false;
		} else if (!rcaReportItems.equals(other.rcaReportItems))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the full sample lists, so output grows with the number of samples.
		return "TaskTableRow [processId=" + processId + ", duration=" + duration + ", user=" + user + ", isRoot="
				+ isRoot + ", command=" + command + ", cpu=" + cpu + ", cpuStats=" + cpuStats + ", memory=" + memory
				+ ", memoryStats=" + memoryStats + ", rcaReportItems=" + rcaReportItems + "]";
	}

	
}
