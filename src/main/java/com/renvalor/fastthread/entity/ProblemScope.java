package com.renvalor.fastthread.entity;

/** Whether a problem lies in the application or in the device it runs on. */
public enum ProblemScope {
	APP, DEVICE
}
