/*
 * Collects the results of a multi-dump run. Problems and per-dump reports are appended one call at
 * a time, while each of the four lists of threads staying in a state is set whole. Every list
 * starts null and stays null until something is stored, so a consumer must allow for null rather
 * than an empty list.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.List;

/** The thread dump API's answer: problems across the dumps, one report per dump and the threads stuck across dumps. */
public class FastThreadJSONResponse extends BaseJSONResponse {
	private List<Problem> problem;
	private List<ThreadDumpReport> threadDumpReport;
	private List<ThreadsMethod> threadsRemainingInRunnableState;
	private List<ThreadsMethod> threadsStuckInBlockedState;
	private List<ThreadsMethod> threadsRemainingInWaitingState;
	private List<ThreadsMethod> threadsRemainingInTimedWaitingState;

	public void addProblems(List<Problem> problems) {
		// Null or empty input is ignored, so problem is never an empty list.
		if (problems == null || problems.isEmpty()) {
			return;
		}
		if (problem == null) {
			problem = new ArrayList<>();
		}
		problem.addAll(problems);
	}

	/**
	 * Reports keep the order of the calls, and a null report is stored like any other.
	 */
	public void addReport(ThreadDumpReport report) {
		if (threadDumpReport == null) {
			threadDumpReport = new ArrayList<>();
		}
		threadDumpReport.add(report);
	}

	public List<Problem> getProblem() {
		return problem;
	}

	public List<ThreadDumpReport> getThreadDumpReport() {
		return threadDumpReport;
	}

	public List<ThreadsMethod> getThreadsRemainingInRunnableState() {
		return threadsRemainingInRunnableState;
	}

	/**
	 * Replaces any earlier list rather than adding to it, and the other three setters do the same.
	 */
	public void setThreadsRemainingInRunnableState(List<ThreadsMethod> threadsRemainingInRunnableState) {
		this.threadsRemainingInRunnableState = threadsRemainingInRunnableState;
	}

	public List<ThreadsMethod> getThreadsStuckInBlockedState() {
		return threadsStuckInBlockedState;
	}

	public void setThreadsStuckInBlockedState(List<ThreadsMethod> threadsStuckInBlockedState) {
		this.threadsStuckInBlockedState = threadsStuckInBlockedState;
	}

	public List<ThreadsMethod> getThreadsRemainingInWaitingState() {
		return threadsRemainingInWaitingState;
	}

	public void setThreadsRemainingInWaitingState(List<ThreadsMethod> threadsRemainingInWaitingState) {
		this.threadsRemainingInWaitingState = threadsRemainingInWaitingState;
	}

	public List<ThreadsMethod> getThreadsRemainingInTimedWaitingState() {
		return threadsRemainingInTimedWaitingState;
	}

	public void setThreadsRemainingInTimedWaitingState(List<ThreadsMethod> threadsRemainingInTimedWaitingState) {
		this.threadsRemainingInTimedWaitingState = threadsRemainingInTimedWaitingState;
	}
}
