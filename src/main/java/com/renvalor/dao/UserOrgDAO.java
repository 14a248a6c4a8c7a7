/*
 * Reads and writes team memberships in user_org. Writes go through update; reads go through
 * select, which appends one WHERE fragment to JOINED_SQL, binds the values in order and maps each
 * row to a UserOrg with the member's name and e-mail and the team's name. orgs wraps each UserOrg
 * in its own Org, so memberships become teams, one per row, while first keeps the first row or
 * null. Booleans are written as the strings from String.valueOf and read back with
 * Boolean.parseBoolean.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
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
 * Data access for user_org, the members of each team. The joined selects add the member's name
 * and e-mail (user) and the team's name (org). is_admin holds "true" or "false". Failures are
 * logged and thrown as IllegalStateException.
 */
public class UserOrgDAO {

	private static final Logger s_logger = LogManager.getLogger(UserOrgDAO.class);

	private static final String INSERT_SQL = "INSERT INTO user_org (user_id, org_id, is_admin, invitation_status) VALUES (?, ?, ?, ?)";
	private static final String DELETE_BY_ORG_ID_SQL = "DELETE FROM user_org WHERE org_id = ?";
	private static final String DELETE_BY_USER_ID_ORG_ID_SQL = "DELETE FROM user_org WHERE user_id = ? AND org_id = ?";
	private static final String UPDATE_ADMIN_SQL = "UPDATE user_org SET is_admin = ? WHERE user_id = ? AND org_id = ?";
	private static final String UPDATE_INVITATION_STATUS_SQL = "UPDATE user_org SET invitation_status = ? WHERE user_id = ? AND org_id = ?";
	/**
	 * JOINED_SQL ends in "WHERE " and only works with a fragment appended; the inner joins leave
	 * out memberships whose user or org row is missing.
	 */
	private static final String JOINED_SQL = "SELECT uo.user_id, uo.org_id, uo.is_admin, uo.invitation_status, u.name, u.email, o.org_name "
			+ "FROM user_org uo JOIN user u ON u.user_id = uo.user_id JOIN org o ON o.org_id = uo.org_id WHERE ";
	/**
	 * Each fragment starts with a condition, and its ? marks take the values in the order the
	 * caller passes them.
	 */
	private static final String BY_ORG_NAME = "o.org_name = ? ORDER BY uo.org_id, uo.user_id";
	private static final String BY_USER_ID = "uo.user_id = ? ORDER BY uo.org_id";
	private static final String BY_USER_ID_ADMIN = "uo.user_id = ? AND uo.is_admin = ? ORDER BY uo.org_id";
	private static final String BY_USER_ID_ORG_ID_ADMIN = "uo.user_id = ? AND uo.org_id = ? AND uo.is_admin = ?";
	private static final String BY_ORG_ID_EMAIL = "uo.org_id = ? AND u.email = ?";
	private static final String BY_USER_ID_ORG_ID = "uo.user_id = ? AND uo.org_id = ?";
	/**
	 * The subquery finds every team the user is in, and the outer query returns all members of
	 * those teams, the user included, ordered by team and then user.
	 */
	private static final String TEAMS_OF_USER_ID = "uo.org_id IN (SELECT org_id FROM user_org WHERE user_id = ?) ORDER BY uo.org_id, uo.user_id";

	public void insert(int userId, int orgId, Boolean isAdmin, String invitationStatus) {
		// isAdmin is a Boolean object, so a null goes through String.valueOf as "null", which
		// parseBoolean later reads as false.
		update(INSERT_SQL, userId, orgId, String.valueOf(isAdmin), invitationStatus);
	}

	public void deleteByOrgId(int orgId) {
		update(DELETE_BY_ORG_ID_SQL, orgId);
	}

	public void deleteByUserIdOrgId(int userId, int orgId) {
		update(DELETE_BY_USER_ID_ORG_ID_SQL, userId, orgId);
	}

