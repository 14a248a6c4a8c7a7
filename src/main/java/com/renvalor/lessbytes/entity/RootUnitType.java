/*
 * Declares four constants with no fields or behaviour of their own.
 */
package com.renvalor.lessbytes.entity;

public enum RootUnitType {
    JNI,
    SYSTEM_CLASS,
    THREAD,
    JAVA
}
