/*
 * Stores and lists billing records through plain JDBC. insert writes one row per call, and
 * selectByProductType reads one user's rows for one product, newest billing date first, mapping
 * each row into GCBillData. Each call opens its own connection and closes it with
 * try-with-resources. Any failure is logged with the user id and rethrown as an
 * IllegalStateException that carries a message for the user.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Payments of the users (table bill); invoice_number holds the payment service's request id.
 */
public class GCBillDAO {
	public static final Logger s_logger = LogManager.getLogger(GCBillDAO.class);

	/**
	 * The column order here must match the parameter indexes 1 to 7 that insert sets.
	 */
	private static final String INSERT_SQL = "INSERT INTO bill (user_id, amount, status, failure_reason, product, invoice_number, billing_date) VALUES (?, ?, ?, ?, ?, ?, ?)";
	private static final String SELECT_SQL = "SELECT * FROM bill WHERE user_id = ? AND product = ? ORDER BY billing_date DESC";

	public void insert(int userId, int amount, PaymentStatus status, String failureReason, String product, String invoiceNumber, Date billingDate) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setInt(2, amount);
			// The status is stored by its enum name so that selectByProductType can turn it back
			// with valueOf; a null status is stored as NULL.
			statement.setString(3, status != null ? status.name() : null);
			statement.setString(4, failureReason);
			statement.setString(5, product);
			statement.setString(6, invoiceNumber);
			// The java.util.Date is converted to a SQL Timestamp so the time of day is kept along
			// with the date.
			statement.setTimestamp(7, billingDate != null ? new Timestamp(billingDate.getTime()) : null);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert the bill of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't store the bill");
		}
	}

	public List<GCBillData> selectByProductType(int userId, String product) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, product);
			try (ResultSet rs = statement.executeQuery()) {
				List<GCBillData> bills = new ArrayList<>();
				while (rs.next()) {
					GCBillData bill = new GCBillData();
					bill.setBillingDate(rs.getTimestamp("billing_date"));
					bill.setProduct(rs.getString("product"));
					bill.setPlanType(rs.getString("plan_type"));
					bill.setAmount(rs.getInt("amount"));
					String status = rs.getString("status");
					// valueOf throws on a name that is not in PaymentStatus, and the catch below
					// turns that into an IllegalStateException.
					bill.setStatus(status != null ? PaymentStatus.valueOf(status) : null);
					bill.setInvoiceNumber(rs.getString("invoice_number"));
					bill.setFailureReason(rs.getString("failure_reason"));
					bills.add(bill);
				}
				// When the user has no bills for the product, an empty list is returned, not null.
				return bills;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the bills of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the bills");
		}
	}
}
