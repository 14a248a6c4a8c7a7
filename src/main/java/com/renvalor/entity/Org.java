package com.renvalor.entity;

/**
 * A team (table org). userOrg is the signed-in user's membership in it, when read with it.
 */
public class Org {

	private int orgId;
	private String orgName;
	private UserOrg userOrg;

	public int getOrgId() { return orgId; }
	public void setOrgId(int orgId) { this.orgId = orgId; }
	public String getOrgName() { return orgName; }
	public void setOrgName(String orgName) { this.orgName = orgName; }
	public UserOrg getUserOrg() { return userOrg; }
	public void setUserOrg(UserOrg userOrg) { this.userOrg = userOrg; }
}
