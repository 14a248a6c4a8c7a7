/*
 * Three problem grades with no data; their ordinal order is the declared one: FATAL, SEVERE,
 * WARNING.
 */
package com.renvalor.framework.api.pojo;

public enum ProblemLevel {

	FATAL, SEVERE, WARNING

}
