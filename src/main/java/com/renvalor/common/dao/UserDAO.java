/*
 * Maps the user table to User objects over JDBC. Each public method chooses a fixed SQL string and
 * passes its arguments, in placeholder order, to one of two helpers. update binds any number of
 * values and returns the number of rows affected. selectAll binds one value and maps every row
 * through map, and selectOne keeps only the first of those rows. UserType values are written as
 * their toString text and read back with UserType.lineantValueOf.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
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
 * Data access for the user table. Every public method opens its own connection and, on failure,
 * logs the details and throws an IllegalStateException with a generic message. A select that finds
 * no row returns null.
 */
public class UserDAO {

	public static final Logger s_logger = LogManager.getLogger(UserDAO.class);

	/**
	 * The statement has thirteen placeholders, which insert fills in this exact column order.
	 * user_id, cookie_id, stripe_subscription_id, last_visited_org_id and the cloud limits are not
	 * set here.
	 */
	private static final String INSERT_USER_SQL = "INSERT INTO user (name, email, password, phone_num, enterprise, user_type, ft_user_type, hh_user_type, "
			+ "linkedin_id, twitter_user_id, google_user_id, stripe_customer_id, stripe_email_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String SELECT_USER_BY_ID_SQL = "SELECT * FROM user WHERE user_id = ?";
	private static final String SELECT_USER_BY_EMAIL_SQL = "SELECT * FROM user WHERE email = ?";
	private static final String SELECT_USER_BY_COOKIE_ID_SQL = "SELECT * FROM user WHERE cookie_id = ?";
	private static final String SELECT_USER_BY_GOOGLE_USER_ID_SQL = "SELECT * FROM user WHERE google_user_id = ?";
	private static final String SELECT_USER_BY_LINKEDIN_ID_SQL = "SELECT * FROM user WHERE linkedin_id = ?";
	private static final String SELECT_USER_BY_TWITTER_USER_ID_SQL = "SELECT * FROM user WHERE twitter_user_id = ?";
	private static final String SELECT_USER_BY_STRIPE_EMAIL_SQL = "SELECT * FROM user WHERE stripe_email_id = ?";
	private static final String SELECT_USER_BY_LAST_VISITED_ORG_ID_SQL = "SELECT * FROM user WHERE last_visited_org_id = ?";
	private static final String UPDATE_BY_USER_ID_SQL = "UPDATE user SET linkedin_id = ?, enterprise = ?, user_type = ?, ft_user_type = ?, hh_user_type = ?, "
			+ "twitter_user_id = ?, google_user_id = ? WHERE user_id = ?";
	private static final String UPDATE_COOKIE_ID_SQL = "UPDATE user SET cookie_id = ? WHERE user_id = ?";
	private static final String UPDATE_PASSWORD_SQL = "UPDATE user SET password = ? WHERE user_id = ?";
	private static final String UPDATE_PERSONNEL_DETAILS_SQL = "UPDATE user SET name = ?, email = ?, password = ?, phone_num = ?, enterprise = ? WHERE user_id = ?";
	private static final String UPDATE_PHONE_NUMBER_SQL = "UPDATE user SET phone_num = ? WHERE user_id = ?";
	private static final String UPDATE_STRIPE_DATA_SQL = "UPDATE user SET stripe_customer_id = ?, stripe_subscription_id = ?, user_type = ?, ft_user_type = ? WHERE user_id = ?";
	private static final String UPDATE_USER_SQL = "UPDATE user SET email = ?, password = ?, phone_num = ?, linkedin_id = ?, enterprise = ?, stripe_email_id = ? WHERE user_id = ?";
	private static final String UPDATE_LAST_VISITED_ORG_SQL = "UPDATE user SET last_visited_org_id = ? WHERE user_id = ?";
	private static final String UPDATE_NAME_SQL = "UPDATE user SET name = ? WHERE user_id = ?";
	private static final String UPDATE_PROFILE_WITHOUT_PASSWORD_SQL = "UPDATE user SET name = ?, email = ?, phone_num = ? WHERE user_id = ?";

