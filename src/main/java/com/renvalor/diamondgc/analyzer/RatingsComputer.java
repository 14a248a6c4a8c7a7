/*
 * Keeps a star-rating summary and the commented reviews in a shared static ReviewsModel. A timer
 * rebuilds it every ten minutes, and getReviewsModel rebuilds it on demand when the recompute flag
 * is set or no model exists yet. Each rebuild runs under the class lock and replaces the volatile
 * model in one assignment, so readers see either the old model or the new one.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.dao.ReviewDAO;
import com.renvalor.diamondgc.entity.Review;
import com.renvalor.diamondgc.entity.ReviewsModel;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RatingsComputer {
	
	private static final Logger s_logger = LogManager.getLogger(RatingsComputer.class);
	private static ReviewDAO reviewDAO = new ReviewDAO();
	public static volatile ReviewsModel reviewsModel;
	private static volatile boolean isRecompute = Boolean.TRUE;
	private static final Timer timer = new Timer();
	public static final int FREQUENCY = 10 * 60 * 1000;
	
	static {
		// Re-compute the review every 10 minutes
		timer.schedule(new ReviewBuilderTask(), 1, FREQUENCY);
	}
	
	private static class ReviewBuilderTask extends TimerTask {

		@Override
		public void run() {
			computeReviewsModel();		
		}
		
	}
	
	/**
	 * Counts reviews per star rating and copies the counts for ratings 1 to 5 into a fresh model,
	 * ignoring any other rating. A null rating list or any exception leaves the previous model in
	 * place.
	 */
	public static synchronized void computeReviewsModel() {
		
		try {
			ReviewsModel newReviewsModel = new ReviewsModel();
			List<Review> starRatingsreviews = reviewDAO.selectAllStarRatings();
			if (starRatingsreviews == null) {
				return;
			}
			Map<Integer, Long> ratingsMap = new HashMap<Integer, Long>();
			for (Review review : starRatingsreviews) {
				Integer key = review.getStarRating();
				Long count = ratingsMap.get(key);
				if (count == null) {
					count = new Long(0);
				}
				ratingsMap.put(key, ++count);
			}

			Long count = ratingsMap.get(5);
			if (count != null) {
				newReviewsModel.setStarRating5(count);
			}
			count = ratingsMap.get(4);
			if (count != null) {
				newReviewsModel.setStarRating4(count);
			}
			count = ratingsMap.get(3);
			if (count != null) {
				newReviewsModel.setStarRating3(count);
			}
			count = ratingsMap.get(2);
			if (count != null) {
				newReviewsModel.setStarRating2(count);
			}
			count = ratingsMap.get(1);
			if (count != null) {
				newReviewsModel.setStarRating1(count);
			}

			// Set the reviews that carry comments
			List<Review> reviewsWithComment = reviewDAO.selectAllComments();
			newReviewsModel.setReviewsWithComment(reviewsWithComment);

			reviewsModel = newReviewsModel;
		} catch (Exception e) {
			s_logger.error("Failed to compute Review Model, because of: " + ExceptionUtil.getDetails(e));
		}
		
	}
	
	/**
	 * Replaces the static DAO used by every instance and by the timer task.
	 */
	public void setReviewDAO(ReviewDAO reviewDAO) {
		RatingsComputer.reviewDAO = reviewDAO;
	}
	
	public ReviewsModel getReviewsModel() {
		synchronized (RatingsComputer.class) {
			// The flag is cleared before the rebuild, so after a failed rebuild a later call
			// retries only while reviewsModel is still null.
			if (isRecompute || reviewsModel == null) {
				s_logger.info("Recomputing the Reviews");
				isRecompute = Boolean.FALSE;
				computeReviewsModel();
			}
		}
		// This read happens after the lock is released, so it may return a model the timer has
		// already published.
		return reviewsModel;
	}
	
	public static void setRecompute(boolean isRecompute) {
		RatingsComputer.isRecompute = isRecompute;
	}
}
