/*
 * Marks a bill's payment as paid or failed; GCBillData holds one.
 */
package com.renvalor.diamondgc.entity;

public enum PaymentStatus {
	PAID, FAILED
}
