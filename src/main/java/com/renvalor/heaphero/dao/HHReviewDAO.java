/*
 * Stores and reads rows of the hh_review table over JDBC, with one SQL string per operation. Each
 * method opens its own connection from JDBCConnector and closes it through try-with-resources, so
 * no connection or transaction is shared between calls. Failures are logged with ExceptionUtil
 * details and rethrown as IllegalStateException with a short message. The one exception is an
 * insert with a rating below 1, which is only logged and skipped. Most reads pass their ResultSet
 * to map, which builds one HHReview per row.
 */
package com.renvalor.heaphero.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.heaphero.entity.HHReview;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HHReviewDAO implements HHIReviewDAO {
    public static final Logger s_logger = LogManager.getLogger(HHReviewDAO.class);
    /**
     * Binds txn_id, rating and file_path in that order; the other columns are left to the table's
     * defaults.
     */
    private static String INSERT_REVIEW_SQL =
            "INSERT INTO hh_review (txn_id, rating, file_path) " +
                    "VALUES (?, ?, ?)";

    @Override
    public void insert(String txnId, int starRating, String filePath) {
        // A rating of 0 or less is logged and dropped without an exception, so the caller gets no
        // failure signal; only this lower bound is checked.
        if (starRating < 1) {
            s_logger.error("review can't be: " + starRating);
            return;
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL)) {
            // Keeps the first 225 characters, so a 300-character path is stored as characters 0 to
            // 224. A null path throws here and is reported as the save failure below.
            if(filePath.length() > 225){
                filePath = filePath.substring(0,225);
            }
            statement.setString(1, txnId);
            statement.setInt(2, starRating);
            statement.setString(3, filePath);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
            // The cause is only logged and not chained, so callers see just this message.
            throw new IllegalStateException("Sorry, couldn't save the review");
        }
    }


    /**
     * Same as the three-column insert, with email and comment bound between rating and file_path.
     */
    private static String INSERT_REVIEW_SQL2 =
            "INSERT INTO hh_review (txn_id, rating, email, comment, file_path) " +
                    "VALUES (?, ?, ?, ?, ?)";

    @Override
    public void insert(String txnId, int starRating, String email, String comment, String filePath) {
        // Same rating rule as the three-argument insert: the row is skipped with only a log entry.
        if (starRating < 1) {
            s_logger.error("review can't be: " + starRating);
            return;
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL2)) {
            if(filePath.length() > 225){
                filePath = filePath.substring(0,225);
            }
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
     * Changes every row with a matching txn_id and leaves rating and file_path as they are;
     * matching no row is not an error.
     */
    private static String UPDATE_REVIEW_SQL =
            "UPDATE hh_review SET email = ?, comment = ? WHERE txn_id = ?";

    @Override
    public void update(String txnId, String email, String comment) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_SQL)) {
            statement.setString(1, email);
            statement.setString(2, comment);
            statement.setString(3, txnId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: " + comment + ", Exception: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update the review");

        }
    }

    /**
     * Replaces rating and file_path on matching rows; unlike the inserts, this path is neither
     * shortened nor checked for the rating range.
     */
    private static String UPDATE_REVIEW_RATING_SQL =
            "UPDATE hh_review SET rating = ?, file_path = ? WHERE txn_id = ?";

    @Override
    public void update(String txnId, Integer starRating, String filePath) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_RATING_SQL)) {
            // A null starRating fails on unboxing here and is reported as the update failure.
            statement.setInt(1, starRating);
            statement.setString(2, filePath);
            statement.setString(3, txnId);
            statement.execute();

        } catch (Exception e) {
            s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating + ",File_Path: " + filePath + ", Exception: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update the review");
        }
    }

    /**
     * Runs a query that takes no parameters and maps every row; the SQL text is appended to the
     * exception message so the failing query can be told apart.
     */
    public List<HHReview> selectTemplate(String sql) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(sql)) {
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews" + " - " + sql);
        }
    }

    /**
     * Returns only the 600 most recently updated rows; older reviews are not returned.
     */
    private static String SELECT_ALL_REVIEW_SQL =
            "SELECT * FROM hh_review ORDER BY last_updated DESC LIMIT 600";

    @Override
    public List<HHReview> selectAll() {
        return selectTemplate(SELECT_ALL_REVIEW_SQL);
    }

    /**
     * Same cap and order as the full listing, limited to rows that have a comment.
     */
    private static String SELECT_ALL_COMMENTS_SQL =
            "SELECT * FROM hh_review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600";

    public List<HHReview> selectAllComments() {
        return selectTemplate(SELECT_ALL_COMMENTS_SQL);
    }

    /**
     * No ORDER BY or LIMIT, so every row is read, in whatever order the database returns.
     */
    private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM hh_review";

    /**
     * Reads only the rating column, so each returned HHReview has only its star rating set; map
     * can't be used because it reads every column.
     */
    public List<HHReview> selectAllStarRatings() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL)) {
            ResultSet resultSet = statement.executeQuery();
            List<HHReview> reviews = new ArrayList<>();
            while (resultSet.next()) {
                HHReview review = new HHReview();
                review.setStarRating(resultSet.getInt("rating"));
                reviews.add(review);
            }
            return reviews;
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    /**
     * Matches every row with this txn_id, which is why the result is a list; an unknown id gives
     * an empty list.
     */
    private static String SELECT_REVIEW_SQL =
            "SELECT * FROM hh_review WHERE txn_id = ?";

    @Override
    public List<HHReview> select(String txnId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_REVIEW_SQL)) {
            statement.setString(1, txnId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    /**
     * Advances the cursor to its end and copies seven columns into each HHReview. A column missing
     * from the result throws, so any query passed here must select all of them, as the SELECT *
     * queries do.
     */
    protected static List<HHReview> map(ResultSet resultSet) throws Exception {
        List<HHReview> reviews = new ArrayList<>();
        while (resultSet.next()) {
            HHReview review = new HHReview();
            review.setId(resultSet.getLong("id"));
            review.setTxnId(resultSet.getString("txn_id"));
            // JDBC getInt returns 0 for a SQL NULL rating.
            review.setStarRating(resultSet.getInt("rating"));
            review.setEmail(resultSet.getString("email"));
            review.setComment(resultSet.getString("comment"));
            // getDate yields a java.sql.Date, so the returned timestamp carries the date of
            // last_updated.
            review.setTimeStamp(resultSet.getDate("last_updated"));
            review.setFilePath(resultSet.getString("file_path"));
            reviews.add(review);
        }
        return reviews;
    }

    /**
     * Removes every row whose txn_id matches; matching none is not an error.
     */
    private static String DELETE_REVIEW_SQL =
            "DELETE FROM hh_review WHERE txn_id = ?";

    @Override
    public void delete(String txnId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_REVIEW_SQL)) {

            statement.setString(1, txnId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete record with Id: " + txnId + ", " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete review");
        }
    }

    private static String DELETE_ALL_REVIEW_SQL =
            "DELETE FROM hh_review";


    @Override
    public void delete() {
        // Runs before any connection is opened, so if it throws, nothing is deleted.
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REVIEW_SQL)) {
            // With no WHERE clause, this removes every review row.
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete review");
        }
    }
}
