/*
 * Payload whose private field names become the JSON keys when Gson serialises it; there are only
 * setters, so it is filled field by field and then handed whole to the serialiser. Renaming a
 * field changes the key receivers see. Unset strings stay null, which Gson's default settings
 * omit, and both issue counts default to 0.
 */
package com.renvalor.ycrash.entity;

/**
 * The generic webhook payload of an incident (serialised with Gson).
 */
public class yCrashIncident {

	private String app;
	private String device;
	private String timeStamp;
	private String cpu;
	private String memory;
	private String tags;
	private int appIssuesCount;
	private int deviceIssuesCount;
	private String incidentReportURL;

	public void setApp(String app) {
		this.app = app;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setAppIssuesCount(int appIssuesCount) {
		this.appIssuesCount = appIssuesCount;
	}

	public void setDeviceIssuesCount(int deviceIssuesCount) {
		this.deviceIssuesCount = deviceIssuesCount;
	}

	public void setIncidentReportURL(String incidentReportURL) {
		this.incidentReportURL = incidentReportURL;
	}
}
