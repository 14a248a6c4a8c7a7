/*
 * Holds log statistics as plain mutable state: error and total statement counts, a duration as
 * both text and milliseconds, start and end timestamps as strings, and three maps. Only
 * incrementErrorStatements has logic. Every other value is set whole by callers, so
 * totalStatements, the duration and the graphs are computed elsewhere.
 */
package io.cyrizo.entity;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class LogAnalytics {

    private long errorStatements;

    private long totalStatements;

    private String duration;

    private long durationInMillis;

    private String startTimestamp;

    private String endTimestamp;

    /**
     * Starts as an empty HashMap, so callers can add counts without a null check. The getter
     * returns the live map, so edits through it change this object.
     */
    private Map<String, Integer> topErrors = new HashMap<>();

    /**
     * The graph maps also start empty and are returned live. Keys are LocalDateTime values, so
     * entries count per exact timestamp unless callers round them.
     */
    private Map<LocalDateTime, Integer> errorGraph = new HashMap<>();

    private Map<LocalDateTime, Integer> statementGraph = new HashMap<>();

    /**
     * Not synchronized; concurrent callers can lose increments.
     */
    public void incrementErrorStatements() {
        this.errorStatements++;
    }

    public long getErrorStatements() {
        return errorStatements;
    }

    public void setErrorStatements(long errorStatements) {
        this.errorStatements = errorStatements;
    }

    public long getTotalStatements() {
        return totalStatements;
    }

    public void setTotalStatements(long totalStatements) {
        this.totalStatements = totalStatements;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public void setDurationInMillis(long durationInMillis) {
        this.durationInMillis = durationInMillis;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public Map<String, Integer> getTopErrors() {
        return topErrors;
    }

    /**
     * Replaces the map rather than merging, and may set null, which removes the empty-map default.
     */
    public void setTopErrors(Map<String, Integer> errorCount) {
        this.topErrors = errorCount;
    }

    public Map<LocalDateTime, Integer> getErrorGraph() {
        return errorGraph;
    }

    public void setErrorGraph(Map<LocalDateTime, Integer> errorGraph) {
        this.errorGraph = errorGraph;
    }

    public Map<LocalDateTime, Integer> getStatementGraph() {
        return statementGraph;
    }

    public void setStatementGraph(Map<LocalDateTime, Integer> statementGraph) {
        this.statementGraph = statementGraph;
    }
}
