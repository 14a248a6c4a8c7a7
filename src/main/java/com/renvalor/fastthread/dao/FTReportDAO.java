package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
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

/** The thread dump reports of each user (table ft_report); a deleted report stays with report_active false. */
public class FTReportDAO {
	public static final Logger s_logger = LogManager.getLogger(FTReportDAO.class);

	private static final String INSERT_SQL = "INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, status, problems, threads, "
			+ "thread_groups, dumps, origin, uploaded_date, report_active, last_updated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())";

	public void insert(int userId, String fileName, String filePath, ReportType reportType, int status, int problems, int threads, int threadGroups,
			int dumps, String origin, Boolean reportActive) {
		insert(userId, fileName, filePath, reportType, status, problems, threads, threadGroups, dumps, origin, new Date(), reportActive);
	}

	public void insert(int userId, String fileName, String filePath, ReportType reportType, int status, int problems, int threads, int threadGroups,
			int dumps, String origin, Date uploadedDate, Boolean reportActive) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, fileName);
			statement.setString(3, filePath);
			statement.setString(4, reportType != null ? reportType.name() : null);
			statement.setInt(5, status);
			statement.setInt(6, problems);
			statement.setInt(7, threads);
			statement.setInt(8, threadGroups);
			statement.setInt(9, dumps);
			statement.setString(10, origin);
			statement.setTimestamp(11, uploadedDate != null ? new Timestamp(uploadedDate.getTime()) : null);
			statement.setBoolean(12, reportActive == null || reportActive);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert the thread dump report of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't store the report");
		}
	}

	public List<FTReport> selectAllReportsByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("SELECT * FROM ft_report WHERE user_id = ? ORDER BY uploaded_date DESC")) {
			statement.setInt(1, userId);
			try (ResultSet rs = statement.executeQuery()) {
				List<FTReport> reports = new ArrayList<>();
				while (rs.next()) {
					reports.add(new FTReport(rs.getInt("id"), rs.getString("o_file_name"), rs.getString("file_path"), rs.getTimestamp("uploaded_date")));
				}
				return reports;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the thread dump reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the reports");
		}
	}

	/** Marks the given reports of the user as deleted. */
	public void deleteReports(Integer userId, List<Integer> reportIds) {
		if (userId == null || reportIds == null || reportIds.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE ft_report SET report_active = FALSE, last_updated = now() WHERE user_id = ? AND id IN (");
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
			s_logger.error("Failed to delete the thread dump reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the reports");
		}
	}

	/** Reports of the given type the user uploaded in the current calendar month. */
	public int getCurrentMonthReportCountByUserId(int userId, ReportType reportType) {
		return count("SELECT COUNT(*) FROM ft_report WHERE user_id = ? AND report_type = ? AND uploaded_date >= DATE_FORMAT(now(), '%Y-%m-01')",
				userId, reportType.name());
	}

	/** Reports of the given type the user uploaded since the latest bill of the product in the given status. */
	public int getReportCountByBillingDate(int userId, ReportType reportType, String status, String product) {
		return count("SELECT COUNT(*) FROM ft_report WHERE user_id = ? AND report_type = ? AND uploaded_date >= "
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
			s_logger.error("Failed to count the thread dump reports of user " + values[0] + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't count the reports");
		}
	}
}
