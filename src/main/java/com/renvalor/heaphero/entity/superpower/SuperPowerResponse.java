/*
 * Holds the built-in analysis result as a status flag, a message and ErrorData, plus one
 * PaginationResponse per report section, from heap settings to objects waiting for finalization.
 * Sections are filled one at a time through setters; only the status and the error data can be
 * read back from this class.
 */
package com.renvalor.heaphero.entity.superpower;

import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.heaphero.entity.ErrorData;

/**
 * The paged heap dump report of the built-in analysis: a page of rows per section.
 */
public class SuperPowerResponse {
	private Boolean status;
	private String message;
	/**
	 * The same ErrorData type that EATResponse carries.
	 */
	private ErrorData errorData;
	private PaginationResponse heapSetting;
	/**
	 * Each section field stays null until its setter runs, so an unset section is null rather than
	 * an empty page.
	 */
	private PaginationResponse duplicateString;
	private PaginationResponse duplicateObject;
	private PaginationResponse duplicatePrimitiveArray;
	private PaginationResponse inefficientCollection;
	private PaginationResponse inefficientObjectArray;
	private PaginationResponse inefficientPrimitiveArray;
	private PaginationResponse objectHeader;
	private PaginationResponse boxedNumber;
	private PaginationResponse objectWaitingForFinalization;

	/**
	 * Boolean.TRUE.equals turns a never-set null status into false, so an unfinished response
	 * reads as failed.
	 */
	public boolean getStatus() {
		return Boolean.TRUE.equals(status);
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Null until setErrorData is called.
	 */
	public ErrorData getErrorData() {
		return errorData;
	}

	public void setErrorData(ErrorData errorData) {
		this.errorData = errorData;
	}

	public void setHeapSetting(PaginationResponse heapSetting) {
		this.heapSetting = heapSetting;
	}

	public void setDuplicateString(PaginationResponse duplicateString) {
		this.duplicateString = duplicateString;
	}

	public void setDuplicateObject(PaginationResponse duplicateObject) {
		this.duplicateObject = duplicateObject;
	}

	public void setDuplicatePrimitiveArray(PaginationResponse duplicatePrimitiveArray) {
		this.duplicatePrimitiveArray = duplicatePrimitiveArray;
	}

	public void setInefficientCollection(PaginationResponse inefficientCollection) {
		this.inefficientCollection = inefficientCollection;
	}

	public void setInefficientObjectArray(PaginationResponse inefficientObjectArray) {
		this.inefficientObjectArray = inefficientObjectArray;
	}

	public void setInefficientPrimitiveArray(PaginationResponse inefficientPrimitiveArray) {
		this.inefficientPrimitiveArray = inefficientPrimitiveArray;
	}

	public void setObjectHeader(PaginationResponse objectHeader) {
		this.objectHeader = objectHeader;
	}

	public void setBoxedNumber(PaginationResponse boxedNumber) {
		this.boxedNumber = boxedNumber;
	}

	public void setObjectWaitingForFinalization(PaginationResponse objectWaitingForFinalization) {
		this.objectWaitingForFinalization = objectWaitingForFinalization;
	}
}
