package com.renvalor.common.entity;

/**
 * A contact a user made with the team, e.g. a demo request (table user_touch).
 */
public class UserTouch {

	private int userId;
	private String product;
	private TouchType touchType;
	private String comments;

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getProduct() { return product; }
	public void setProduct(String product) { this.product = product; }
	public TouchType getTouchType() { return touchType; }
	public void setTouchType(TouchType touchType) { this.touchType = touchType; }
	public String getComments() { return comments; }
	public void setComments(String comments) { this.comments = comments; }
}
