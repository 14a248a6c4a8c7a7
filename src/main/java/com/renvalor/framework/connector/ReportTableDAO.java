package com.renvalor.framework.connector;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the per-user report tables (gc_report, ft_report) share: a deleted report stays with
 * report_active false, and uploads are counted per month and per billing period.
 */
public abstract class ReportTableDAO {
	private final Logger logger = LogManager.getLogger(getClass());
	private final String table;
	private final String reports;

	/**
	 * @param table   the table's name
	 * @param reports what its rows are, for the log ("GC reports")
	 */
	protected ReportTableDAO(String table, String reports) {
		this.table = table;
		this.reports = reports;
	}

	/** Marks the given reports of the user as deleted. */
	public void deleteReports(Integer userId, List<Integer> reportIds) {
		if (userId == null || reportIds == null || reportIds.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE " + table + " SET report_active = FALSE, last_updated = now() WHERE user_id = ? AND id IN (");
		for (int i = 0; i < reportIds.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")");
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql.toString())) {
			statement.setInt(1, userId);
			for (int i = 0; i < reportIds.size(); i++) {
				statement.setInt(i + 2, reportIds.get(i));
			}
			statement.executeUpdate();
		} catch (Exception e) {
			logger.error("Failed to delete the " + reports + " of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the reports");
		}
	}

	/** Reports of the given type the user uploaded in the current calendar month. */
	public int getCurrentMonthReportCountByUserId(int userId, ReportType reportType) {
		return count("SELECT COUNT(*) FROM " + table + " WHERE user_id = ? AND report_type = ? AND uploaded_date >= DATE_FORMAT(now(), '%Y-%m-01')",
				userId, reportType.name());
	}

	/** Reports of the given type the user uploaded since the latest bill of the product in the given status. */
	public int getReportCountByBillingDate(int userId, ReportType reportType, String status, String product) {
		return count("SELECT COUNT(*) FROM " + table + " WHERE user_id = ? AND report_type = ? AND uploaded_date >= "
				+ "(SELECT MAX(billing_date) FROM bill WHERE user_id = ? AND status = ? AND product = ?)", userId, reportType.name(), userId, status, product);
	}

	private int count(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (Exception e) {
			logger.error("Failed to count the " + reports + " of user " + values[0] + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't count the reports");
		}
	}
}
