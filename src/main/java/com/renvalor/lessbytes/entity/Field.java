package com.renvalor.lessbytes.entity;

/**
 * A field of a class or object entry: its name, the address it points to, and whether it is
 * static.
 */
public class Field {
    private final String name;
    private final MemoryAddress value;
    private final Boolean isStatic;

    public Field(String name, MemoryAddress value, Boolean isStatic) {
        this.name = name;
        this.value = value;
        this.isStatic = isStatic;
    }

    public String getName() {
        return name;
    }

    public MemoryAddress getValue() {
        return value;
    }

    public Boolean isStatic() {
        return isStatic;
    }
}
