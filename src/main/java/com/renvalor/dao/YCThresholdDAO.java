/*
 * Reads and deletes a team's rows in yc_threshold, each call on its own JDBC connection closed by
 * try-with-resources. Any exception is logged with its details and rethrown as an
 * IllegalStateException with a message meant for display.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCThreshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the yc_threshold table (a team's alert limits per app).
 */
public class YCThresholdDAO {

	private static final Logger s_logger = LogManager.getLogger(YCThresholdDAO.class);

	private static final String DELETE_BY_ORG_ID_SQL = "DELETE FROM yc_threshold WHERE org_id = ?";

	public void deleteByOrgId(int orgId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_ORG_ID_SQL)) {
			statement.setInt(1, orgId);
			// Deletes every threshold of the team; a team with none changes 0 rows, which is not
			// an error.
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to delete yc_threshold data of org " + orgId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the thresholds of the team");
		}
	}

	/**
	 * select reads columns by position 1 to 6, so this order must match the YCThreshold
	 * constructor: app name, then the CPU, disk, GC pause time, GC throughput and memory limits,
	 * all as strings.
	 */
	private static final String SELECT_BY_ORG_ID_SQL = "SELECT app_name, cpu_percentage_limit, disk_percentage_limit, gc_pause_time_limit, "
			+ "gc_throughput_limit, memory_percentage_limit FROM yc_threshold WHERE org_id = ?";

	public List<YCThreshold> select(int orgId) {
		// Created before the try, so a team without thresholds gets an empty list, not null.
		List<YCThreshold> thresholds = new ArrayList<>();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ORG_ID_SQL)) {
			statement.setInt(1, orgId);
			// The inner try closes the ResultSet before the statement and connection are closed.
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					thresholds.add(new YCThreshold(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select yc_threshold data of org " + orgId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't read the thresholds of the team");
		}
		return thresholds;
	}
}
