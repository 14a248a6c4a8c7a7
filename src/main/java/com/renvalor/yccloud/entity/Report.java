package com.renvalor.yccloud.entity;

/**
 * An incident report of a team (table yc_report), found by its ou, de and ts.
 */
public class Report {

	private int reportId;
	private int userId;
	private int orgId;
	private String ou;
	private String de;
	private String ts;

	public void setReportId(int reportId) { this.reportId = reportId; }
	public void setUserId(int userId) { this.userId = userId; }
	public void setOrgId(int orgId) { this.orgId = orgId; }
	public void setOu(String ou) { this.ou = ou; }
	public void setDe(String de) { this.de = de; }
	public void setTs(String ts) { this.ts = ts; }
}
