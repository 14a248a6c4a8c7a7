/*
 * Public fields for thread dump, heap size and system property text, with flags telling whether
 * each was found.
 */
package com.renvalor.heaphero.entity.web;

public class EverythingElseResponse {
	public String threadReportHyperlinkContent;

	public boolean isThreadDumpAvailable;
	public String textThreadDump;
	public String htmlThreadDump; 

	public String heapSizeConfig;
	public String systemProperties;
	public boolean isSystemPropertiesDetected;
}
