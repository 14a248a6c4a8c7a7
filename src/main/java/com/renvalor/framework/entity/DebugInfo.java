/*
 * Mutable holder that groups diagnostic sections, each with a plain getter and setter and no
 * validation or other logic, plus system properties carried as a JSONObject. Every field stays
 * null until its setter is called, so readers must expect partly filled instances.
 */
package com.renvalor.framework.entity;

import org.json.JSONObject;

public class DebugInfo {
	private Memory memory;
	private OperatingSystem os;
	private ClassLoading classloading;
	private Compilation compilation;
	private Threading threading;
	private MemoryPool memoryPool;
	private Storage storage;
	private Saml saml;
	/**
	 * The setter keeps the JSONObject reference it is given, so later changes to that object show
	 * through the getter.
	 */
	private JSONObject systemProperties;
	
	public OperatingSystem getOs() {
		return os;
	}
	public void setOs(OperatingSystem os) {
		this.os = os;
	}
	public Memory getMemory() {
		return memory;
	}
	public void setMemory(Memory memory) {
		this.memory = memory;
	}
	public ClassLoading getClassloading() {
		return classloading;
	}
	public void setClassloading(ClassLoading classloading) {
		this.classloading = classloading;
	}
	public Compilation getCompilation() {
		return compilation;
	}
	public void setCompilation(Compilation compilation) {
		this.compilation = compilation;
	}
	public Threading getThreading() {
		return threading;
	}
	public void setThreading(Threading threading) {
		this.threading = threading;
	}
	public MemoryPool getMemoryPool() {
		return memoryPool;
	}
	public void setMemoryPool(MemoryPool memoryPool) {
		this.memoryPool = memoryPool;
	}
	public Storage getStorage() {
		return storage;
	}
	public void setStorage(Storage storage) {
		this.storage = storage;
	}
	public Saml getSaml() {
		return saml;
	}
	public void setSaml(Saml saml) {
		this.saml = saml;
	}
	public JSONObject getSystemProperties() {
		return systemProperties;
	}
	public void setSystemProperties(JSONObject systemProperties) {
		this.systemProperties = systemProperties;
	}
}
