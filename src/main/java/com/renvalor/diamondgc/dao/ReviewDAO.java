/*
 * Writes and reads star ratings and comments for GC reports, keyed by transaction id. A review is
 * inserted with its rating and file path. It is later updated either with an email and comment or
 * with a new rating and path. All three writes share execute, which binds values by position with
 * setObject. The two selects read either the commented reviews or the bare ratings, and every
 * failure is logged and rethrown as IllegalStateException.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.Review;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ratings and comments given on GC reports (table gc_review, shaped like ft_review).
 */
public class ReviewDAO {
	public static final Logger s_logger = LogManager.getLogger(ReviewDAO.class);

	private static final String INSERT_SQL = "INSERT INTO gc_review (txn_id, rating, file_path) VALUES (?, ?, ?)";
	private static final String UPDATE_SQL = "UPDATE gc_review SET email = ?, comment = ? WHERE txn_id = ?";
	private static final String UPDATE_RATING_SQL = "UPDATE gc_review SET rating = ?, file_path = ? WHERE txn_id = ?";
	/**
	 * Only reviews with a comment are read, newest first, up to 600 rows.
	 */
	private static final String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM gc_review WHERE comment IS NOT NULL ORDER BY last_updated DESC LIMIT 600";
	/**
	 * Only the rating column is read, so each Review built from it carries only a star rating.
	 */
	private static final String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM gc_review";

	/**
	 * A rating below 1 is only logged; paths longer than 225 characters are cut.
	 */
	public void insert(String txnId, int starRating, String filePath) {
		// A zero or negative rating is logged and dropped without an exception, so the caller sees
		// no failure.
		if (starRating < 1) {
			s_logger.error("review can't be: " + starRating);
			return;
		}
		// A path longer than 225 characters is cut to its first 225; a null path is passed on
		// unchanged.
		execute(INSERT_SQL, txnId, starRating, filePath != null && filePath.length() > 225 ? filePath.substring(0, 225) : filePath);
	}

	public void update(String txnId, String email, String comment) {
		// The arguments follow UPDATE_SQL's placeholder order, so txnId comes last.
		execute(UPDATE_SQL, email, comment, txnId);
	}

	public void update(String txnId, Integer starRating, String filePath) {
		// The arguments follow UPDATE_RATING_SQL's order with txnId last; the rating and path are
		// written as given.
		execute(UPDATE_RATING_SQL, starRating, filePath, txnId);
	}

	public List<Review> selectAllComments() {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_COMMENTS_SQL);
				ResultSet rs = statement.executeQuery()) {
			List<Review> reviews = new ArrayList<>();
			while (rs.next()) {
				Review review = new Review();
				review.setId(rs.getLong("id"));
				review.setTxnId(rs.getString("txn_id"));
				review.setStarRating(rs.getInt("rating"));
				review.setEmail(rs.getString("email"));
				review.setComment(rs.getString("comment"));
				// getDate returns a java.sql.Date, which is meant to hold only the date of
				// last_updated.
				review.setTimeStamp(rs.getDate("last_updated"));
				review.setFilePath(rs.getString("file_path"));
				reviews.add(review);
			}
			return reviews;
		} catch (Exception e) {
			s_logger.error("Failed to select reviews: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	}

	public List<Review> selectAllStarRatings() {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL);
				ResultSet rs = statement.executeQuery()) {
			List<Review> reviews = new ArrayList<>();
			while (rs.next()) {
				Review review = new Review();
				review.setStarRating(rs.getInt("rating"));
				reviews.add(review);
			}
			return reviews;
		} catch (Exception e) {
			s_logger.error("Failed to select star ratings: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	}

	private void execute(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameter indexes start at 1, so values[i] goes to placeholder i + 1, in
				// the order the caller passed them.
				statement.setObject(i + 1, values[i]);
			}
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to write review " + sql + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	}
}
