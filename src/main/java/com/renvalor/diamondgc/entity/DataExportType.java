package com.renvalor.diamondgc.entity;

/**
 * The data sets the data exporter can hand out, by constant name.
 */
public enum DataExportType {
	GC_DURATION
}
