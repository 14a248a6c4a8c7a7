/*
 * Enum with three constants: SUCCESS, FAULT and NO_DATA.
 */
package com.renvalor.ycrash.entity;

public enum ResultType {
	SUCCESS, FAULT, NO_DATA
}
