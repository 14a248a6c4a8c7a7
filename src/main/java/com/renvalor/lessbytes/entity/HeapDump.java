/*
 * Collects the parsed memory units in input order. The list starts empty rather than null, and
 * setMemoryUnits replaces it outright.
 */
package com.renvalor.lessbytes.entity;

import java.util.ArrayList;
import java.util.List;

public class HeapDump {

    private List<MemoryUnit> memoryUnits = new ArrayList<MemoryUnit>();

    public void addMemoryUnit(MemoryUnit memoryUnit) {
        this.memoryUnits.add(memoryUnit);
    }

    public List<MemoryUnit> getMemoryUnits() {
        return this.memoryUnits;
    }

    public void setMemoryUnits(List<MemoryUnit> memoryUnits) {
        this.memoryUnits = memoryUnits;
    }
}
