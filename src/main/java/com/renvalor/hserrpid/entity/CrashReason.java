package com.renvalor.hserrpid.entity;

import com.renvalor.hserrpid.ReasonType;

/** A crash reason of an hs_err_pid analysis: its type and its text. */
public class CrashReason {
	private final ReasonType reasonType;
	private final String reasonText;

	public CrashReason(ReasonType reasonType, String reasonText) {
		this.reasonType = reasonType;
		this.reasonText = reasonText;
	}

	public ReasonType getReasonType() {
		return reasonType;
	}

	public String getReasonText() {
		return reasonText;
	}
}
