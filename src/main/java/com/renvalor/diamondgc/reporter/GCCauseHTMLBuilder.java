package com.renvalor.diamondgc.reporter;

/**
 * Section of the GC causes; the report view reads the causes from the result itself.
 */
public class GCCauseHTMLBuilder {
}
