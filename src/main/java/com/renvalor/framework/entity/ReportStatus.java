package com.renvalor.framework.entity;

/**
 * Status of a stored report; the code is what the report tables keep.
 */
public enum ReportStatus {

	GOOD(1), DETECTED_PROBLEMS(2), SHORT_DURATION(3), FAILED_TO_PARSE(4);

	private int code;

	ReportStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
