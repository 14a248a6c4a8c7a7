package com.renvalor.common.entity;

/**
 * Operating system of the device an incident or its top output came from.
 */
public enum OSType {
	LINUX, MAC, WINDOWS
}
