/*
 * Collects what is read from a crash log: it is filled step by step, then read back through
 * getters. Single values go through setters and stay null until set. Lists and maps start empty
 * with the object and grow through the add and put methods or through the collection a getter
 * returns, since each getter hands out the field's own collection. vmArguments,
 * environmentVariables and globalFlags have no add or put method, so callers can only fill them
 * that way.
 */
package com.renvalor.hserrpid.entity;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.entity.StackTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What HsErrPidParser reads from an hs_err_pid file. */
public class HsErrPid {
	/**
	 * Kept apart from problemStatements: setProblemStatement does not add to the list, and
	 * addProblemStatement does not change this field.
	 */
	private String problemStatement;
	private final List<String> problemStatements = new ArrayList<>();
	private final List<String> recommendedSolutions = new ArrayList<>();
	private String problematicFrame;
	private FrameType problematicFrameType;
	private String jreVersion;
	/**
	 * Separate from threads: setting the current thread does not put it in that list, which holds
	 * only what addThread was given.
	 */
	private HsErrPidThread currentThread;
	private StackTrace stackTrace;
	private final List<HsErrPidThread> threads = new ArrayList<>();
	private String vmState;
	private String vmOperation;
	private final List<String> mutexes = new ArrayList<>();
	private final List<String> dynamicLibraries = new ArrayList<>();
	/**
	 * LinkedHashMap keeps keys in the order they were first put, so a listing follows the order of
	 * filling. Putting a key again replaces its value in place.
	 */
	private final Map<String, String> vmArguments = new LinkedHashMap<>();
	private final Map<String, String> environmentVariables = new LinkedHashMap<>();
	private final List<String> globalFlags = new ArrayList<>();
	/**
	 * Maps an event section name to its lines. putEventInfo stores the caller's list itself, not a
	 * copy, and a second put under the same name replaces the first list.
	 */
	private final Map<String, List<String>> eventInfo = new LinkedHashMap<>();
	private JVMHeapStats heapStats;
	private String coredumpLocation;
	private String crashTime;
	private String elapsedTime;
	/**
	 * Created with the object and never replaced, so getSysData never returns null and callers
	 * fill it in place through its setters.
	 */
	private final SysData sysData = new SysData();

	public void addProblemStatement(String problemStatement) {
		problemStatements.add(problemStatement);
	}

	public void addRecommendedSolutions(String recommendedSolution) {
		recommendedSolutions.add(recommendedSolution);
	}

	public void addThread(HsErrPidThread thread) {
		threads.add(thread);
	}

	public void addMutex(String mutex) {
		mutexes.add(mutex);
	}

	public void addDynamicLibraries(String dynamicLibrary) {
		dynamicLibraries.add(dynamicLibrary);
	}

	public void putEventInfo(String eventName, List<String> events) {
		eventInfo.put(eventName, events);
	}

	public String getProblemStatement() {
		return problemStatement;
	}

	public void setProblemStatement(String problemStatement) {
		this.problemStatement = problemStatement;
	}

	public List<String> getProblemStatements() {
		return problemStatements;
	}

	public List<String> getRecommendedSolutions() {
		return recommendedSolutions;
	}

	public String getProblematicFrame() {
		return problematicFrame;
	}

	public void setProblematicFrame(String problematicFrame) {
		this.problematicFrame = problematicFrame;
	}

	public FrameType getProblematicFrameType() {
		return problematicFrameType;
	}

	public void setProblematicFrameType(FrameType problematicFrameType) {
		this.problematicFrameType = problematicFrameType;
	}

	public String getJreVersion() {
		return jreVersion;
	}

	public void setJreVersion(String jreVersion) {
		this.jreVersion = jreVersion;
	}

	public HsErrPidThread getCurrentThread() {
		return currentThread;
	}

	public void setCurrentThread(HsErrPidThread currentThread) {
		this.currentThread = currentThread;
	}

	public StackTrace getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(StackTrace stackTrace) {
		this.stackTrace = stackTrace;
	}

	public List<HsErrPidThread> getThreads() {
		return threads;
	}

	public String getVMState() {
		return vmState;
	}

	public void setVMState(String vmState) {
		this.vmState = vmState;
	}

	public String getVMOperation() {
		return vmOperation;
	}

	public void setVMOperation(String vmOperation) {
		this.vmOperation = vmOperation;
	}

	public List<String> getMutexes() {
		return mutexes;
	}

	public List<String> getDynamicLibraries() {
		return dynamicLibraries;
	}

	public Map<String, String> getVmArguments() {
		return vmArguments;
	}

	public Map<String, String> getEnvironmentVariables() {
		return environmentVariables;
	}

	public List<String> getGlobalFlags() {
		return globalFlags;
	}

	public Map<String, List<String>> getEventInfo() {
		return eventInfo;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public String getCoredumpLocation() {
		return coredumpLocation;
	}

	public void setCoredumpLocation(String coredumpLocation) {
		this.coredumpLocation = coredumpLocation;
	}

	public String getCrashTime() {
		return crashTime;
	}

	public void setCrashTime(String crashTime) {
		this.crashTime = crashTime;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public SysData getSysData() {
		return sysData;
	}
}
