/*
 * Reads and changes rows of the org table through JDBC, each call opening its own connection and
 * closing it, with its statement, by try-with-resources. insert returns the key the database
 * generated, and selectByOrgName maps a matching row to an Org. The update and delete methods
 * share one private helper that binds its arguments by position and returns the affected row
 * count. Each method catches any exception, logs it with its details and rethrows an
 * IllegalStateException whose message is meant for display.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the org table (teams). Failures are logged and thrown as IllegalStateException.
 */
public class OrgDAO {

	private static final Logger s_logger = LogManager.getLogger(OrgDAO.class);

	private static final String INSERT_ORG_SQL = "INSERT INTO org (org_name) VALUES (?)";
	private static final String SELECT_BY_ORG_NAME_SQL = "SELECT * FROM org WHERE org_name = ?";
	private static final String UPDATE_ORG_NAME_SQL = "UPDATE org SET org_name = ? WHERE org_id = ?";
	private static final String DELETE_BY_ORG_ID_SQL = "DELETE FROM org WHERE org_id = ?";

	/**
	 * Returns the new org's id.
	 */
	public int insert(String orgName) {
		// RETURN_GENERATED_KEYS lets the new org_id be read back from the same statement without a
		// second query.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_ORG_SQL, Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, orgName);
			statement.executeUpdate();
			ResultSet keys = statement.getGeneratedKeys();
			// Moves to the first key row; column 1 of that row is the generated org_id.
			keys.next();
			return keys.getInt(1);
		} catch (Exception e) {
			s_logger.error("Failed to insert org " + orgName + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the team");
		}
	}

	/**
	 * Returns null when no org has this name.
	 */
	public Org selectByOrgName(String orgName) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ORG_NAME_SQL)) {
			statement.setString(1, orgName);
			ResultSet resultSet = statement.executeQuery();
			// Only the first row is mapped; with no ORDER BY, which of several same-named orgs
			// comes back is up to the database.
			if (!resultSet.next()) {
				return null;
			}
			Org org = new Org();
			org.setOrgId(resultSet.getInt("org_id"));
			org.setOrgName(resultSet.getString("org_name"));
			return org;
		} catch (Exception e) {
			s_logger.error("Failed to select org " + orgName + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the team");
		}
	}

	/**
	 * Returns the number of rows changed, which is 0 when no org has that id.
	 */
	public int updateOrgNameByOrgId(String orgName, int orgId) {
		return update(UPDATE_ORG_NAME_SQL, orgName, orgId);
	}

	public int deleteByOrgId(int orgId) {
		return update(DELETE_BY_ORG_ID_SQL, orgId);
	}

	/**
	 * Values bind to the ? placeholders in the order given, starting at index 1, so they must
	 * follow the SQL: for UPDATE_ORG_NAME_SQL the name comes first, then the id.
	 */
	private static int update(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			return statement.executeUpdate();
		} catch (Exception e) {
			// Only the SQL text is logged, not the bound values.
			s_logger.error("Failed to update org data: " + sql + " because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the team");
		}
	}
}
