/*
 * Mutable holder for one payment row's user id and active flag. isActive boxes the primitive
 * field, so it never returns null.
 */
package com.renvalor.academy.entity;

/** A row of academy_payment. */
public class AcademyPaymentData {
	private int userId;
	private boolean active;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public Boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
