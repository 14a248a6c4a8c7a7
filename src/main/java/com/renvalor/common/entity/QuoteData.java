/*
 * Mutable holder for one quote request: contact details, seat count, product, comments and a
 * Status. It has no logic, so the int fields stay 0 and the other fields stay null until they are
 * set.
 */
package com.renvalor.common.entity;

/**
 * A quote request (table quote).
 */
public class QuoteData {

	private int id;
	private String name;
	private String email;
	private String country;
	private int seats;
	private String api;
	private String comments;
	private String product;
	private String phoneNum;
	/**
	 * Status declares only NEW, and its lineantValueOf matches text case-insensitively and returns
	 * null for anything else. Filled that way, this field holds either NEW or null.
	 */
	private Status status;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public int getSeats() { return seats; }
	public void setSeats(int seats) { this.seats = seats; }
	public String getApi() { return api; }
	public void setApi(String api) { this.api = api; }
	public String getComments() { return comments; }
	public void setComments(String comments) { this.comments = comments; }
	public String getProduct() { return product; }
	public void setProduct(String product) { this.product = product; }
	public String getPhoneNum() { return phoneNum; }
	public void setPhoneNum(String phoneNum) { this.phoneNum = phoneNum; }
	public Status getStatus() { return status; }
	public void setStatus(Status status) { this.status = status; }
}