	/**
	 * Returns rows changed; 0 when the user is no member of that team.
	 */
	public int updateAdminByUserId(boolean isAdmin, int userId, int orgId) {
		return update(UPDATE_ADMIN_SQL, String.valueOf(isAdmin), userId, orgId);
	}

	public int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
		return update(UPDATE_INVITATION_STATUS_SQL, invitationStatus, userId, orgId);
	}

	/**
	 * One Org per member row, so a team of three members gives three Orgs with the same id and
	 * name, each holding a different member's UserOrg.
	 */
	public List<Org> selectAllJoinedDataByOrgName(String orgName) {
		return orgs(select(BY_ORG_NAME, orgName));
	}

	/** The teams of the user, each with the user's own membership. */
	public List<Org> selectAllJoinedDataByUserId(int userId) {
		return orgs(select(BY_USER_ID, userId));
	}

	/** A team in which the user is (or is not) admin, or null. */
	public UserOrg selectByAdmin(int userId, boolean isAdmin) {
		// ORDER BY uo.org_id makes this the matching team with the lowest id.
		return first(select(BY_USER_ID_ADMIN, userId, String.valueOf(isAdmin)));
	}

	public UserOrg selectByAdminForSpecificOrg(int userId, int orgId, boolean isAdmin) {
		return first(select(BY_USER_ID_ORG_ID_ADMIN, userId, orgId, String.valueOf(isAdmin)));
	}

	/**
	 * Returns an empty list when no member of the team has that e-mail.
	 */
	public List<UserOrg> selectJoinedDataByUserEmail(int orgId, String email) {
		return select(BY_ORG_ID_EMAIL, orgId, email);
	}

	/** The team with the user's membership in it, or null when the user is no member. */
	public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
		List<Org> orgs = orgs(select(BY_USER_ID_ORG_ID, userId, orgId));
		return orgs.isEmpty() ? null : orgs.get(0);
	}

	/** Every member of every team the user belongs to. */
	public List<UserOrg> selectJoinedDataByUserOrg(int userId) {
		return select(TEAMS_OF_USER_ID, userId);
	}

	private static UserOrg first(List<UserOrg> userOrgs) {
		return userOrgs.isEmpty() ? null : userOrgs.get(0);
	}

	/**
	 * Each Org copies its id and name from the row and keeps the whole UserOrg, so no rows are
	 * merged.
	 */
	private static List<Org> orgs(List<UserOrg> userOrgs) {
		List<Org> orgs = new ArrayList<>();
		for (UserOrg userOrg : userOrgs) {
			Org org = new Org();
			org.setOrgId(userOrg.getOrgId());
			org.setOrgName(userOrg.getOrgName());
			org.setUserOrg(userOrg);
			orgs.add(org);
		}
		return orgs;
	}

	private static List<UserOrg> select(String where, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(JOINED_SQL + where)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			ResultSet resultSet = statement.executeQuery();
			List<UserOrg> userOrgs = new ArrayList<>();
			while (resultSet.next()) {
				UserOrg userOrg = new UserOrg();
				userOrg.setUserId(resultSet.getInt("user_id"));
				userOrg.setOrgId(resultSet.getInt("org_id"));
				// Anything other than "true", ignoring case, including null, becomes false.
				userOrg.setYCAdmin(Boolean.parseBoolean(resultSet.getString("is_admin")));
				userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
				userOrg.setName(resultSet.getString("name"));
				userOrg.setEmail(resultSet.getString("email"));
				userOrg.setOrgName(resultSet.getString("org_name"));
				userOrgs.add(userOrg);
			}
			return userOrgs;
		} catch (Exception e) {
			// The log shows the WHERE fragment but not the values that were bound.
			s_logger.error("Failed to select team members: " + where + " because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the team members");
		}
	}

	private static int update(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update team members: " + sql + " because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the team members");
		}
	}
}
