/*
 * Reads, inserts and updates per-user upload counters in report_upload_tracker. Because the select
 * and update bind only one value, the caller's statement text decides which columns are read or
 * which rows change. The insert writes all nine columns from a ReportUploadTrackerData. Each call
 * opens its own connection, and failures are logged and rethrown without the cause.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the report_upload_tracker table. The select and update statements are built by
 * the callers (ReportSaver, UserLimitPE); this class binds their single parameter.
 */
public class ReportUploadTrackerDAO {

	public static final Logger s_logger = LogManager.getLogger(ReportUploadTrackerDAO.class);

	/**
	 * Runs the caller's select, whose only parameter is the user id, and fills the columns it
	 * returns. Returns null when there is no row.
	 */
	public ReportUploadTrackerData selectReportsByLastUpdatedDate(String sql, int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			// The caller's SQL must have exactly one placeholder, the user id. Any other
			// placeholder would stay unbound, and executing the query would then end in the catch.
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			if (!resultSet.next()) {
				return null;
			}
			ReportUploadTrackerData data = new ReportUploadTrackerData();
			// userId comes from the argument rather than the result set, so it is set even when
			// the select does not return user_id. Only the first row is read.
			data.setUserId(userId);
			ResultSetMetaData metaData = resultSet.getMetaData();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				// Columns are matched by their lower-cased label, so a select may return any
				// subset of columns in any case. Labels that don't match are skipped, and fields
				// whose columns are missing keep 0 or null. Example: SELECT GC_WEB_UPLOAD_COUNT
				// ... fills only gcWebUploadCount.
				switch (metaData.getColumnLabel(i).toLowerCase()) {
					case "gc_web_upload_count": data.setGcWebUploadCount(resultSet.getInt(i)); break;
					case "gc_web_last_updated": data.setGcWebLastUpdated(resultSet.getTimestamp(i)); break;
					case "gc_api_upload_count": data.setGcAPIUploadCount(resultSet.getInt(i)); break;
					case "gc_api_last_updated": data.setGcApiLastUpdated(resultSet.getTimestamp(i)); break;
					case "ft_web_upload_count": data.setFtWebUploadCount(resultSet.getInt(i)); break;
					case "ft_web_last_updated": data.setFtWebLastUpdated(resultSet.getTimestamp(i)); break;
					case "ft_api_upload_count": data.setFtAPIUploadCount(resultSet.getInt(i)); break;
					case "ft_api_last_updated": data.setFtApiLastUpdated(resultSet.getTimestamp(i)); break;
					default: break;
				}
			}
			return data;
		} catch (Exception ex) {
			s_logger.error("Failed to select upload counts of user " + userId + ": " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve upload counts");
		}
	}

	private static final String INSERT_SQL = "INSERT INTO report_upload_tracker (user_id, gc_web_upload_count, gc_web_last_updated, gc_api_upload_count, "
			+ "gc_api_last_updated, ft_web_upload_count, ft_web_last_updated, ft_api_upload_count, ft_api_last_updated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	public void insert(ReportUploadTrackerData data) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, data.getUserId());
			statement.setInt(2, data.getGcWebUploadCount());
			// The helper passes a null date through as SQL NULL instead of calling getTime on it.
			statement.setTimestamp(3, timestamp(data.getGcWebLastUpdated()));
			statement.setInt(4, data.getGcAPIUploadCount());
			statement.setTimestamp(5, timestamp(data.getGcApiLastUpdated()));
			statement.setInt(6, data.getFtWebUploadCount());
			statement.setTimestamp(7, timestamp(data.getFtWebLastUpdated()));
			statement.setInt(8, data.getFtAPIUploadCount());
			statement.setTimestamp(9, timestamp(data.getFtApiLastUpdated()));
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to insert upload counts of user " + data.getUserId() + ": " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't insert upload counts");
		}
	}

	/**
	 * Runs the caller's update, whose only parameter is the new count.
	 */
	public int updateReportUploadCount(String sql, int count) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			// The count binds to the first placeholder, so the caller's SQL must put the new count
			// first and fix the user and the column in its text. The return value is the number of
			// rows changed, which is 0 when none match.
			statement.setInt(1, count);
			return statement.executeUpdate();
		} catch (Exception ex) {
			s_logger.error("Failed to update upload count: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update upload count");
		}
	}

	private static Timestamp timestamp(Date date) {
		// The conversion keeps the same millisecond value, and null stays null.
		return date == null ? null : new Timestamp(date.getTime());
	}
}
