package com.renvalor.framework.entity;

/** One section of DebugInfo. */
public class OperatingSystem {
}
