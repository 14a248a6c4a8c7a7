/*
 * One thread entry. The five-argument constructor fills every field; the one-argument constructor
 * sets only the name and leaves the rest null.
 */
package com.renvalor.hserrpid.entity;

/** A thread line of an hs_err_pid file. */
public class HsErrPidThread {
	private String pointer;
	private String threadType;
	private String name;
	private String state;
	private String nativeThreadId;

	/**
	 * Used when only a name is known, so getThreadType, getState and getNativeThreadId then return
	 * null.
	 */
	public HsErrPidThread(String name) {
		this.name = name;
	}

	public HsErrPidThread(String pointer, String threadType, String name, String state, String nativeThreadId) {
		this.pointer = pointer;
		this.threadType = threadType;
		this.name = name;
		this.state = state;
		this.nativeThreadId = nativeThreadId;
	}

	public String getThreadType() {
		return threadType;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getNativeThreadId() {
		return nativeThreadId;
	}
}
