/*
 * Stores and reads rows of the ft_review table through JDBC: rows can be inserted with a rating
 * alone or with email and comment, updated, selected and deleted, keyed by txn_id. Each method
 * takes its own connection from JDBCConnector in a try-with-resources block, so the statement and
 * connection close even on failure. Any exception is logged with ExceptionUtil details and
 * rethrown as an IllegalStateException with a user-facing message. All full-row reads go through
 * map, which turns each result row into an FTReview.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.fastthread.entity.FTReview;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTReviewDAO implements FTIReviewDAO {
    public static final Logger s_logger = LogManager.getLogger(FTReviewDAO.class);
    /**
     * Parameter order here must match the setString/setInt indexes below: 1 txn_id, 2 rating, 3
     * file_path.
     */
    private static String INSERT_REVIEW_SQL = "INSERT INTO ft_review (txn_id, rating, file_path) VALUES (?, ?, ?)";

    @Override
    public void insert(String txnId, int starRating, String filePath) {
        // Only the lower bound is checked: a rating of 0 or below is logged and the method returns
        // without writing or throwing, so callers get no signal that nothing was saved.
        if (starRating < 1) {
            //NO Rating
            s_logger.error("review can't be: " + starRating);
            return;
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL);
        ) {
            // A null filePath makes length() throw a NullPointerException, which the catch turns
            // into an IllegalStateException. A 300-character path is cut to its first 225
            // characters before binding.
            if (filePath.length() > 225)
                filePath = filePath.substring(0, 225);
            statement.setString(1, txnId);
            statement.setInt(2, starRating);
            statement.setString(3, filePath);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't save the review");
        }
    }

    /**
     * Same insert as above, plus the email and comment columns, bound at positions 3 and 4.
     */
    private static String INSERT_REVIEW_SQL2 = "INSERT INTO ft_review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)";

    @Override
    public void insert(String txnId, int starRating, String email, String comment, String filePath) {
        if (starRating < 1) {
            //NO Rating
            s_logger.error("review can't be: " + starRating);
            return;
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL2);
        ) {
            // Truncation matches the three-argument insert, so both paths store at most 225
            // characters of path.
            if (filePath.length() > 225)
                filePath = filePath.substring(0, 225);
            statement.setString(1, txnId);
            statement.setInt(2, starRating);
            statement.setString(3, email);
            statement.setString(4, comment);
            statement.setString(5, filePath);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't save the review");
        }
    }

    /**
     * Matches every row with the txn_id. If none match, nothing changes and no error is raised.
     */
    private static String UPDATE_REVIEW_SQL = "UPDATE ft_review SET email = ?, comment = ? WHERE txn_id = ?";

    @Override
    public void update(String txnId, String email, String comment) {
        // Unlike insert, this overwrites email and comment without checking the rating, and null
        // values are passed to the driver as given.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_SQL);
        ) {
            statement.setString(1, email);
            statement.setString(2, comment);
            statement.setString(3, txnId);
            statement.execute();
            return;
        } catch (Exception e) {
            s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: " + comment + ", Exception: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update the review");
        }
    }
    /**
     * Replaces rating and file_path together, so a caller changing only the rating must pass the
     * current path or it is overwritten.
     */
    private static String UPDATE_REVIEW_RATING_SQL = "UPDATE ft_review SET rating = ?, file_path = ? WHERE txn_id = ?";

    @Override
    public void update(String txnId, Integer starRating, String file_path) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_RATING_SQL);
        ) {
            // starRating is an Integer; a null value fails on unboxing here and ends in the
            // IllegalStateException below. No minimum-rating check is made, unlike insert.
            statement.setInt(1, starRating);
            statement.setString(2, file_path);
            statement.setString(3, txnId);
            statement.execute();
            return;
        } catch (Exception e) {
            s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating + ",File_Path: " +file_path +", Exception: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update the review");
        }
    }

    /**
     * Runs the given SQL string as-is with no bound parameters and maps every row. The SQL text is
     * echoed in the exception message.
     */
    public List<FTReview> selectTemplate(String sql) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(sql);
        ) {
            // The ResultSet is not in the resources list; closing the statement at the end of the
            // try closes it.
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews - " + sql);
        }
    }

    /**
     * Newest 600 rows by last_updated; older rows are not returned.
     */
    private static String SELECT_ALL_REVIEW_SQL = "SELECT * FROM ft_review ORDER BY last_updated" +
            " DESC LIMIT 600";

    @Override
    public List<FTReview> selectAll() {
        return selectTemplate(SELECT_ALL_REVIEW_SQL);
    }

    /**
     * Same 600-row cap as selectAll, limited to rows whose comment is set.
     */
    private static String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM ft_review WHERE COMMENT IS NOT NULL" +
            " ORDER BY last_updated DESC LIMIT 600";

    public List<FTReview> selectAllComments() {
        return selectTemplate(SELECT_ALL_COMMENTS_SQL);
    }

    private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM ft_review";

    /**
     * Fills only the star rating of each FTReview; id, txnId, email, comment, timestamp and path
     * keep their defaults. Every row of the table is read, with no limit.
     */
    public List<FTReview> selectAllStarRatings() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL);
        ) {
            ResultSet resultSet = statement.executeQuery();
            List<FTReview> reviews = new ArrayList<FTReview>();
            while (resultSet.next()) {
                FTReview review = new FTReview();
                // getInt returns 0 for an SQL NULL rating.
                review.setStarRating(resultSet.getInt("rating"));
                reviews.add(review);
            }

            return reviews;
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    private static String SELECT_REVIEW_SQL = "SELECT * FROM ft_review WHERE txn_id = ?";

    @Override
    public List<FTReview> select(String txnId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_REVIEW_SQL);
        ) {
            statement.setString(1, txnId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    /**
     * Reads by column name, so the query must return id, txn_id, rating, email, comment,
     * last_updated and file_path, as SELECT * does here. An empty result set gives an empty list.
     */
    protected static List<FTReview> map(ResultSet resultSet) throws Exception {
        List<FTReview> reviews = new ArrayList<>();
        while (resultSet.next()) {
            FTReview review = new FTReview();
            review.setId(resultSet.getLong("id"));
            review.setTxnId(resultSet.getString("txn_id"));
            review.setStarRating(resultSet.getInt("rating"));
            review.setEmail(resultSet.getString("email"));
            review.setComment(resultSet.getString("comment"));
            // last_updated is read with getDate, so it comes back as a java.sql.Date.
            review.setTimeStamp(resultSet.getDate("last_updated"));
            review.setFilePath(resultSet.getString("file_path"));
            reviews.add(review);
        }
        return reviews;
    }

    /**
     * Removes every row with this txn_id; zero matches is not an error.
     */
    private static String DELETE_REVIEW_SQL = "DELETE FROM ft_review WHERE txn_id = ?";

    @Override
    public void delete(String txnId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_REVIEW_SQL);
        ) {
            statement.setString(1, txnId);
            statement.execute();
            return;
        } catch (Exception e) {
            s_logger.error("Failed to delete record with Id: " + txnId + ", " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete review");
        }
    }

    private static String DELETE_ALL_REVIEW_SQL = "DELETE FROM ft_review";

    @Override
    public void delete() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REVIEW_SQL);
        ) {
            statement.execute();
            return;
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete review");
        }
    }
}
