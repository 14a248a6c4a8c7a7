/*
 * Holds one incident's analysis results in plain mutable fields, each set and read through a
 * paired getter and setter that assign and return the reference as given, with no checks. Callers
 * fill in whichever results they produced and leave the rest null. isValid then tells whether any
 * of the core data results arrived.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import io.cyrizo.entity.CyriZo;

import java.util.List;

/**
 * Gathers the analysis results of one incident. Any field may be null when that data was not
 * available.
 */
public class YCrashResult {

    private ProblemPrinter rcaReport;
    /**
     * Like each field counted by isValid, this is tested only against null, so an empty list or an
     * analysis result with no findings still makes the incident valid.
     */
    private List<DFData> dfDatas;
    private TopAnalysisResult topResult;
    private VMStatAnalysisResult vmStatResult;
    private YCrashGCResult gcResult;
    private YCrashThreadResult threadResult;
    
    private YCrashHeapResult heapResult;

    private NetstatAnalysisResult netstatResult;

    private MetaData metaData;
    private Notes notes;
    /**
     * Neither this field nor the heap result is read by isValid.
     */
    private CyriZo cyriZo;

    /**
     * True when at least one of the df, top, vmstat, gc, thread or netstat results is set.
     * heapResult, rcaReport, metaData and notes are not counted, so a result holding only those is
     * not valid.
     */
    public boolean isValid(){
        // With only gcResult set, the inner conjunction is false, so the method returns true. With
        // all six counted fields null, it returns false even if cyriZo is set.
        return !(dfDatas == null && topResult == null
            && vmStatResult == null && gcResult == null
            && threadResult == null && netstatResult == null) ;
    }

    public List<DFData> getDfDatas() {
        return dfDatas;
    }

    /**
     * Only null is checked by isValid, so an empty list still counts as present.
     */
    public void setDfDatas(List<DFData> dfData) {
        this.dfDatas = dfData;
    }

    public TopAnalysisResult getTopResult() {
        return topResult;
    }

    public void setTopResult(TopAnalysisResult topResult) {
        this.topResult = topResult;
    }

    public VMStatAnalysisResult getVmStatResult() {
        return vmStatResult;
    }

    public void setVmStatResult(VMStatAnalysisResult vmStatResult) {
        this.vmStatResult = vmStatResult;
    }

    public YCrashGCResult getGcResult() {
        return gcResult;
    }

    /**
     * Passing null here clears the GC result. If no other counted field is set, isValid turns
     * false again.
     */
    public void setGcResult(YCrashGCResult gcResult) {
        this.gcResult = gcResult;
    }

    public YCrashThreadResult getThreadResult() {
        return threadResult;
    }

    public void setThreadResult(YCrashThreadResult threadResult) {
        this.threadResult = threadResult;
    }

    public YCrashHeapResult getHeapResult() {
        return heapResult;
    }

    public void setHeapResult(YCrashHeapResult heapResult) {
        this.heapResult = heapResult;
    }

    public NetstatAnalysisResult getNetstatResult() {
        return netstatResult;
    }

    public void setNetstatResult(NetstatAnalysisResult netstatResult) {
        this.netstatResult = netstatResult;
    }

    public ProblemPrinter getRcaReport() {
        return rcaReport;
    }

    public void setRcaReport(ProblemPrinter rcaReport) {
        this.rcaReport = rcaReport;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }
    
    public Notes getNotes() {
        return notes;
    }
    
    public void setNotes(Notes notes) {
        this.notes = notes;
    }

    /**
     * Returns the stored reference itself, so changes a caller makes to it show in this result as
     * well.
     */
    public CyriZo getCyriZo() {
        return cyriZo;
    }

    /**
     * The reference is kept as given. Setting it alone does not make the result valid.
     */
    public void setCyriZo(CyriZo cyriZo) {
        this.cyriZo = cyriZo;
    }
}
