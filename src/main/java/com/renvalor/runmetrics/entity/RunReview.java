/*
 * Plain bean for one review row, with a setter and getter per column so a data layer can fill it
 * field by field.
 */
package com.renvalor.runmetrics.entity;

import java.sql.Date;

/** A row of run_review. */
public class RunReview {
	/**
	 * id and starRating are primitives and read 0 until set; the other fields stay null until set.
	 */
	private long id;
	private String txnId;
	private int starRating;
	private String email;
	private String comment;
	/**
	 * Typed as java.sql.Date, the JDBC date type, so values can pass to and from a result set
	 * without conversion.
	 */
	private Date timeStamp;
	private String filePath;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTxnId() {
		return txnId;
	}

	public void setTxnId(String txnId) {
		this.txnId = txnId;
	}

	public int getStarRating() {
		return starRating;
	}

	public void setStarRating(int starRating) {
		this.starRating = starRating;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
