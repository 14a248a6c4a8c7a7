/*
 * Stores and reads rows of the ac_content table through JDBC. Each method opens its own connection
 * from JDBCConnector and closes it, together with the statement, via try-with-resources. The
 * insert, update and select methods validate their arguments inside the try block, so a rejected
 * argument is caught, logged and replaced by a generic IllegalStateException, just like a database
 * failure. selectByContentId uses the static map method to build at most one AcademyContent, or
 * null when no row matches. deleteAll calls DBDeleteUtil.canDelete before removing every row.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyContent;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyContentDAO {

    public static final Logger s_logger = LogManager.getLogger(AcademyContentDAO.class);
    private static final String INSERT_QUERY = "INSERT INTO ac_content (user_id, content_type, content) VALUES (?, ?, ?)";
    private static final String UPDATE_CONTENT = "UPDATE ac_content set content = ? WHERE ac_content_id = ?";
    private static  String  SELECT_ALL_CONTENT_BY_CONTENT_ID="select * FROM ac_content where ac_content_id = ? ";

    /**
     * This overload discards the generated id returned by the three-argument insert.
     */
    public void insert(AcademyContent acContent) {
        insert(acContent.getUserId(), acContent.getContentType(), acContent.getContent());
    }

    /**
     * Inserts a content row and returns its generated id.
     */
    public int insert(int userId, String contentType, String content) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_QUERY, Statement.RETURN_GENERATED_KEYS)) {
            // userId must be positive and both strings must pass StringUtil.isValid. These
            // IllegalStateExceptions are caught below and end up as the generic "couldn't insert"
            // exception.
            if (userId <= 0) {
                throw new IllegalStateException("User Id can not be less than 0");
            } else if (!StringUtil.isValid(contentType)) {
                throw new IllegalStateException("Content Type isn't valid!");
            } else if (!StringUtil.isValid(content)) {
                throw new IllegalStateException("Content isn't valid!");
            }
            statement.setInt(1, userId);
            statement.setString(2, contentType);
            statement.setString(3, content);

            statement.execute();
            // Generated keys are available because the statement was prepared with
            // RETURN_GENERATED_KEYS. If no key row comes back, control falls through to the final
            // throw.
            ResultSet rs = statement.getGeneratedKeys();

            if(rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert in ac_content " + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException("Sorry, couldn't insert data.");
    }

    public int updateContent(String content, int acContentId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_CONTENT)) {
            if (!StringUtil.isValid(content)) {
                throw new IllegalStateException("Content isn't valid!");
            } else if (acContentId == 0) {
                throw new IllegalStateException("Content Id isn't valid!");
            }
            statement.setString(1, content);
            statement.setInt(2, acContentId);
            // Returns the executeUpdate count, which is 0 when no row has the given id rather than
            // an exception.
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update content " + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException("Sorry, couldn't update content.");
    }

    public AcademyContent selectByContentId(int contentId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_CONTENT_BY_CONTENT_ID)) {
            if (contentId <= 0) {
                throw new IllegalStateException("Content id isn't valid!");
            }
            statement.setInt(1, contentId);
            ResultSet resultSet = statement.executeQuery();
            // map advances the cursor itself, so it must receive an unread ResultSet; a null
            // result means no row matched.
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select content data by contentId " + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException("Sorry, failed to select content data");
    }

    /**
     * Columns are read by name, including the last_updated timestamp, and any rows after the first
     * are ignored.
     */
    public static AcademyContent map(ResultSet resultSet) throws SQLException {
        AcademyContent academyContentData = null;
        if (resultSet.next()) {
            academyContentData = new AcademyContent();
            academyContentData.setAcContentId(resultSet.getInt("ac_content_id"));
            academyContentData.setContent(resultSet.getString("content"));
            academyContentData.setContentType(resultSet.getString("content_type"));
            academyContentData.setUserId(resultSet.getInt("user_id"));
            academyContentData.setLastUpdated(resultSet.getTimestamp("last_updated"));
        }
        return academyContentData;
    }

    private static  String  DELETE_ALL_CONTENT_BY_CONTENT_ID="DELETE FROM ac_content where ac_content_id = ? ";
    private static final String DELETE_ALL = "DELETE FROM ac_content";
    /**
     * Unlike insert, update and select, this method throws the generic exception from inside its
     * catch. A valid id with no matching row simply deletes nothing.
     */
    public void deleteByContentId(int contentId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_CONTENT_BY_CONTENT_ID)) {
            if (contentId <= 0) {
                throw new IllegalStateException("Content id isn't valid!");
            }
            statement.setInt(1, contentId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete content data by contentId " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete content data");
        }
    }

    public void deleteAll() {
        // canDelete runs before any connection is opened and outside the try, so anything it
        // throws reaches the caller unchanged rather than being logged and replaced.
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete all content - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all content");
        }
    }


}
