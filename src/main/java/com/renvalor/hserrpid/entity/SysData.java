/*
 * Four text fields, each null until its setter runs. HsErrPid creates a single instance and hands
 * it out, so the object is filled in place.
 */
package com.renvalor.hserrpid.entity;

/** The SYSTEM section of an hs_err_pid file. */
public class SysData {
	private String os;
	private String cpu;
	private String memory;
	private String vmInfo;

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public String getVmInfo() {
		return vmInfo;
	}

	public void setVmInfo(String vmInfo) {
		this.vmInfo = vmInfo;
	}
}
