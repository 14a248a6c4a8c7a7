/*
 * Holds the combined outcome of analysing several thread dumps together. It keeps the per-dump
 * AnalysisResult list, a second filtered list, the applied patterns, four maps of threads grouped
 * under string keys, the threads newly blocked per Lock, two call trees, a path, a comparative
 * HTML builder and an error flag. Nothing is initialised, so every getter returns null until its
 * setter runs, or until addAnalysisResult runs for the result list. isForcedDump is the only
 * method that derives a value, and it reads only the analysisResults list.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiDumpAnalysisResult {

    private List<Pattern> allAppliedPatterns;

    /**
     * Filled either whole through setAnalysisResults or one entry at a time through
     * addAnalysisResult. Both paths write the same reference.
     */
    private List<AnalysisResult> analysisResults;

    /**
     * Kept separately from analysisResults. Nothing in this class derives it from that list, so
     * the two only agree if the caller keeps them in step.
     */
    private List<AnalysisResult> filteredAnalysisResults;

    private Map<String, List<FThread>> loopingThreads;

    private Map<String, List<FThread>> blockedThreads;

    private Map<String, List<FThread>> waitingThreads;

    private Map<String, List<FThread>> timedWaitingThreads;

    /**
     * Keyed by Lock, so two entries count as the same key only as far as Lock's equals and
     * hashCode decide.
     */
    private Map<Lock, BlockerBlocked> newlyBlockedThreads;

    private Node<CallTreeLine> callTreeBottomUp;

    private Node<CallTreeLine> callTreeTopDown;

    private String oneLineFilePath;

    private PatternsComparativeHTMLBuilder comparativeHtmlContent;

    /**
     * Boxed Boolean that stays null until set. A caller that unboxes it in a condition before the
     * setter runs gets a NullPointerException.
     */
    private Boolean isErrorInComparativeAndChildReports;

    /**
     * Answers whether any dump in the set was forced, by scanning results in list order and
     * stopping at the first forced one. For example, with three results where only the second is
     * forced, the loop returns true on the second pass and never reads the third. A null or empty
     * list gives false. Any exception raised during the scan also gives false, such as one from a
     * null entry or a result without a thread dump. So a failed check reads the same as "not
     * forced".
     */
    public boolean isForcedDump() {
        try {
            if (analysisResults == null || analysisResults.size() == 0) {
                return Boolean.FALSE;
            }
            for (AnalysisResult result : analysisResults) {
                if (result.getThreadDump()
                        .isForcedThreadDump()) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        } catch (Exception ignored) {
            return Boolean.FALSE;
        }
    }

    /**
     * Creates the list lazily on the first add, then appends in call order. Nulls and duplicates
     * are not filtered. After setAnalysisResults, this appends to the very list object the caller
     * passed in.
     */
    public void addAnalysisResult(AnalysisResult analysisResult) {
        if (this.analysisResults == null) {
            this.analysisResults = new ArrayList<>();
        }
        this.analysisResults.add(analysisResult);
    }

    public List<AnalysisResult> getAnalysisResults() {
        return analysisResults;
    }

    /**
     * Stores the reference as given, without copying it. Passing null makes the next
     * addAnalysisResult start a fresh list.
     */
    public void setAnalysisResults(List<AnalysisResult> threadDumpsAnalysisResult) {
        this.analysisResults = threadDumpsAnalysisResult;
    }

    public void setNewlyBlockedThreads(Map<Lock, BlockerBlocked> newlyBlockedThreads) {
        this.newlyBlockedThreads = newlyBlockedThreads;
    }

    public Map<Lock, BlockerBlocked> getNewlyBlockedThreads() {
        return newlyBlockedThreads;
    }

    public Map<String, List<FThread>> getTimedWaitingThreads() {
        return timedWaitingThreads;
    }

    public void setTimedWaitingThreads(Map<String, List<FThread>> timedWaitingThreads) {
        this.timedWaitingThreads = timedWaitingThreads;
    }

    public List<Pattern> getAllAppliedPatterns() {
        return allAppliedPatterns;
    }

    public void setAllAppliedPatterns(List<Pattern> allAppliedPatterns) {
        this.allAppliedPatterns = allAppliedPatterns;
    }

    public Map<String, List<FThread>> getLoopingThreads() {
        return loopingThreads;
    }

    public void setLoopingThreads(Map<String, List<FThread>> loopingThreads) {
        this.loopingThreads = loopingThreads;
    }

    public Map<String, List<FThread>> getBlockedThreads() {
        return blockedThreads;
    }

    public void setBlockedThreads(Map<String, List<FThread>> blockedThreads) {
        this.blockedThreads = blockedThreads;
    }

    public Map<String, List<FThread>> getWaitingThreads() {
        return waitingThreads;
    }

    public void setWaitingThreads(Map<String, List<FThread>> waitingThreads) {
        this.waitingThreads = waitingThreads;
    }

    public String getOneLineFilePath() {
        return oneLineFilePath;
    }

    public void setOneLineFilePath(String oneLineFilePath) {
        this.oneLineFilePath = oneLineFilePath;
    }

    public PatternsComparativeHTMLBuilder getComparativeHtmlContent() {
        return comparativeHtmlContent;
    }

    public void setComparativeHtmlContent(PatternsComparativeHTMLBuilder comparativeHtmlContent) {
        this.comparativeHtmlContent = comparativeHtmlContent;
    }

    /**
     * May return null when the flag was never set, not just true or false.
     */
    public Boolean isErrorInComparativeAndChildReports() {
        return isErrorInComparativeAndChildReports;
    }

    public void setIsErrorInComparativeAndChildReports(Boolean isErrorInComparativeAndChildReports) {
        this.isErrorInComparativeAndChildReports = isErrorInComparativeAndChildReports;
    }

    public List<AnalysisResult> getFilteredAnalysisResults() {
        return filteredAnalysisResults;
    }

    public void setFilteredAnalysisResults(List<AnalysisResult> filteredAnalysisResults) {
        this.filteredAnalysisResults = filteredAnalysisResults;
    }

    public Node<CallTreeLine> getCallTreeBottomUp() {
        return callTreeBottomUp;
    }

    public void setCallTreeBottomUp(Node<CallTreeLine> callTreeBottomUp) {
        this.callTreeBottomUp = callTreeBottomUp;
    }

    public Node<CallTreeLine> getCallTreeTopDown() {
        return callTreeTopDown;
    }

    public void setCallTreeTopDown(Node<CallTreeLine> callTreeTopDown) {
        this.callTreeTopDown = callTreeTopDown;
    }

}
