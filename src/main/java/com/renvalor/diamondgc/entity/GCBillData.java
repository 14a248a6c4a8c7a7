/*
 * Holds one bill's fields for display, each set through its own setter with no checks across
 * fields. Nothing ties a FAILED status to a non-null failureReason, and nothing stops a PAID bill
 * from carrying one.
 */
package com.renvalor.diamondgc.entity;

import java.util.Date;


/**
 * One bill of a user, as the billing page lists it.
 */
public class GCBillData {
	private Date billingDate;
	private String product;
	private String planType;
	/**
	 * A whole number in a unit this class does not fix; it stays 0 if never set.
	 */
	private int amount;
	/**
	 * Null until set; PaymentStatus has only PAID and FAILED.
	 */
	private PaymentStatus status;
	private String invoiceNumber;
	private String failureReason;

	public Date getBillingDate() {
		return billingDate;
	}

	public void setBillingDate(Date billingDate) {
		this.billingDate = billingDate;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getPlanType() {
		return planType;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public PaymentStatus getStatus() {
		return status;
	}

	public void setStatus(PaymentStatus status) {
		this.status = status;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

}
