/*
 * Reads the academy_payment table over JDBC: one method lists a user's payment rows and the other
 * counts the distinct users who have an active one. Each call takes its own connection from
 * JDBCConnector, and try-with-resources closes the connection and the statement. Any failure, SQL
 * or otherwise, is logged with its details and rethrown as an IllegalStateException that carries
 * only a generic message and no cause.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyPaymentDAO {

	private static final Logger s_logger = LogManager.getLogger(AcademyPaymentDAO.class);
	/**
	 * Only user_id and active are read. ORDER BY id DESC puts the highest id first, so index 0 of
	 * the returned list is the most recent row.
	 */
	private static final String SELECT_BY_USER_ID = "SELECT user_id, active FROM academy_payment WHERE user_id = ? ORDER BY id DESC";
	private static final String COUNT_LEARNERS = "SELECT COUNT(DISTINCT user_id) FROM academy_payment WHERE active = ?";

	/** The user's payments, newest first. */
	public List<AcademyPaymentData> selectByUserId(Integer userId) {
		try (Connection cxn = JDBCConnector.getConnection();
			 PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID)) {
			// setInt unboxes userId, so a null Integer throws a NullPointerException, which the
			// catch below turns into the same IllegalStateException.
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			List<AcademyPaymentData> payments = new ArrayList<>();
			while (resultSet.next()) {
				AcademyPaymentData payment = new AcademyPaymentData();
				payment.setUserId(resultSet.getInt("user_id"));
				payment.setActive(resultSet.getBoolean("active"));
				payments.add(payment);
			}
			return payments;
		} catch (Exception e) {
			s_logger.error("Failed to select academy payments of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve payments");
		}
	}

	/** Users with an active payment. */
	public Integer totalLearnersCount() {
		try (Connection cxn = JDBCConnector.getConnection();
			 PreparedStatement statement = cxn.prepareStatement(COUNT_LEARNERS)) {
			statement.setBoolean(1, true);
			ResultSet resultSet = statement.executeQuery();
			// An aggregate without GROUP BY returns exactly one row, so a table with no active
			// rows gives 0 from COUNT itself. The fallback covers only a result with no row at
			// all.
			return resultSet.next() ? resultSet.getInt(1) : 0;
		} catch (Exception e) {
			s_logger.error("Failed to count learners: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't count learners");
		}
	}
}
