/*
 * Keeps a shared snapshot of review counts per star rating plus the commented reviews, both read
 * through the DAO. A timer started at class load rebuilds it every FREQUENCY ms, and
 * getReviewsModel also rebuilds it when the recompute flag is set or no snapshot exists. Each
 * rebuild fills a fresh model before assigning the volatile field, so readers see either the old
 * snapshot or a complete new one.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.dao.FTReviewDAO;
import com.renvalor.fastthread.entity.FTReview;
import com.renvalor.fastthread.entity.FTReviewsModel;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTRatingsComputer {

	private static final Logger s_logger = LogManager.getLogger(FTRatingsComputer.class);
	
	private static FTReviewDAO reviewDAO = new FTReviewDAO();
	public static volatile FTReviewsModel reviewsModel;
	
	private static volatile boolean isRecompute = Boolean.TRUE;
	
	private static final Timer timer = new Timer();
	
	static
	{
		// FREQUENCY is a compile-time constant, so it can be used here even though it is declared
		// further down.
		timer.schedule(new ReviewBuilderTask(), 1L, FTRatingsComputer.FREQUENCY);
	}
	
	private static class ReviewBuilderTask extends TimerTask
	{
		public void run()
		{
			computeReviewsModel();
		}
	}
	public static synchronized void computeReviewsModel()
	{
		try
		{
			FTReviewsModel newReviewsModel = new FTReviewsModel();
			
			List<FTReview> starRatingsreviews = reviewDAO.selectAllStarRatings();
			
			if(starRatingsreviews == null)
			{
				// A null list from the DAO, or any exception below, leaves the previous snapshot
				// in place.
				return;
			}
			
			// key = starRating, value = numberOfReviews
			Map<Integer, Long> ratingsMap = new HashMap<Integer, Long>();
	
			for(FTReview review : starRatingsreviews)
			{
				Integer key = review.getStarRating();
				Long count = ratingsMap.get(key);
				if(count == null)
				{
					count = new Long(0L);
				}
				
				// Unboxes, increments and reboxes the count, e.g. ratings 5, 5, 3 give {5=2, 3=1};
				// ratings outside 1 to 5 are counted but never copied into the model.
				ratingsMap.put(key, ++count);
			}
			
			Long count = ratingsMap.get(5);
			if(count != null)
			{
				newReviewsModel.setStarRating5(count);
			}
			
			count = ratingsMap.get(4);
			if(count != null)
			{
				newReviewsModel.setStarRating4(count);
			}
			
			count = ratingsMap.get(3);
			if(count != null)
			{
				newReviewsModel.setStarRating3(count);
			}
			
			count = ratingsMap.get(2);
			if(count != null)
			{
				newReviewsModel.setStarRating2(count);
			}
			
			count = ratingsMap.get(1);
			if(count != null)
			{
				newReviewsModel.setStarRating1(count);
			}
			
			List<FTReview> reviewsWithComment = reviewDAO.selectAllComments();
			newReviewsModel.setReviewsWithComment(reviewsWithComment);
			reviewsModel  = newReviewsModel;
		}
		catch(Exception e)
		{
			s_logger.error("Failed to compute reviews model: " + ExceptionUtil.getDetails(e));
		}
	}
	public void setReviewDAO(FTReviewDAO reviewDAO) {
		FTRatingsComputer.reviewDAO = reviewDAO;
	}

	public FTReviewsModel getReviewsModel() {
		if(isRecompute || reviewsModel == null)
		{
			// The flag is cleared before computing, so a failed rebuild is retried on the next
			// call only if no snapshot exists yet.
			isRecompute = Boolean.FALSE;
			computeReviewsModel();
		}
		return reviewsModel;
	}
	public static void setRecompute(boolean isRecompute) {
		FTRatingsComputer.isRecompute = isRecompute;
	}

	public static final int FREQUENCY = 10 * 60 * 1000; // 10 minutes
	
}
