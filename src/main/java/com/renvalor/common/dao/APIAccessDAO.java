/*
 * Stores and looks up API keys in the api_access table over JDBC. insert checks the user id and
 * key before it opens a connection, then writes one row. Both lookups go through selectOne, which
 * binds a single value, maps only the first matching row and returns null when nothing matches.
 * Every database failure is logged and rethrown as an IllegalStateException with a generic
 * message.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the api_access table (API keys of users).
 */
public class APIAccessDAO {

	public static final Logger s_logger = LogManager.getLogger(APIAccessDAO.class);

	private static final String INSERT_API_ACCESS_SQL = "INSERT INTO api_access (user_id, api_key, max_count, time_period, ip) VALUES (?, ?, ?, ?, ?)";
	public void insert(int userId, String apiKey, int maxCount, int timePeriod, String ip) {
		// Ids below 1 and keys that StringUtil.isValid rejects fail before any connection is
		// taken. maxCount, timePeriod and ip are stored without checks.
		if (userId < 1) {
			throw new IllegalStateException("UserId isn't valid!");
		}
		if (!StringUtil.isValid(apiKey)) {
			throw new IllegalStateException("API key isn't valid!");
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_API_ACCESS_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, apiKey);
			statement.setInt(3, maxCount);
			statement.setInt(4, timePeriod);
			statement.setString(5, ip);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to insert API access of user " + userId + " because of: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't insert the API access data");
		}
	}

	private static final String SELECT_BY_API_KEY_SQL = "SELECT * FROM api_access WHERE api_key = ?";
	public APIAccessData select(String apiKey) {
		return selectOne(SELECT_BY_API_KEY_SQL, apiKey);
	}

	/**
	 * ORDER BY created_date puts the oldest key first, and that is the only row selectOne keeps.
	 */
	private static final String SELECT_BY_USER_ID_SQL = "SELECT * FROM api_access WHERE user_id = ? ORDER BY created_date";
	/**
	 * The user's first key, or null when the user has none.
	 */
	public APIAccessData selectAPIAccessByUserId(int userId) {
		return selectOne(SELECT_BY_USER_ID_SQL, userId);
	}

	private static APIAccessData selectOne(String sql, Object value) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			// setObject lets one helper bind both the String key and the boxed int user id.
			// Columns not read below, such as created_date, stay out of the returned object.
			statement.setObject(1, value);
			ResultSet resultSet = statement.executeQuery();
			if (!resultSet.next()) {
				return null;
			}
			APIAccessData data = new APIAccessData();
			data.setUserId(resultSet.getInt("user_id"));
			data.setApiKey(resultSet.getString("api_key"));
			data.setMaxCount(resultSet.getInt("max_count"));
			data.setTimePeriod(resultSet.getInt("time_period"));
			data.setIp(resultSet.getString("ip"));
			return data;
		} catch (Exception ex) {
			s_logger.error("Failed to select API access data: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve API access data");
		}
	}
}
