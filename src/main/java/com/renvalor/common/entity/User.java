/*
 * Mutable holder for one user account, which UserDAO.map fills from a row and UserDAO.insert
 * reads. It has no logic or validation, and every value, including the password and the external
 * account ids, is kept exactly as set.
 */
package com.renvalor.common.entity;

import com.renvalor.diamondgc.entity.GCThreshold;

/**
 * A user account (table user). Product plans are kept per product: userType (GCeasy), ftUserType
 * (fastThread) and hhUserType (heapHero).
 */
public class User {

	private int userId;
	private String name;
	private String email;
	private String password;
	private String phoneNum;
	private String enterprise;
	private UserType userType;
	private UserType ftUserType;
	private UserType hhUserType;
	private String linkedinId;
	private String twitterUserId;
	private String googleUserId;
	/**
	 * UserDAO.map fills this from cookie_id, but insert never writes it. UserDAO.updateCookieId
	 * changes the column directly, without this object.
	 */
	private String cookieId;
	/**
	 * UserDAO.updateStripeData writes a stripe_subscription_id column, but this class has no field
	 * for it, so a loaded User never carries that value.
	 */
	private String stripeCustomerId;
	private String stripeEmailId;
	/**
	 * The cloud limits are read from the table, as 0 when NULL, but no UserDAO insert or update
	 * writes them.
	 */
	private int gcCloudLimit;
	private int ftCloudLimit;
	/**
	 * UserDAO.map sets neither pictureURL nor gcThreshold, so both stay null on a loaded user
	 * until a caller sets them.
	 */
	private String pictureURL;
	private GCThreshold gcThreshold;

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getPhoneNum() { return phoneNum; }
	public void setPhoneNum(String phoneNum) { this.phoneNum = phoneNum; }
	public String getEnterprise() { return enterprise; }
	public void setEnterprise(String enterprise) { this.enterprise = enterprise; }
	public UserType getUserType() { return userType; }
	public void setUserType(UserType userType) { this.userType = userType; }
	public UserType getFtUserType() { return ftUserType; }
	public void setFtUserType(UserType ftUserType) { this.ftUserType = ftUserType; }
	public UserType getHhUserType() { return hhUserType; }
	public void setHhUserType(UserType hhUserType) { this.hhUserType = hhUserType; }
	public String getLinkedinId() { return linkedinId; }
	public void setLinkedinId(String linkedinId) { this.linkedinId = linkedinId; }
	public String getTwitterUserId() { return twitterUserId; }
	public void setTwitterUserId(String twitterUserId) { this.twitterUserId = twitterUserId; }
	public String getGoogleUserId() { return googleUserId; }
	public void setGoogleUserId(String googleUserId) { this.googleUserId = googleUserId; }
	public String getCookieId() { return cookieId; }
	public void setCookieId(String cookieId) { this.cookieId = cookieId; }
	public String getStripeCustomerId() { return stripeCustomerId; }
	public void setStripeCustomerId(String stripeCustomerId) { this.stripeCustomerId = stripeCustomerId; }
	public String getStripeEmailId() { return stripeEmailId; }
	public void setStripeEmailId(String stripeEmailId) { this.stripeEmailId = stripeEmailId; }
	public int getGcCloudLimit() { return gcCloudLimit; }
	public void setGcCloudLimit(int gcCloudLimit) { this.gcCloudLimit = gcCloudLimit; }
	public int getFtCloudLimit() { return ftCloudLimit; }
	public void setFtCloudLimit(int ftCloudLimit) { this.ftCloudLimit = ftCloudLimit; }
	public String getPictureURL() { return pictureURL; }
	public void setPictureURL(String pictureURL) { this.pictureURL = pictureURL; }
	/**
	 * These accessors spell GCThreshold in capitals, unlike getGcCloudLimit, so callers must use
	 * these exact names.
	 */
	public GCThreshold getGCThreshold() { return gcThreshold; }
	public void setGCThreshold(GCThreshold gcThreshold) { this.gcThreshold = gcThreshold; }
}
