/*
 * Holds the key=value fields read from an incident's metadata file, filled through the setters.
 * Host name, process id and app name also have getters, which incident search uses to match a
 * word; the other fields are write-only here.
 */
package com.renvalor.ycrash.entity.metadata;

/**
 * Contents of an incident's metadata.txt (key=value lines, see MetaDataParser).
 */
public class MetaData {

	private String hostName;
	private String processId;
	private String appName;
	private String whoami;
	private String timeStamp;
	private String javaVersion;
	private String osVersion;
	/**
	 * Stays 0 when no CPU count was set; the strings stay null.
	 */
	private int cpuCount;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setWhoami(String whoami) {
		this.whoami = whoami;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public void setOSVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}
}
