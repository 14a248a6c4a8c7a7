/*
 * Plain mutable holder for one ac_content row, with no logic of its own.
 */
package com.renvalor.academy.entity;

import java.sql.Timestamp;

/** A row of ac_content. */
public class AcademyContent {
	private int acContentId;
	private Integer userId;
	private String contentType;
	private String content;
	private Timestamp lastUpdated;

	public int getAcContentId() {
		return acContentId;
	}

	public void setAcContentId(int acContentId) {
		this.acContentId = acContentId;
	}

	public Integer getUserId() {
		return userId;
	}

	/**
	 * userId is an Integer but its setter takes an int. getUserId returns null until this setter
	 * is called, and after that the field can't be set back to null.
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Timestamp getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
