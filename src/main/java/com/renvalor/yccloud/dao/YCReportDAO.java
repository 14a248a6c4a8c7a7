/*
 * Reads and writes rows of the yc_report table over JDBC. Each call takes a new connection from
 * JDBCConnector and closes it with try-with-resources. insert returns the key the database
 * generated for the new row. The two select methods share map, which turns the first result row
 * into a Report, or null if there is none. Any failure inside a database call is logged and
 * rethrown as an IllegalStateException with a fixed message.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.entity.Report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCReportDAO {

	public static final Logger s_logger = LogManager.getLogger(YCReportDAO.class);

	/**
	 * The column order here sets the parameter indexes 1 to 5 that insert binds. yc_report_id is
	 * not listed; insert reads the generated key back instead.
	 */
	private static String INSERT_YC_REPORT = "INSERT INTO yc_report (user_id, org_id, ou, de, ts) VALUES (?, ?, ?, ?, ?)";

	/**
	 * Returns the first generated key of the new row. The ou check runs only after the connection
	 * and statement are open. Its exception, like the no-key case, is caught below, logged and
	 * replaced, so callers see only the fixed message.
	 */
	public static int insert(int userid, int orgid, String ou, String de, String ts) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement ps = ctx.prepareStatement(INSERT_YC_REPORT, Statement.RETURN_GENERATED_KEYS)) {

			if (!StringUtil.isValid(ou))
				throw new IllegalStateException("Ou isn't valid!");

			ps.setInt(1, userid);
			ps.setInt(2, orgid);
			ps.setString(3, ou);
			ps.setString(4, de);
			ps.setString(5, ts);
			
			ps.execute();

			try (ResultSet rs = ps.getGeneratedKeys()) {

				if (rs.next()) {
					int ycReportId = rs.getInt(1);
					return ycReportId;
				}

				throw new IllegalStateException("Sorry, couldn't insert the yc report data");
			}

		} catch (Exception e) {
			s_logger.error("Failed to insert yc report data. Due to:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the yc report data");
		}
	}

	private static String SELECT_YC_REPORT_BY_REPORT_ID_SQL = "SELECT * from yc_report where yc_report_id = ?";
	/**
	 * Returns null when no row has that id, because map yields null on an empty result.
	 */
	public Report selectByReportId(int ycReportId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement ps = ctx.prepareStatement(SELECT_YC_REPORT_BY_REPORT_ID_SQL)) {

			ps.setInt(1, ycReportId);

			ResultSet rs = ps.executeQuery();
			return YCReportDAO.map(rs);

		} catch (Exception e) {
			s_logger.error("Failed to select report by report id - " +  ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve report data");
		}
	}

	
	private static String SELECT_YC_REPORT_BY_OU_DE_TS_SQL = "SELECT * from yc_report where ou = ? AND de = ? AND ts = ?";
	/**
	 * All three values must match exactly. If several rows match, only the first row the database
	 * returns is mapped.
	 */
	public Report selectByOuDeTs(String ou,String de,String ts) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement ps = ctx.prepareStatement(SELECT_YC_REPORT_BY_OU_DE_TS_SQL)) {

			ps.setString(1, ou);
			ps.setString(2, de);
			ps.setString(3, ts);

			ResultSet rs = ps.executeQuery();
			return YCReportDAO.map(rs);

		} catch (Exception e) {
			s_logger.error("Failed to select report by report id - " +  ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve report data");
		}
	}
	
	/**
	 * Moves the cursor forward once, so callers must pass a fresh result set; a second call on the
	 * same set would map the next row instead.
	 */
	protected static Report map(ResultSet rs) throws Exception {

		Report ycReport = null;
		if (rs.next()) {
			ycReport = new Report();
			ycReport.setReportId(rs.getInt("yc_report_id"));
			ycReport.setUserId(rs.getInt("user_id"));
			ycReport.setOrgId(rs.getInt("org_id"));
			ycReport.setOu(rs.getString("ou"));
			ycReport.setDe(rs.getString("de"));
			ycReport.setTs(rs.getString("ts"));
		}

		return ycReport;
	}

	private static String DELETE_YC_REPORT_DATA_BY_ORG_ID_SQL = "DELETE FROM yc_report WHERE org_id = ?";
	/**
	 * Removes every report row for the organisation; finding no matching rows is not an error.
	 */
	public void deleteByOrgId(int orgid) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement ps = ctx.prepareStatement(DELETE_YC_REPORT_DATA_BY_ORG_ID_SQL)) {

			ps.setInt(1, orgid);
			ps.execute();

		} catch (Exception e) {
			s_logger.error("Failed to delete yc_report data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the yc_report data by org id");
		}
	}

	private static String DELETE_ALL_REPORT_SQL = "DELETE FROM yc_report";

	/**
	 * Empties the whole table with no filter.
	 */
	public void delete() {
		// Runs before any connection is opened and outside the try, so whatever it throws reaches
		// the caller unwrapped.
		DBDeleteUtil.canDelete();
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement ps = ctx.prepareStatement(DELETE_ALL_REPORT_SQL);) {
			ps.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete report data");
		}
	}

}
