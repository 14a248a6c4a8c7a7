/*
 * Enum with three constants: APP, HOST and MONTH.
 */
package com.renvalor.ycrash.entity;

public enum IncidentStatsType {
	APP, HOST, MONTH
}
