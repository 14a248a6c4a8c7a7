/*
 * Holds one organisation's settings as a mutable bean: a flag plus text for masking heap data and
 * for the headline, plain flags for dump downloads and report deletion, and a string for admin
 * member access.
 */
package com.renvalor.yccloud.entity;

public class YCAppsettings {

	private int orgid;
	
	/**
	 * Status and text fields come in pairs, matching the boolean-and-string shape that
	 * AppSettingsProperty takes in AppSettings.
	 */
	private boolean maskHeapDataStatus;
	private String maskHeapDataText;
	
	private boolean headLineStatus;
	private String headLineStatusText;
		
	private boolean downloadDumpStatus;
	
	private boolean deleteReportStatus;
	
	/**
	 * Kept as free text; this class checks no format.
	 */
	private String adminMemberAccess;
	
	/**
	 * Leaves orgid at 0, every flag false and every string null until the setters run.
	 */
	public YCAppsettings() {
	}

	
	/**
	 * Arguments are positional and several share a type, so swapping two booleans or two strings
	 * compiles and silently stores values in the wrong fields; keep callers in this order.
	 */
	public YCAppsettings(int orgid, boolean maskHeapDataStatus, String maskHeapDataText, boolean headLineStatus,
			String headLineStatusText, boolean downloadDumpStatus, boolean deleteReportStatus,String adminMemberAccess) {
		
		this.orgid = orgid;
		this.maskHeapDataStatus = maskHeapDataStatus;
		this.maskHeapDataText = maskHeapDataText;
		this.headLineStatus = headLineStatus;
		this.headLineStatusText = headLineStatusText;
		this.downloadDumpStatus = downloadDumpStatus;
		this.deleteReportStatus = deleteReportStatus;
		this.adminMemberAccess = adminMemberAccess;
	}

	public String getAdminMemberAccess() {
		return adminMemberAccess;
	}


	public void setAdminMemberAccess(String admin_member_access) {
		this.adminMemberAccess = admin_member_access;
	}


	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public boolean getMaskHeapDataStatus() {
		return maskHeapDataStatus;
	}

	public void setMaskHeapDataStatus(boolean maskHeapDataStatus) {
		this.maskHeapDataStatus = maskHeapDataStatus;
	}


	public String getMaskHeapDataText() {
		return maskHeapDataText;
	}


	public void setMaskHeapDataText(String maskHeapDataText) {
		this.maskHeapDataText = maskHeapDataText;
	}


	public boolean getHeadLineStatus() {
		return headLineStatus;
	}


	public void setHeadLineStatus(boolean headLineStatus) {
		this.headLineStatus = headLineStatus;
	}


	public String getHeadLineStatusText() {
		return headLineStatusText;
	}


	public void setHeadLineStatusText(String headLineStatusText) {
		this.headLineStatusText = headLineStatusText;
	}


	public boolean getDownloadDumpStatus() {
		return downloadDumpStatus;
	}


	public void setDownloadDumpStatus(boolean downloadDumpStatus) {
		this.downloadDumpStatus = downloadDumpStatus;
	}


	public boolean getDeleteReportStatus() {
		return deleteReportStatus;
	}


	public void setDeleteReportStatus(boolean deleteReportStatus) {
		this.deleteReportStatus = deleteReportStatus;
	}
}
