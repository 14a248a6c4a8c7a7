package com.renvalor.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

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
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to delete yc_threshold data of org " + orgId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the thresholds of the team");
		}
	}
}
