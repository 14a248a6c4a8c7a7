/*
 * Describes one root record, with its kind stored as free text plus a thread id and a frame
 * number. The root parser uses the no-argument constructor and fills the unit through setters.
 */
package com.renvalor.lessbytes.entity;

/**
 * These are the "root Memory Unit" of Java Heap Dump
 */
public class RootUnit extends MemoryUnit {

    private String rootUnitType;
    private String threadId;
    private int frameId;

    /**
     * Assigns the address directly from the string and leaves className, trace and size at their
     * defaults.
     */
    public RootUnit(String address, String rootUnitType, String threadId,
                    int frameId) {
        this.address = new MemoryAddress(address);
        this.rootUnitType = rootUnitType;
        this.threadId = threadId;
        this.frameId = frameId;
    }

    public RootUnit() {
    }

    public String getRootUnitType() {
        return rootUnitType;
    }

    public void setRootUnitType(String rootUnitType) {
        this.rootUnitType = rootUnitType;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }
}
