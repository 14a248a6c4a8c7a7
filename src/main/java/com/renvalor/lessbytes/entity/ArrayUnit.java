/*
 * Holds one parsed array: a declared element count plus the element addresses, which are appended
 * one line at a time, on top of the inherited unit fields.
 */
package com.renvalor.lessbytes.entity;

import java.util.ArrayList;
import java.util.List;

public class ArrayUnit extends MemoryUnit {
    private int elementsCount;
    private List<MemoryAddress> elementsAddress;

    /**
     * The list is created on first add, so it stays null for an array with no element lines;
     * elementsCount is set separately and is not derived from the list.
     */
    public void addElementAddress(MemoryAddress elementAddress) {
        if (this.elementsAddress == null) {
            this.elementsAddress = new ArrayList<MemoryAddress>();
        }
        this.elementsAddress.add(elementAddress);
    }

    public int getElementsCount() {
        return elementsCount;
    }

    public void setElementsCount(int elementsCount) {
        this.elementsCount = elementsCount;
    }

    public List<MemoryAddress> getElementsAddress() {
        return elementsAddress;
    }

    public void setElementsAddress(List<MemoryAddress> elementsAddress) {
        this.elementsAddress = elementsAddress;
    }
}
