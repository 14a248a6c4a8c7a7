package com.renvalor.common.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the reset_password_key table: the random key that a reset-password link carries. A key is
 * good for one day and for one reset. Failures are logged and rethrown as IllegalStateException without the cause.
 */
public class ResetPasswordKeyDAO {

	public static final Logger s_logger = LogManager.getLogger(ResetPasswordKeyDAO.class);

	private static final String INSERT_RESET_KEY_SQL = "INSERT INTO reset_password_key (user_id, reset_key, app) VALUES (?, ?, ?) "
			+ "ON DUPLICATE KEY UPDATE reset_key = VALUES(reset_key), last_updated = CURRENT_TIMESTAMP";
	private static final String DELETE_RESET_KEY_SQL = "DELETE FROM reset_password_key WHERE user_id = ? AND reset_key = ? "
			+ "AND last_updated > NOW() - INTERVAL 1 DAY";

	/** Stores a new random key for the user and app, in place of an earlier one, and returns it. */
	public String insertResetKey(int userId, String app) {
		byte[] random = new byte[24];
		new SecureRandom().nextBytes(random);
		String resetKey = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
		update(INSERT_RESET_KEY_SQL, userId, resetKey, app);
		return resetKey;
	}

	/** Uses up the key: true when it was stored for the user less than a day ago. */
	public boolean deleteResetKey(int userId, String resetKey) {
		return update(DELETE_RESET_KEY_SQL, userId, resetKey) == 1;
	}

	private static int update(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			return statement.executeUpdate();
		} catch (Exception ex) {
			s_logger.error("Failed to update reset password key: " + sql + " because of: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update the reset password key");
		}
	}
}
