/*
 * Holds summary figures for a group of collection times, optionally tied to a GCPhase: count,
 * total, average, standard deviation, minimum, maximum and the raw list of times. No statistics
 * are computed here; constructors and setters take them ready-made. addGCTime only appends to the
 * raw list and changes neither count nor any other figure. The phase-taking constructors delegate
 * to the matching constructors without a phase, then set gcPhase.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

public class GCTimeStats {

    private GCPhase gcPhase;
    private int count;
    private float totalTime;
    private float avgTime;
    private float stdDevTime;
    private float minTime;
    private float maxTime;
    /**
     * Starts empty so addGCTime works on a no-argument instance. Constructors that take a list
     * replace it, and passing a null list there makes addGCTime throw NullPointerException.
     */
    private List<Float> gcTimes = new ArrayList<>();

    /**
     * Empty Constructor
     */
    public GCTimeStats() {
        super();
    }

    /**
     * Stores the figures as given and leaves count at 0 and gcPhase null; nothing checks that the
     * figures agree with gcTimes.
     */
    public GCTimeStats(float totalTime, float avgTime, float stdDevTime, float minTime, float maxTime,
            List<Float> gcTimes) {
        super();
        this.totalTime = totalTime;
        this.avgTime = avgTime;
        this.stdDevTime = stdDevTime;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.gcTimes = gcTimes;
    }
    
    
    public GCTimeStats(GCPhase gcPhase, float totalTime, float avgTime, float stdDevTime, float minTime, float maxTime,
            List<Float> gcTimes) {
        this(totalTime, avgTime, stdDevTime, minTime, maxTime, gcTimes);
        this.gcPhase = gcPhase;
    }
    
    /**
     * Same as the six-value constructor but also sets count; it repeats the assignments instead of
     * delegating.
     */
    public GCTimeStats(float totalTime, float avgTime, float stdDevTime, float minTime, float maxTime,
            List<Float> gcTimes, int count) {
        super();
        this.totalTime = totalTime;
        this.avgTime = avgTime;
        this.stdDevTime = stdDevTime;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.gcTimes = gcTimes;
        this.count = count;
    }
    
    
    public GCTimeStats(GCPhase gcPhase, float totalTime, float avgTime, float stdDevTime, float minTime, float maxTime,
            List<Float> gcTimes, int count) {
        this(totalTime, avgTime, stdDevTime, minTime, maxTime, gcTimes, count);
        this.gcPhase = gcPhase;
    }


    
    
    public void addGCTime(Float gcTime) {
        // A list from a constructor or setGcTimes is held by reference, so this append is visible
        // to whoever supplied it.
        gcTimes.add(gcTime);
    }

    /**
     * @return the totalTime
     */
    public float getTotalTime() {
        return totalTime;
    }

    /**
     * @param totalTime the totalTime to set
     */
    public void setTotalTime(float totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * @return the avgTime
     */
    public float getAvgTime() {
        return avgTime;
    }

    /**
     * @param avgTime the avgTime to set
     */
    public void setAvgTime(float avgTime) {
        this.avgTime = avgTime;
    }

    /**
     * @return the stdDevTime
     */
    public float getStdDevTime() {
        return stdDevTime;
    }

    /**
     * @param stdDevTime the stdDevTime to set
     */
    public void setStdDevTime(float stdDevTime) {
        this.stdDevTime = stdDevTime;
    }

    /**
     * @return the minTime
     */
    public float getMinTime() {
        return minTime;
    }

    /**
     * @param minTime the minTime to set
     */
    public void setMinTime(float minTime) {
        this.minTime = minTime;
    }

    /**
     * @return the maxTime
     */
    public float getMaxTime() {
        return maxTime;
    }

    /**
     * @param maxTime the maxTime to set
     */
    public void setMaxTime(float maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * @return the gcTimes
     */
    public List<Float> getGcTimes() {
        // Returns the live list, not a copy, so changes made through it alter this object's raw
        // times.
        return gcTimes;
    }

    /**
     * @param gcTimes the gcTimes to set
     */
    public void setGcTimes(List<Float> gcTimes) {
        this.gcTimes = gcTimes;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }


    public GCPhase getGCPhase() {
        // Null unless set through a phase-taking constructor or setGCPhase.
        return gcPhase;
    }


    public void setGCPhase(GCPhase gcPhase) {
        this.gcPhase = gcPhase;
    }
    
}
