/*
 * Saves, changes, reads and deletes star-rating reviews keyed by transaction id in the run_review
 * table over JDBC. Each database method takes its own connection from JDBCConnector and closes it
 * with its statement through try-with-resources, so calls share no state beyond the SQL strings.
 * Database failures are logged with details and rethrown as IllegalStateException carrying a short
 * message, while inserts with a rating below 1 are only logged and skipped. Full-row reads pass
 * their results to map, which builds one RunReview per row.
 */
package com.renvalor.runmetrics.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.runmetrics.entity.RunReview;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunReviewDAO implements IRunReviewDAO {
    public static final Logger s_logger = LogManager.getLogger(RunReviewDAO.class);

    private static String INSERT_RUN_REVIEW_SQL = "INSERT INTO run_review (txn_id, rating, file_path) VALUES (?, ?, ?)";

    /**
     * Stores a rating with its file path and no email or comment.
     */
    @Override
    public void insert(String txnId, int starRating, String filePath) {
        // A rating of zero or below is dropped by logging and returning, so the caller sees no
        // error and no row is written.
        if (starRating < 1) {
            s_logger.error("review can't be: " + starRating);
            return;
        }
        // try-with-resources closes the statement and then the connection even when execute
        // throws.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_RUN_REVIEW_SQL);) {
            statement.setString(1, txnId);
            statement.setInt(2, starRating);
            statement.setString(3, filePath);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
            // The cause appears only in the log; the thrown exception carries just the message.
            throw new IllegalStateException("Sorry, couldn't save the review");
        }
    }

    private static String INSERT_RUN_REVIEW_FULL_SQL = "INSERT INTO run_review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)";

    /**
     * Same rating check and error handling as the three-column insert, but also stores email and
     * comment.
     */
    @Override
    public void insert(String txnId, int starRating, String email, String comment, String filePath) {
        if (starRating < 1) {
            s_logger.error("review can't be: " + starRating);
            return;
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_RUN_REVIEW_FULL_SQL);) {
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

    private static String UPDATE_RUN_REVIEW_SQL = "UPDATE run_review SET email = ?, comment = ? WHERE txn_id = ?";

    /**
     * Overwrites email and comment on every row with this txn id; an id with no row changes
     * nothing and raises no error.
     */
    @Override
    public void update(String txnId, String email, String comment) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_RUN_REVIEW_SQL);) {
            statement.setString(1, email);
            statement.setString(2, comment);
            statement.setString(3, txnId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: " + comment + ", Exception: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update the review");
        }
    }

    private static String UPDATE_RUN_REVIEW_RATING_SQL = "UPDATE run_review SET rating = ?, file_path = ? WHERE txn_id = ?";

    /**
     * starRating is unboxed by setInt, so a null rating throws NullPointerException, which the
     * catch turns into IllegalStateException.
     */
    @Override
    public void update(String txnId, Integer starRating, String filePath) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_RUN_REVIEW_RATING_SQL);) {
            statement.setInt(1, starRating);
            statement.setString(2, filePath);
            statement.setString(3, txnId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating
                    + ",File_Path: " + filePath + ", Exception: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update the review");
        }
    }

    /**
     * Runs a SQL string with no bound parameters and maps full rows, so the query must return
     * every column that map reads; the failure message includes the SQL text.
     */
    public List<RunReview> selectTemplate(String sql) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(sql);) {
            // The result set is not closed by name; closing the statement at the end of the try
            // closes it as well.
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews - " + sql);
        }
    }

    /**
     * The 600 most recently updated reviews, newest first.
     */
    private static String SELECT_ALL_RUN_REVIEW_SQL = "SELECT * FROM run_review ORDER BY last_updated DESC LIMIT 600";

    @Override
    public List<RunReview> selectAll() {
        return selectTemplate(SELECT_ALL_RUN_REVIEW_SQL);
    }

    /**
     * Only reviews that have a comment, with the same ordering and 600-row cap.
     */
    private static String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM run_review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600";

    public List<RunReview> selectAllComments() {
        return selectTemplate(SELECT_ALL_COMMENTS_SQL);
    }

    private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM run_review";

    /**
     * Selects only the rating column, so map cannot be used; each returned RunReview has just its
     * star rating set, one per row of the table.
     */
    public List<RunReview> selectAllStarRatings() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL);) {
            ResultSet resultSet = statement.executeQuery();
            List<RunReview> reviews = new ArrayList<>();
            while (resultSet.next()) {
                RunReview review = new RunReview();
                // getInt returns 0 when the rating column is SQL NULL.
                review.setStarRating(resultSet.getInt("rating"));
                reviews.add(review);
            }
            return reviews;
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    private static String SELECT_RUN_REVIEW_SQL = "SELECT * FROM run_review WHERE txn_id = ?";

    /**
     * Returns a list because several rows may share a txn id; an unknown id yields an empty list.
     */
    @Override
    public List<RunReview> select(String txnId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_RUN_REVIEW_SQL);) {
            statement.setString(1, txnId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    /**
     * Walks the cursor forward from its current position and builds one RunReview per row; column
     * read errors propagate to the caller's catch block.
     */
    protected static List<RunReview> map(ResultSet resultSet) throws Exception {
        List<RunReview> reviews = new ArrayList<>();
        while (resultSet.next()) {
            RunReview review = new RunReview();
            review.setId(resultSet.getLong("id"));
            review.setTxnId(resultSet.getString("txn_id"));
            // A SQL NULL rating becomes 0 here.
            review.setStarRating(resultSet.getInt("rating"));
            review.setEmail(resultSet.getString("email"));
            review.setComment(resultSet.getString("comment"));
            review.setTimeStamp(resultSet.getDate("last_updated"));
            review.setFilePath(resultSet.getString("file_path"));
            reviews.add(review);
        }
        return reviews;
    }

    private static String DELETE_RUN_REVIEW_SQL = "DELETE FROM run_review WHERE txn_id = ?";

    /**
     * Removes every review row with this txn id; an unknown id deletes nothing and raises no
     * error.
     */
    @Override
    public void delete(String txnId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_RUN_REVIEW_SQL);) {
            statement.setString(1, txnId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete record with Id: " + txnId + ", " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete review");
        }
    }

    private static String DELETE_ALL_RUN_REVIEW_SQL = "DELETE FROM run_review";

    /**
     * Empties the whole run_review table, since the statement has no WHERE clause.
     */
    @Override
    public void delete() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_RUN_REVIEW_SQL);) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete review");
        }
    }

}