	public void insert(User user) {
		// The arguments must follow the column order of INSERT_USER_SQL, and name turns a null
		// UserType into null. The row count is discarded, and the row's id is not read back into
		// user.
		update(INSERT_USER_SQL, user.getName(), user.getEmail(), user.getPassword(), user.getPhoneNum(), user.getEnterprise(),
				name(user.getUserType()), name(user.getFtUserType()), name(user.getHhUserType()), user.getLinkedinId(),
				user.getTwitterUserId(), user.getGoogleUserId(), user.getStripeCustomerId(), user.getStripeEmailId());
	}

	public User select(int userId) {
		return selectOne(SELECT_USER_BY_ID_SQL, userId);
	}

	public User selectByEmail(String email) {
		return selectOne(SELECT_USER_BY_EMAIL_SQL, email);
	}

	public User selectByCookieId(String cookieId) {
		return selectOne(SELECT_USER_BY_COOKIE_ID_SQL, cookieId);
	}

	public User selectByGoogleUserId(String googleUserId) {
		return selectOne(SELECT_USER_BY_GOOGLE_USER_ID_SQL, googleUserId);
	}

	public User selectByLinkedinId(String linkedinId) {
		return selectOne(SELECT_USER_BY_LINKEDIN_ID_SQL, linkedinId);
	}

	public User selectByTwitterUserId(String twitterUserId) {
		return selectOne(SELECT_USER_BY_TWITTER_USER_ID_SQL, twitterUserId);
	}

	public User selectByStripeEmail(String stripeEmailId) {
		return selectOne(SELECT_USER_BY_STRIPE_EMAIL_SQL, stripeEmailId);
	}

	/**
	 * Unlike the other selects, this returns every matching user, and an empty list rather than
	 * null when none match.
	 */
	public List<User> selectUserByLastVisitedOrgId(int orgId) {
		return selectAll(SELECT_USER_BY_LAST_VISITED_ORG_ID_SQL, orgId);
	}

	public int updateByUserId(String linkedinId, String enterprise, UserType userType, UserType ftUserType, UserType hhUserType,
			String twitterUserId, String googleUserId, int userId) {
		// Each argument binds to the placeholder at its position, so userId comes last for the
		// WHERE clause. Every listed column is overwritten, so callers must pass the current
		// values of fields they don't mean to change.
		return update(UPDATE_BY_USER_ID_SQL, linkedinId, enterprise, name(userType), name(ftUserType), name(hhUserType),
				twitterUserId, googleUserId, userId);
	}

	public int updateCookieId(int userId, String cookieId) {
		// The parameters arrive as (userId, cookieId) but are bound as cookieId then userId, to
		// match the order of UPDATE_COOKIE_ID_SQL.
		return update(UPDATE_COOKIE_ID_SQL, cookieId, userId);
	}

	public int updatePasswordByUserId(String password, int userId) {
		return update(UPDATE_PASSWORD_SQL, password, userId);
	}

	public int updatePersonnelDetails(String name, String email, String password, String phoneNum, String enterprise, int userId) {
		return update(UPDATE_PERSONNEL_DETAILS_SQL, name, email, password, phoneNum, enterprise, userId);
	}

	public int updatePhoneNumberByUserId(String phoneNum, int userId) {
		return update(UPDATE_PHONE_NUMBER_SQL, phoneNum, userId);
	}

	public int updateStripeData(String stripeCustomerId, String stripeSubscriptionId, UserType userType, UserType ftUserType, int userId) {
		// This also rewrites user_type and ft_user_type, but it leaves hh_user_type untouched.
		return update(UPDATE_STRIPE_DATA_SQL, stripeCustomerId, stripeSubscriptionId, name(userType), name(ftUserType), userId);
	}

