package com.renvalor.common.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the stripe_subscription_status_trail table: when a user subscribed to a plan.
 */
public class StripeSubscriptionStatusTrailDAO {

	public static final Logger s_logger = LogManager.getLogger(StripeSubscriptionStatusTrailDAO.class);

	private static final String SELECT_SUBSCRIPTION_DATE_SQL = "SELECT MAX(subscription_date) FROM stripe_subscription_status_trail WHERE user_type = ? AND user_id = ? AND product = ?";
	/**
	 * The latest subscription date of the user to this plan of the product, or null when there is none.
	 */
	public Date selectUserSubscriptionDate(String userType, int userId, String product) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_SUBSCRIPTION_DATE_SQL)) {
			statement.setString(1, userType);
			statement.setInt(2, userId);
			statement.setString(3, product);
			ResultSet resultSet = statement.executeQuery();
			return resultSet.next() ? resultSet.getTimestamp(1) : null;
		} catch (Exception ex) {
			s_logger.error("Failed to select subscription date of user " + userId + ": " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve the subscription date");
		}
	}
}
