package com.renvalor.heaphero.entity.web;

/**
 * Heap summary of a report. Fields stay null until an analysis engine fills them; totalCount (the
 * heap size) decides whether a report is written to disk.
 */
public class HeapStatsResponse {
	public String totalCount;
	public String objectCount;
	public String classCount;
	public String threadCount;
	public String classLoaders;
	public String gcRoots;
	public String compressedObjectPointers;
	public String identifierSize;
	public String wastedMemory;
	public String wastedMemoryJSON;
}
