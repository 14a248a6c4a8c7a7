/*
 * Writes and reads rows of ft_report over JDBC. Each call opens its own connection from
 * JDBCConnector and closes it with try-with-resources. Every insert goes through the
 * twelve-argument form, which binds all placeholders of INSERT_SQL. Any failure is logged with the
 * user id and rethrown as an IllegalStateException with a short message.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.connector.ReportTableDAO;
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
public class FTReportDAO extends ReportTableDAO {
	public static final Logger s_logger = LogManager.getLogger(FTReportDAO.class);

	/**
	 * There are twelve placeholders in column order; last_updated comes from now() inside the SQL,
	 * so it is never bound.
	 */
	private static final String INSERT_SQL = "INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, status, problems, threads, "
			+ "thread_groups, dumps, origin, uploaded_date, report_active, last_updated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())";

	public FTReportDAO() {
		super("ft_report", "thread dump reports");
	}

	public void insert(int userId, String fileName, String filePath, ReportType reportType, int status, int problems, int threads, int threadGroups,
			int dumps, String origin, Boolean reportActive) {
		// Uses the current time as the upload date.
		insert(userId, fileName, filePath, reportType, status, problems, threads, threadGroups, dumps, origin, new Date(), reportActive);
	}

	public void insert(int userId, String fileName, String filePath, ReportType reportType, int status, int problems, int threads, int threadGroups,
			int dumps, String origin, Date uploadedDate, Boolean reportActive) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, fileName);
			statement.setString(3, filePath);
			// Stores the enum constant's name, or SQL NULL when no type is given.
			statement.setString(4, reportType != null ? reportType.name() : null);
			statement.setInt(5, status);
			statement.setInt(6, problems);
			statement.setInt(7, threads);
			statement.setInt(8, threadGroups);
			statement.setInt(9, dumps);
			statement.setString(10, origin);
			// A null date binds SQL NULL; otherwise its milliseconds carry over into a Timestamp.
			statement.setTimestamp(11, uploadedDate != null ? new Timestamp(uploadedDate.getTime()) : null);
			// Null counts as active, so only an explicit false stores false.
			statement.setBoolean(12, reportActive == null || reportActive);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert the thread dump report of user " + userId + ": " + ExceptionUtil.getDetails(e));
			// Callers get only this message, while the cause goes to the log above.
			throw new IllegalStateException("Sorry, couldn't store the report");
		}
	}

	/**
	 * Filters by user id alone and returns rows newest first by uploaded_date; a user with no rows
	 * gets an empty list.
	 */
	public List<FTReport> selectAllReportsByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("SELECT * FROM ft_report WHERE user_id = ? ORDER BY uploaded_date DESC")) {
			statement.setInt(1, userId);
			try (ResultSet rs = statement.executeQuery()) {
				List<FTReport> reports = new ArrayList<>();
				while (rs.next()) {
					// Maps only four columns into FTReport; the rest of each row is not read.
					reports.add(new FTReport(rs.getInt("id"), rs.getString("o_file_name"), rs.getString("file_path"), rs.getTimestamp("uploaded_date")));
				}
				return reports;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the thread dump reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the reports");
		}
	}
}

