/*
 * Groups the results of comparing incidents into one object, with one section each for network,
 * process, GC, thread, heap and storage. The network section has its own netstat-specific type,
 * and the other five share CompareTable. There is no logic here. Each section stays null until its
 * setter is called, so callers must handle missing sections.
 */
package com.renvalor.ycrash.entity.compare;

import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;

public class CompareReport {
    
    /**
     * Typed as CompareReportNetstat, unlike the CompareTable sections below.
     */
    private CompareReportNetstat compareReportNetwork;
    private CompareTable compareReportProcess;
    private CompareTable compareReportGC;
    private CompareTable compareReportThread;
    private CompareTable compareReportHeap;
    private CompareTable compareReportStorage;
    
    
    public CompareReportNetstat getCompareReportNetwork() {
        return compareReportNetwork;
    }
    public void setCompareReportNetwork(CompareReportNetstat compareReportNetwork) {
        this.compareReportNetwork = compareReportNetwork;
    }
    public CompareTable getCompareReportProcess() {
        return compareReportProcess;
    }
    /**
     * Despite the parameter's generic name, this sets only the process section.
     */
    public void setCompareReportProcess(CompareTable compareReport) {
        this.compareReportProcess = compareReport;
    }
    public CompareTable getCompareReportGC() {
        return compareReportGC;
    }
    public void setCompareReportGC(CompareTable compareReportGC) {
        this.compareReportGC = compareReportGC;
    }
    public CompareTable getCompareReportThread() {
        return compareReportThread;
    }
    public void setCompareReportThread(CompareTable compareReportThread) {
        this.compareReportThread = compareReportThread;
    }
    public CompareTable getCompareReportStorage() {
        return compareReportStorage;
    }
    public CompareTable getCompareReportHeap() {
        return compareReportHeap;
    }
    public void setCompareReportHeap(CompareTable compareReportHeap) {
        this.compareReportHeap = compareReportHeap;
    }
    public void setCompareReportStorage(CompareTable compareReportStorage) {
        this.compareReportStorage = compareReportStorage;
    }
    
    

}
