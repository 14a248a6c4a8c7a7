/*
 * Writes GC report rows and reads them back as GCReport objects over JDBC, building on
 * ReportTableDAO for table gc_report. Both insert overloads end in one statement, and the shorter
 * one uses the current time as the upload date. The three select methods differ only in their SQL.
 * They share select and map, which turn each row back into a GCReport, decoding enum columns by
 * name and the status by its numeric code. Failures are logged and rethrown as
 * IllegalStateException.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.connector.ReportTableDAO;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The GC reports of each user (table gc_report). Problems are stored as a comma separated list of
 * GCProblemType names; a deleted report stays with report_active false.
 */
public class GCReportDAO extends ReportTableDAO {
	public static final Logger s_logger = LogManager.getLogger(GCReportDAO.class);

	/**
	 * The database sets last_updated with now(), so only thirteen placeholders are bound.
	 */
	private static final String INSERT_SQL = "INSERT INTO gc_report (user_id, o_file_name, file_path, report_type, status, throughput, "
			+ "avg_pause_time, max_pause_time, gc_log_type, problems, origin, uploaded_date, report_active, last_updated) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())";

	public GCReportDAO() {
		// Passes the table name and a display label to ReportTableDAO.
		super("gc_report", "GC reports");
	}

	public void insert(int userId, String fileName, String filePath, ReportType reportType, int status, Float throughput,
			Float avgPauseTime, Float maxPauseTime, GCLogType gcLogType, List<GCProblemType> problems, String origin, Boolean reportActive) {
		insert(userId, fileName, filePath, reportType, status, throughput, avgPauseTime, maxPauseTime, gcLogType, problems, origin,
				new Date(), reportActive);
	}

	public void insert(int userId, String fileName, String filePath, ReportType reportType, int status, Float throughput,
			Float avgPauseTime, Float maxPauseTime, GCLogType gcLogType, List<GCProblemType> problems, String origin,
			Date uploadedDate, Boolean reportActive) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, fileName);
			statement.setString(3, filePath);
			statement.setString(4, reportType != null ? reportType.name() : null);
			statement.setInt(5, status);
			// Floats go through setFloat so that a null KPI becomes SQL NULL instead of failing on
			// unboxing.
			setFloat(statement, 6, throughput);
			setFloat(statement, 7, avgPauseTime);
			setFloat(statement, 8, maxPauseTime);
			statement.setString(9, gcLogType != null ? gcLogType.name() : null);
			// A null or empty problem list is stored as NULL rather than an empty string; two
			// problems A and B are stored as "A,B".
			statement.setString(10, problems != null && !problems.isEmpty() ? joinProblems(problems) : null);
			statement.setString(11, origin);
			statement.setTimestamp(12, uploadedDate != null ? new Timestamp(uploadedDate.getTime()) : null);
			// A null reportActive counts as active, so a report is stored as inactive only when
			// false is passed.
			statement.setBoolean(13, reportActive == null || reportActive);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert the GC report of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't store the report");
		}
	}

	public List<GCReport> selectAllReportsByUserId(int userId) {
		// A null report type makes select bind only the user id.
		return select("SELECT * FROM gc_report WHERE user_id = ? ORDER BY uploaded_date DESC", userId, null);
	}

	public List<GCReport> selectAllReportsByType(int userId, ReportType reportType) {
		return select("SELECT * FROM gc_report WHERE user_id = ? AND report_type = ? ORDER BY uploaded_date DESC", userId, reportType);
	}

	public List<GCReport> selectAllReportsByType_Active(int userId, ReportType reportType) {
		return select("SELECT * FROM gc_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date DESC",
				userId, reportType);
	}

	/**
	 * The report type is bound as the second parameter only when it is given, so sql must have one
	 * placeholder when reportType is null and two otherwise.
	 */
	private List<GCReport> select(String sql, int userId, ReportType reportType) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			statement.setInt(1, userId);
			if (reportType != null) statement.setString(2, reportType.name());
			try (ResultSet resultSet = statement.executeQuery()) {
				List<GCReport> reports = new ArrayList<>();
				while (resultSet.next()) {
					reports.add(map(resultSet));
				}
				return reports;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the GC reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the reports");
		}
	}

	private static GCReport map(ResultSet rs) throws SQLException {
		// report_type is decoded through ReportType.lineantValueOf and status through toStatus;
		// the throughput and pause columns go through getFloat so NULL stays null.
		GCReport report = new GCReport(rs.getInt("id"), rs.getInt("user_id"), rs.getString("o_file_name"), rs.getString("file_path"),
				ReportType.lineantValueOf(rs.getString("report_type")), toStatus(rs.getInt("status")), getFloat(rs, "throughput"),
				getFloat(rs, "avg_pause_time"), getFloat(rs, "max_pause_time"), rs.getTimestamp("last_updated"),
				rs.getTimestamp("uploaded_date"), rs.getBoolean("report_active"));
		String gcLogType = rs.getString("gc_log_type");
		// A missing or empty gc_log_type gives null; an unknown name makes valueOf throw, which
		// select reports as an IllegalStateException.
		report.setGCLogType(StringUtil.isValid(gcLogType) ? GCLogType.valueOf(gcLogType) : null);
		String problems = rs.getString("problems");
		if (StringUtil.isValid(problems)) {
			List<GCProblemType> problemTypes = new ArrayList<>();
			// Splits the comma list written by joinProblems back into enum values, in stored
			// order.
			for (String problem : problems.split(",")) {
				problemTypes.add(GCProblemType.valueOf(problem));
			}
			report.setProblems(problemTypes);
		}
		report.setOrigin(rs.getString("origin"));
		return report;
	}

	/**
	 * Finds the ReportStatus whose getCode equals the stored integer; an unknown code gives null
	 * rather than an error.
	 */
	private static ReportStatus toStatus(int code) {
		for (ReportStatus status : ReportStatus.values()) {
			if (status.getCode() == code) return status;
		}
		return null;
	}

	private static String joinProblems(List<GCProblemType> problems) {
		StringBuilder builder = new StringBuilder();
		for (GCProblemType problem : problems) {
			// The comma goes before every name except the first, so three problems give "A,B,C"
			// with no trailing comma.
			builder.append(builder.length() == 0 ? "" : ",").append(problem.name());
		}
		return builder.toString();
	}

	private static void setFloat(PreparedStatement statement, int index, Float value) throws SQLException {
		if (value == null) statement.setNull(index, Types.FLOAT);
		else statement.setFloat(index, value);
	}

	private static Float getFloat(ResultSet rs, String column) throws SQLException {
		// getFloat returns 0 for SQL NULL, so wasNull is checked right after the read to tell a
		// stored 0.0 apart from a missing value.
		float value = rs.getFloat(column);
		return rs.wasNull() ? null : value;
	}
}
