/*
 * Holds one user's upload counters: for each of two products, gc and ft, a web count and an API
 * count, each with the time it was last updated. ReportUploadTrackerDAO fills only the fields
 * whose columns a select returns, so the rest stay 0 or null.
 */
package com.renvalor.common.entity;

import java.util.Date;

/**
 * Upload counts of a user per product and channel (table report_upload_tracker).
 */
public class ReportUploadTrackerData {

	private int userId;
	private int gcWebUploadCount;
	/**
	 * The dates are java.util.Date values. The DAO stores the Timestamps it reads here and
	 * converts each back to a Timestamp with the same milliseconds on insert, keeping null as
	 * null.
	 */
	private Date gcWebLastUpdated;
	private int gcAPIUploadCount;
	private Date gcApiLastUpdated;
	private int ftWebUploadCount;
	private Date ftWebLastUpdated;
	private int ftAPIUploadCount;
	private Date ftApiLastUpdated;

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getGcWebUploadCount() { return gcWebUploadCount; }
	public void setGcWebUploadCount(int gcWebUploadCount) { this.gcWebUploadCount = gcWebUploadCount; }
	public Date getGcWebLastUpdated() { return gcWebLastUpdated; }
	public void setGcWebLastUpdated(Date gcWebLastUpdated) { this.gcWebLastUpdated = gcWebLastUpdated; }
	public int getGcAPIUploadCount() { return gcAPIUploadCount; }
	/**
	 * The API counters are spelled with a capital API in their accessor names, while the dates use
	 * Api. Callers must use each spelling exactly as it stands.
	 */
	public void setGcAPIUploadCount(int gcAPIUploadCount) { this.gcAPIUploadCount = gcAPIUploadCount; }
	public Date getGcApiLastUpdated() { return gcApiLastUpdated; }
	public void setGcApiLastUpdated(Date gcApiLastUpdated) { this.gcApiLastUpdated = gcApiLastUpdated; }
	public int getFtWebUploadCount() { return ftWebUploadCount; }
	public void setFtWebUploadCount(int ftWebUploadCount) { this.ftWebUploadCount = ftWebUploadCount; }
	public Date getFtWebLastUpdated() { return ftWebLastUpdated; }
	public void setFtWebLastUpdated(Date ftWebLastUpdated) { this.ftWebLastUpdated = ftWebLastUpdated; }
	public int getFtAPIUploadCount() { return ftAPIUploadCount; }
	public void setFtAPIUploadCount(int ftAPIUploadCount) { this.ftAPIUploadCount = ftAPIUploadCount; }
	public Date getFtApiLastUpdated() { return ftApiLastUpdated; }
	public void setFtApiLastUpdated(Date ftApiLastUpdated) { this.ftApiLastUpdated = ftApiLastUpdated; }
}
