/*
 * Summarizes a list of thread dump reports: the total number of problems, their descriptions, the
 * number of reports, and the thread and thread-group counts taken from the first report. The
 * constructor computes everything at once through the two static helpers. Those helpers also work
 * on their own. Setters can overwrite any field afterwards without keeping the fields consistent
 * with each other.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YCrashThreadResult {

    private int problem;
    private List<String> problems;
    
    private int threadCount;
    private int threadDumps;
    private int threadGroups;
    
    
    /**
     * The list must be non-null and non-empty because get(0) is read; counts for threads and
     * groups come only from the first report, and that report's thread-group list must be
     * non-null.
     */
    public YCrashThreadResult(List<ThreadDumpReport> threadDumpReport) {
        // At construction problem equals problems.size(), since both helpers visit the same
        // problem lists.
        this.problem = getProblemsCount(threadDumpReport);
        this.problems = getProblems(threadDumpReport);
        this.threadCount = threadDumpReport.get(0).getThreadCount();
        this.threadDumps = threadDumpReport.size();
        this.threadGroups = threadDumpReport.get(0).getThreadGroups().size();
    }

    public int getProblem() {
        return problem;
    }

    public void setProblem(int problem) {
        this.problem = problem;
    }

    public List<String> getProblems() {
        return problems;
    }

    public void setProblems(List<String> problems) {
        this.problems = problems;
    }
    
    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getThreadDumps() {
        return threadDumps;
    }

    public void setThreadDumps(int threadDumps) {
        this.threadDumps = threadDumps;
    }

    public int getThreadGroups() {
        return threadGroups;
    }

    public void setThreadGroups(int threadGroups) {
        this.threadGroups = threadGroups;
    }

    /**
     * Null problem lists add zero; reports holding 2, null and 3 problems give 5.
     */
    public static int getProblemsCount(List<ThreadDumpReport> threadDumpReport) {

        int count = 0;
        for (ThreadDumpReport report : threadDumpReport){

            List<Problem> problem = report.getProblem();

            count += problem == null ? 0 : problem.size();

        }

        return count;
    }

    /**
     * Descriptions keep report order and then list order; duplicates are kept and null lists are
     * skipped.
     */
    public static List<String> getProblems(List<ThreadDumpReport> threadDumpReport){

        List<String> problems = new ArrayList<String>();

        for (ThreadDumpReport report : threadDumpReport) {

            List<Problem> problem = report.getProblem();

            if (problem != null) {
                Iterator<Problem> problemItr = problem.iterator();
                while (problemItr.hasNext()) {
                    problems.add(problemItr.next().getDescription());
                }
            }

        }

        return problems;

    }


}
