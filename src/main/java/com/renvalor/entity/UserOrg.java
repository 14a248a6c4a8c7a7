/*
 * Bean for one team member as read from user_org joined with user and org: the ids, the member's
 * name and email, the team name, an admin flag and the invitation status.
 */
package com.renvalor.entity;

/**
 * A user's membership in a team (table user_org, joined with user and org).
 */
public class UserOrg {

	private int userId;
	private int orgId;
	private String name;
	private String email;
	private String orgName;
	private boolean ycAdmin;
	/**
	 * Kept as text, for the same column whose values UserInvitationType names.
	 */
	private String invitationStatus;

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getOrgId() { return orgId; }
	public void setOrgId(int orgId) { this.orgId = orgId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getOrgName() { return orgName; }
	public void setOrgName(String orgName) { this.orgName = orgName; }
	public boolean isYCAdmin() { return ycAdmin; }
	public void setYCAdmin(boolean ycAdmin) { this.ycAdmin = ycAdmin; }
	public String getInvitationStatus() { return invitationStatus; }
	public void setInvitationStatus(String invitationStatus) { this.invitationStatus = invitationStatus; }
}
