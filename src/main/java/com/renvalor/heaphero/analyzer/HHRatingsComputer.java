/*
 * Keeps an in-memory summary of review star counts and commented reviews, rebuilt from the review
 * DAO. A class-wide timer is started when the class loads; it runs the rebuild 1 ms later and then
 * every ten minutes. getReviewsModel also rebuilds on demand when the recompute flag is set or no
 * model exists yet. Each rebuild fills a fresh model and publishes it with one write to the
 * volatile static field, so readers see either the old model or the finished new one.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.heaphero.dao.HHReviewDAO;
import com.renvalor.heaphero.entity.HHReview;
import com.renvalor.heaphero.entity.HHReviewsModel;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HHRatingsComputer  {
	
	private static final Logger s_logger = LogManager.getLogger(HHRatingsComputer.class);
	private static HHReviewDAO reviewDAO = new HHReviewDAO();
	public static volatile HHReviewsModel reviewsModel;
	private static volatile boolean isRecompute = Boolean.TRUE;
	private static final Timer timer = new Timer();
	/**
	 * Milliseconds: 10 × 60 × 1000 = 600,000, i.e. ten minutes between timer runs.
	 */
	public static final int FREQUENCY = 10 * 60 * 1000;
	static {
		timer.schedule(new ReviewBuilderTask(), 1, FREQUENCY);
	}
	
	private static class ReviewBuilderTask extends TimerTask {

		@Override
		public void run() {
			HHRatingsComputer.computeReviewsModel();
		}
	}
	
	/**
	 * Synchronized on the class, so timer and on-demand rebuilds run one at a time. A null rating
	 * list or any exception leaves the previous model in place.
	 */
	public static synchronized void computeReviewsModel() {
		try {
			HHReviewsModel newReviewsModel = new HHReviewsModel();
			List<HHReview> starRatingsreviews = reviewDAO.selectAllStarRatings();
			if (starRatingsreviews == null) {
				return;
			}
			Map<Integer, Long> ratingsMap = new HashMap<Integer, Long>();
			// Tallies reviews per star value. For example, ratings 5, 5, 3 give {5=2, 3=1}. Only
			// keys 1 to 5 are copied below, and absent ones keep whatever the new model starts
			// with.
			for (HHReview review : starRatingsreviews) {
				Integer key = review.getStarRating();
				Long count = ratingsMap.get(key);
				if (count == null) {
					count = new Long(0);
				}
				count++;
				ratingsMap.put(key, count);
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
			List<HHReview> reviewsWithComment = reviewDAO.selectAllComments();
			newReviewsModel.setReviewsWithComment(reviewsWithComment);
			reviewsModel = newReviewsModel;
		} catch (Exception e) {
			s_logger.error("Failed to compute reviews model: " + ExceptionUtil.getDetails(e));
		}
	}
 	
	/**
	 * Instance method, but it replaces the static DAO used by every caller and by the timer task.
	 */
	public void setReviewDAO(HHReviewDAO reviewDAO) {
		HHRatingsComputer.reviewDAO = reviewDAO;
	}
	
	public HHReviewsModel getReviewsModel() {
		if (isRecompute || reviewsModel == null) {
			// Cleared before the build, so it stays cleared even if the build failed. After that,
			// only a null model forces another rebuild.
			isRecompute = Boolean.FALSE;
			computeReviewsModel();
		}
		return reviewsModel;
	}
	
	public static void setRecompute(boolean isRecompute) {
		HHRatingsComputer.isRecompute = isRecompute;
	}
}
