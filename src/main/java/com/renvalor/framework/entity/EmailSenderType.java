/*
 * Two mail routes, SMTP or AWS; the constants carry no data.
 */
package com.renvalor.framework.entity;

public enum EmailSenderType {

	SMTP, AWS

}