	public int updateUser(String email, String password, String phoneNum, String linkedinId, String enterprise, String stripeEmailId, int userId) {
		// This writes stripe_email_id but not stripe_customer_id, and it changes neither name nor
		// any plan column.
		return update(UPDATE_USER_SQL, email, password, phoneNum, linkedinId, enterprise, stripeEmailId, userId);
	}

	public int updateLastVisitedOrgByUserId(int orgId, int userId) {
		return update(UPDATE_LAST_VISITED_ORG_SQL, orgId, userId);
	}

	public int updateNameByUserId(String name, int userId) {
		return update(UPDATE_NAME_SQL, name, userId);
	}

	public int updateYCMyProfileDetailWithOutPassword(String name, String email, String phoneNum, int userId) {
		// Like updatePersonnelDetails, but password and enterprise keep their stored values.
		return update(UPDATE_PROFILE_WITHOUT_PASSWORD_SQL, name, email, phoneNum, userId);
	}

	private static String name(UserType userType) {
		// Stores the enum as its toString text, the form that map parses back through
		// lineantValueOf. Null stays null.
		return userType == null ? null : userType.toString();
	}

	/**
	 * Values are bound in array order starting at index 1, so their count and order must match the
	 * placeholders. For an update, the result is 0 when no row has the given user id.
	 */
	private static int update(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			return statement.executeUpdate();
		} catch (Exception ex) {
			s_logger.error("Failed to update user data: " + sql + " because of: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update user data");
		}
	}

	/**
	 * The full select runs first and only its first row is kept. If a lookup column such as email
	 * holds duplicates, which user comes back depends on the database's row order.
	 */
	private static User selectOne(String sql, Object value) {
		List<User> users = selectAll(sql, value);
		return users.isEmpty() ? null : users.get(0);
	}

	private static List<User> selectAll(String sql, Object value) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			// setObject picks the SQL type from the Java value, so one method serves both int ids
			// and String keys.
			statement.setObject(1, value);
			ResultSet resultSet = statement.executeQuery();
			List<User> users = new ArrayList<>();
			while (resultSet.next()) {
				users.add(map(resultSet));
			}
			return users;
		} catch (Exception ex) {
			s_logger.error("Failed to select user data: " + sql + " because of: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve user data");
		}
	}

	/**
	 * Columns are read by name, so each query must return all of them, which SELECT * does. A
	 * missing column throws, and selectAll's catch handles it. getInt maps a NULL cloud limit to
	 * 0. pictureURL and gcThreshold are not filled here and stay null.
	 */
	private static User map(ResultSet resultSet) throws Exception {
		User user = new User();
		user.setUserId(resultSet.getInt("user_id"));
		user.setName(resultSet.getString("name"));
		user.setEmail(resultSet.getString("email"));
		user.setPassword(resultSet.getString("password"));
		user.setPhoneNum(resultSet.getString("phone_num"));
		user.setEnterprise(resultSet.getString("enterprise"));
		user.setUserType(UserType.lineantValueOf(resultSet.getString("user_type")));
		user.setFtUserType(UserType.lineantValueOf(resultSet.getString("ft_user_type")));
		user.setHhUserType(UserType.lineantValueOf(resultSet.getString("hh_user_type")));
		user.setLinkedinId(resultSet.getString("linkedin_id"));
		user.setTwitterUserId(resultSet.getString("twitter_user_id"));
		user.setGoogleUserId(resultSet.getString("google_user_id"));
		user.setCookieId(resultSet.getString("cookie_id"));
		user.setStripeCustomerId(resultSet.getString("stripe_customer_id"));
		user.setStripeEmailId(resultSet.getString("stripe_email_id"));
		user.setGcCloudLimit(resultSet.getInt("gc_cloud_limit"));
		user.setFtCloudLimit(resultSet.getInt("ft_cloud_limit"));
		return user;
	}
}
