package com.renvalor.ycrash.entity.notes;

import com.renvalor.common.entity.OSType;

/**
 * Contents of an incident's notes.txt: the error counts of the GC, thread dump and heap analyses
 * the user's tags, the device's CPU and memory use, and the incident, JVM and device counts.
 */
public class Notes {

	private int gcError;
	private int tdError;
	private int heapError;
	private String tags;
	private String cpu;
	private String memory;
	private OSType osType;
	private int IC;
	private int JC;
	private int DC;

	public void setGcError(int gcError) {
		this.gcError = gcError;
	}

	public void setTdError(int tdError) {
		this.tdError = tdError;
	}

	public void setHeapError(int heapError) {
		this.heapError = heapError;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	/**
	 * True when any of the application analyses (GC, thread dump, heap) reported a problem.
	 */
	public Boolean isAppError() {
		return gcError > 0 || tdError > 0 || heapError > 0;
	}

	public String getCPU() {
		return cpu;
	}

	public void setCPU(String cpu) {
		this.cpu = cpu;
	}

	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public OSType getOSType() {
		return osType;
	}

	public void setOSType(OSType osType) {
		this.osType = osType;
	}

	public int getIC() {
		return IC;
	}

	public void setIC(int iC) {
		IC = iC;
	}

	public int getJC() {
		return JC;
	}

	public void setJC(int jC) {
		JC = jC;
	}

	public int getDC() {
		return DC;
	}

	public void setDC(int dC) {
		DC = dC;
	}
}
