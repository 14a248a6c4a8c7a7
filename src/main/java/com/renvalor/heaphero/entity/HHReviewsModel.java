/*
 * Carries review statistics: a separate count for each star rating from one to five, plus the list
 * of reviews that have a comment. Values are stored as given, with no range checks and no
 * consistency check between the counts and the list.
 */
package com.renvalor.heaphero.entity;

import java.util.List;

public class HHReviewsModel {

	private long starRating5;
	private long starRating4;
	private long starRating3;
	private long starRating2;
	private long starRating1;

	/**
	 * Null until setReviewsWithComment is called; the setter keeps the caller's list reference.
	 */
	private List<HHReview> reviewsWithComment;

	public long getStarRating5() {
		return starRating5;
	}

	public void setStarRating5(long starRating5) {
		this.starRating5 = starRating5;
	}

	public long getStarRating4() {
		return starRating4;
	}

	public void setStarRating4(long starRating4) {
		this.starRating4 = starRating4;
	}

	public long getStarRating3() {
		return starRating3;
	}

	public void setStarRating3(long starRating3) {
		this.starRating3 = starRating3;
	}

	public long getStarRating2() {
		return starRating2;
	}

	public void setStarRating2(long starRating2) {
		this.starRating2 = starRating2;
	}

	public long getStarRating1() {
		return starRating1;
	}

	public void setStarRating1(long starRating1) {
		this.starRating1 = starRating1;
	}

	public List<HHReview> getReviewsWithComment() {
		return reviewsWithComment;
	}

	public void setReviewsWithComment(List<HHReview> reviewsWithComment) {
		this.reviewsWithComment = reviewsWithComment;
	}

}
