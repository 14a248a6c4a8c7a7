/*
 * Holds the fields of one thread dump report: a timestamp and JVM type string, thread and
 * GC-thread counts, and lists of problems, thread states, repeating stack traces, most-used
 * methods, stack lengths, thread groups and blocked/blocker entries. Apart from plain getters and
 * setters, only addProblems has logic: it creates the problem list on first use and appends to it,
 * so it can be called repeatedly to merge problems from several sources.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.List;

public class ThreadDumpReport {
    private String timestamp;
    private String JVMType;
    private List<Problem> problem;
    private List<ThreadsState> threadState;
    private List<ThreadsStackTrace> repeatingStackTrace;
    private List<ThreadsMethod> mostUsedMethod;
    private List<ThreadsLength> stackLength;
    private Integer threadCount;
    private List<ThreadGroup> threadGroup;
    private Integer gcThreadsCount;
    private List<BlockedThreads> blockedBlocker;

    public ThreadDumpReport() {
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getJVMType() {
        return JVMType;
    }

    public void setJVMType(String jVMType) {
        JVMType = jVMType;
    }

    /**
     * Accessor names are plural while the fields are singular, so bean-style tools that read
     * properties through getters see threadStates, repeatingStackTraces, mostUsedMethods and
     * threadGroups rather than the field names.
     */
    public List<ThreadsState> getThreadStates() {
        return threadState;
    }

    public void setThreadStates(List<ThreadsState> threadStates) {
        this.threadState = threadStates;
    }

    public List<ThreadsStackTrace> getRepeatingStackTraces() {
        return repeatingStackTrace;
    }

    public void setRepeatingStackTraces(List<ThreadsStackTrace> repeatingStackTraces) {
        this.repeatingStackTrace = repeatingStackTraces;
    }

    public List<ThreadsMethod> getMostUsedMethods() {
        return mostUsedMethod;
    }

    public void setMostUsedMethods(List<ThreadsMethod> mostUsedMethods) {
        this.mostUsedMethod = mostUsedMethods;
    }

    public Integer getGcThreadsCount() {
        return gcThreadsCount;
    }

    public void setGcThreadsCount(Integer gcThreadsCount) {
        this.gcThreadsCount = gcThreadsCount;
    }

    public List<BlockedThreads> getBlockedBlocker() {
        return blockedBlocker;
    }

    public void setBlockedBlocker(List<BlockedThreads> blockedBlocker) {
        this.blockedBlocker = blockedBlocker;
    }

    public List<Problem> getProblem() {
        return problem;
    }

    /**
     * Stores the given list itself, so a later addProblems call appends into that same list
     * object.
     */
    public void setProblem(List<Problem> problems) {
        this.problem = problems;
    }

    public Integer getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(Integer threadCount) {
        this.threadCount = threadCount;
    }

    public List<ThreadGroup> getThreadGroups() {
        return threadGroup;
    }

    public void setThreadGroups(List<ThreadGroup> threadGroups) {
        this.threadGroup = threadGroups;
    }

    public List<ThreadsLength> getStackLength() {
        return stackLength;
    }

    public void setStackLength(List<ThreadsLength> stackLength) {
        this.stackLength = stackLength;
    }
    
    /**
     * A null argument does nothing, and entries are appended without removing duplicates: adding
     * [A] and then [A, B] leaves [A, A, B].
     */
    public void addProblems(List<Problem> targetProblems) {
        if (targetProblems == null) {
            return;
        }
        if (this.problem == null) {
            this.problem = new ArrayList<Problem>();
        }
        this.problem.addAll(targetProblems);
    }
}
