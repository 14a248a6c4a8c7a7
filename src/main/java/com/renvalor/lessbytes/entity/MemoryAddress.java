package com.renvalor.lessbytes.entity;

/**
 * An address of the heap dump as written in it (hexadecimal text, e.g. "50000c08").
 */
public class MemoryAddress {
    private final String address;

    public MemoryAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address;
    }
}
