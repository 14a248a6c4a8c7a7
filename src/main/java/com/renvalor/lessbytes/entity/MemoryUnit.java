/*
 * Base record shared by class, object, array and root units: an address wrapped in MemoryAddress,
 * a class name, a trace number and a size. The fields are protected so subclass constructors can
 * assign them directly.
 */
package com.renvalor.lessbytes.entity;

public class MemoryUnit {
    protected MemoryAddress address;
    protected String className;
    protected int trace;
    protected int size;

    public MemoryUnit() {
    }

    /**
     * Leaves size at 0; the four-argument constructor chains here and then sets the size.
     */
    public MemoryUnit(String address, String className, int trace) {
        this.address = new MemoryAddress(address);
        this.className = className;
        this.trace = trace;
    }

    public MemoryUnit(String address, String className, int trace, int size) {
        this(address, className, trace);
        this.size = size;
    }

    public MemoryAddress getAddress() {
        return address;
    }

    public void setAddress(MemoryAddress address) {
        this.address = address;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String classType) {
        this.className = classType;
    }

    public int getTrace() {
        return trace;
    }

    public void setTrace(int trace) {
        this.trace = trace;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
