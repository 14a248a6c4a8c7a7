/*
 * Models one thread read from a thread dump: its identity strings, state, stack trace, held and
 * waited-on locks, CPU and memory figures, and keyword matches. Lists and the stack trace are
 * created lazily on the first add, so each stays null until something is added or set. Several
 * values are derived and cached on first read. The thread id falls back to the quote-stripped
 * name, exclusive held locks are computed once, and the current method names come from ThreadUtil.
 * Later adds and setters don't reset these caches, so lock and stack data should be complete
 * before the derived getters are first called.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.MathUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.DataPoint;

import java.util.ArrayList;
import java.util.List;

public class FThread {
    
    /**
     * Starts as NOT_SET rather than null, so getSmartName returns the name unless setName(null)
     * was called, and computeThreadId sees this text when no name was parsed.
     */
    private String name = "NOT_SET";
    private String priority;
    private String threadId;
    private String nativeId;
    /**
     * Filled by setNativeId from the hex nativeId via MathUtil; setNativeIdDecimal can overwrite
     * it on its own.
     */
    private String nativeIdDecimal;
    
    private String addressSpace;
    private ThreadState state;
    private StackTrace stackTrace;
    
    /**
     * Null until the first add or set; adds append without checking for duplicates.
     */
    private List<Lock> heldLocks;
    //held locks that the thread is not also waiting on
    private List<Lock> exclusiveHeldLocks;
    private List<Lock> waitingLocks;

    /**
     * Cached after the first getCurrentMethodName call; uiCurrentMethodName below is cached the
     * same way.
     */
    private String currentMethodName;
    private String uiCurrentMethodName;
    private boolean isForcedFormatted;
    /**
     * Boxed so null can stand for a daemon flag that was never set.
     */
    private Boolean isDaemon;
    
    private Float avgCpu;
    private List<DataPoint<Float>> cpuStats;
    
    private Float avgMemory;
    private List<DataPoint<Float>> memoryStats;

    /**
     * Null both before the first addMatch and after clearMatches, so getMatches can return null
     * rather than an empty list.
     */
    private List<Match> matches;
    
    /**
     * Separator used in toVerboseString and basicId; for name main, threadId 0x1 and nativeId 0x2,
     * basicId yields main - threadId:0x1 - nativeId:0x2.
     */
    public static final String DELIMITER = " - ";
    /**
     * computeThreadId replaces every SINGLE_QUOTE with NO_QUOTE, so a name written as 'worker-1'
     * becomes worker-1.
     */
    public static final String SINGLE_QUOTE = "'";
    public static final String NO_QUOTE = "";
    
    public void clearMatches() {
        matches = null;
    }
    
    public void addMatch(Match match) {
        if (this.matches == null) {
            this.matches = new ArrayList<>();
        }
        this.matches.add(match);
    }
    
    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
        // The decimal form is derived only here, from the value passed to this call.
        this.nativeIdDecimal = MathUtil.convertHexToDecimal(nativeId);
    }
    
    public void addStackTraceLine(String line) {
        if (this.stackTrace == null) {
            this.stackTrace = new StackTrace();
        }
        this.stackTrace.addLine(line);
    }
    
    public void addheldLock(Lock lockId) {
        if (this.heldLocks == null) {
            this.heldLocks = new ArrayList<>();
        }
        this.heldLocks.add(lockId);
    }
    
    public void addHeldLocks(List<Lock> heldLocks) {
        // A null argument is ignored, but an empty list still turns a null heldLocks into an empty
        // list.
        if (heldLocks == null) {
            return;
        }
        
        if (this.heldLocks == null) {
            this.heldLocks = new ArrayList<>();
        }
        this.heldLocks.addAll(heldLocks);
    }
    
    public void addWaitingLock(Lock lockId) {
        if (this.waitingLocks == null) {
            this.waitingLocks = new ArrayList<>();
        }
        this.waitingLocks.add(lockId);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getSmartName());
        return sb.toString();
    }
    
    public String toVerboseString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.name).append(DELIMITER);
        sb.append("priority:").append(this.priority).append(DELIMITER);
        sb.append("threadId:").append(this.threadId).append(DELIMITER);
        sb.append("nativeId:").append(this.nativeId).append(DELIMITER);
        sb.append("addressSpace:").append(this.addressSpace).append(DELIMITER);
        sb.append("state:").append(this.state);
        
        // Null fields above print as null; the stack trace section appears only when a trace
        // exists.
        if (this.stackTrace != null) {
            sb.append("\nstackTrace:").append("\n").append(this.stackTrace);
        }
        return sb.toString();
    }
    
    public String basicId() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.name).append(DELIMITER);
        sb.append("threadId:").append(this.threadId).append(DELIMITER);
        sb.append("nativeId:").append(this.nativeId);
        return sb.toString();
    }

    public String getSmartName() {
        // Falls back from name to threadId to nativeId, reading the threadId field directly, so
        // the name-derived id from getThreadId is not used; with name and threadId null and
        // nativeId 0x1a it returns nativeId-0x1a.
        if (this.name != null) {
            return this.name;
        } else if (this.threadId != null) {
            return "threadId-"+ this.threadId;
        } else if (this.nativeId != null) {
            return "nativeId-"+this.nativeId;
        } else {
            return "unable to determine";
        }
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPriority() {
        return priority;
    }
    public void setPriority(String priority) {
        this.priority = priority;
    }
    public String getThreadId() {
        // A null or 0x0 id is replaced by the quote-stripped name and written back, so this getter
        // changes state; if no valid name exists the id stays null and the derivation is retried
        // on the next call.
        if (threadId == null || threadId.equals("0x0")) {
            this.threadId = computeThreadId();
        }
        return this.threadId;
    }
    
    private String computeThreadId() {
        if (!StringUtil.isValid(this.name)) {
            return null;
        }
        return this.name.replace(SINGLE_QUOTE, NO_QUOTE);
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
    public String getNativeId() {
        return nativeId;
    }
    public String getAddressSpace() {
        return addressSpace;
    }
    public void setAddressSpace(String addressSpace) {
        this.addressSpace = addressSpace;
    }

    public ThreadState getState() {
        return state;
    }

    public void setState(ThreadState state) {
        this.state = state;
    }

    public StackTrace getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(StackTrace stackTrace) {
        this.stackTrace = stackTrace;
    }

    public List<Lock> getExclusiveHeldLocks() {
        
        // Computed once and cached; while heldLocks is null the result stays null and is
        // recomputed on every call, and once cached, later lock changes are not seen.
        if (exclusiveHeldLocks == null) {
            computeExclusiveHeldLocks();
        }
        
        return exclusiveHeldLocks;
    }
    
    private void computeExclusiveHeldLocks() {
        
        if (heldLocks == null) {
            return;
        }
        
        if (waitingLocks == null) {
            // With no waiting locks the cache is the heldLocks list itself, so later addheldLock
            // calls show up here too.
            exclusiveHeldLocks = heldLocks;
            return;
        }
        
        exclusiveHeldLocks = new ArrayList<>();
        // Keeps held locks not found in waitingLocks by Lock's equals: held [A, B] with waiting
        // [B] gives [A].
        for (Lock heldLock : heldLocks) {
            if (!waitingLocks.contains(heldLock)) {
                exclusiveHeldLocks.add(heldLock);
            }
        }
    }
    
    public List<Lock> getHeldLocks() {
        return heldLocks;
    }

    public void setHeldLocks(List<Lock> holdingLocks) {
        // Neither this setter nor setWaitingLocks resets the exclusiveHeldLocks cache.
        this.heldLocks = holdingLocks;
    }

    public List<Lock> getWaitingLocks() {
        return waitingLocks;
    }

    public void setWaitingLocks(List<Lock> blockedLocks) {
        this.waitingLocks = blockedLocks;
    }

    public String getCurrentMethodName() {
        // Derived by ThreadUtil from this thread on the first call and cached;
        // setCurrentMethodName overrides the cached value.
        if (this.currentMethodName == null) {
            currentMethodName = ThreadUtil.getCurrentMethodName(this);
        }
        return currentMethodName;
    }
    
    public String getUICurrentMethodName() {
        if (this.uiCurrentMethodName == null) {
            uiCurrentMethodName = ThreadUtil.getUICurrentMethodName(this);
        }
        return uiCurrentMethodName;
    }

    public void setUICurrentMethodName(String uiCurrentMethodName) {
        this.uiCurrentMethodName = uiCurrentMethodName;
    }

    public void setCurrentMethodName(String currentMethodName) {
        this.currentMethodName = currentMethodName;
    }

    @Override
    public boolean equals(Object obj) {
        // Threads are equal when name, priority, thread id, native id and state all match; stack
        // trace, locks and CPU or memory data are not compared.
        FThread thatThread = (FThread)obj;

        if (this == obj) {
            return Boolean.TRUE;
        }

        if (thatThread == null) {
            return Boolean.FALSE;
        }

        if (!StringUtil.isEquals( this.name, thatThread.getName())) {
            return Boolean.FALSE;
        }

        if (!StringUtil.isEquals( this.priority, thatThread.getPriority() )) {
            return Boolean.FALSE;
        }

        // Both ids are read through getThreadId(), so a null or "0x0" id is first derived from
        // its thread's name.
        if (!StringUtil.isEquals( this.getThreadId(), thatThread.getThreadId() )) {
            return Boolean.FALSE;
        }

        if (!StringUtil.isEquals( this.nativeId, thatThread.getNativeId())) {
            return Boolean.FALSE;
        }

        // State is compared by reference with !=, so both must hold the same ThreadState instance
        // or both be null.
        if (this.state != thatThread.getState() ) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    public boolean isForcedFormatted() {
        return isForcedFormatted;
    }

    public void setForcedFormatted(boolean isForcedFormatted) {
        this.isForcedFormatted = isForcedFormatted;
    }

    public Boolean isDaemon() {
        return isDaemon;
    }

    public void setDaemon(Boolean isDaemon) {
        this.isDaemon = isDaemon;
    }

    public List<Match> getMatches() {
        return matches;
    }

    public void setMatches(List<Match> matches) {
        this.matches = matches;
    }

    public String getNativeIdDecimal() {
        return nativeIdDecimal;
    }

    public void setNativeIdDecimal(String nativeIdDecimal) {
        this.nativeIdDecimal = nativeIdDecimal;
    }

    public Float getAvgCPU() {
        return avgCpu;
    }

    public void setAvgCPU(Float cpu) {
        this.avgCpu = cpu;
    }

    public Float getAvgMemory() {
        return avgMemory;
    }

    public void setAvgMemory(Float memory) {
        this.avgMemory = memory;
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
}
