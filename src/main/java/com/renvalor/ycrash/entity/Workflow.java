package com.renvalor.ycrash.entity;

/**
 * Which storage tree an incident belongs to: the RCA incidents or the m3 monitoring data.
 */
public enum Workflow {
	RCA, M3
}
