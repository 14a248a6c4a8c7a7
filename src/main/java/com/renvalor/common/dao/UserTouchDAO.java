/*
 * Stores and reads rows of the user_touch table, which link a user id to a product, a touch type
 * and optional comments. Inserts can start from a UserTouch object or from separate values, and
 * both paths reach the same validated insert. Reads filter on user id, product or touch type and
 * return lists built by mapAll. Both delete methods call DBDeleteUtil.canDelete first. Each call
 * opens and closes its own connection, and any database error is logged and rethrown as an
 * IllegalStateException with a fixed message.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.TouchType;
import com.renvalor.common.entity.UserTouch;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserTouchDAO {
	
	public static final Logger s_logger = LogManager.getLogger(UserTouchDAO.class);
	
	// Inserts user_touch data in DB
	private static String INSERT_USER_TOUCH_SQL = 
			"INSERT INTO user_touch (user_id, product, touch_type, comments) "
					+ "VALUES (?, ?, ?, ?)";
	/**
	 * Converts the touch type to its string form, so the object path gets the same checks and SQL
	 * as the value-based insert below.
	 */
	public void insert(UserTouch userTouch) {
		insert(userTouch.getUserId(), userTouch.getProduct(), userTouch.getTouchType().toString(), userTouch.getComments());
	}
	
	// Inserts user_touch data in DB
	public void insert(int userId, String product, String touchType, String comments) {
		// User ids below 1 are rejected before any connection is opened; comments is the only
		// value that is not checked and may be null.
		if(userId < 1) {
			throw new IllegalStateException("UserId isn't valid!");
		}
		
		if(!StringUtil.isValid(product)) {
			throw new IllegalStateException("Product isn't valid!");
		}
		
		if(!StringUtil.isValid(touchType)) {
			throw new IllegalStateException("Touchtype isn't valid!");
		}
		
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_USER_TOUCH_SQL)) {
			// The binding order follows the column list in INSERT_USER_TOUCH_SQL: user_id,
			// product, touch_type, comments.
			statement.setInt(1, userId);
			statement.setString(2, product);
			statement.setString(3, touchType);
			statement.setString(4, comments);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to insert User_id: " + userId + 
					", Product: " + product + ", Touchtype: " + touchType + ", Comments: " 
					+ comments + "- Exception: " + ExceptionUtil.getDetails(ex));
			// Only this fixed message reaches the caller; the bound values and exception details
			// are in the log entry above.
			throw new IllegalStateException("Sorry, couldn't insert the user_touch");
		}
	}
	
	// Select user_touch from DB by UserId
	private static String SELECT_USER_TOUCH_SQL = "SELECT * FROM user_touch WHERE user_id = ?";
	/**
	 * Returns an empty list when the user has no touches; the id is bound as given, with no range
	 * check.
	 */
	public List<UserTouch> selectByUserId(int userId) {
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL)) {
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception ex) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		} 
	}
	
	// Select user_touch from DB by Product
	private static String SELECT_USER_TOUCH_SQL_BY_PRODUCT = "SELECT * FROM user_touch WHERE product= ?";
	/**
	 * The product is matched exactly as passed in, with no validity check, and each matching row
	 * becomes one list entry.
	 */
	public List<UserTouch> selectByProduct(String product) {
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL_BY_PRODUCT)) {
			statement.setString(1, product);
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception ex) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		} 
	}
		
	// Select user_touch from DB by touch type
	private static String SELECT_USER_TOUCH_SQL_BY_TOUCH_TYPE = "SELECT * FROM user_touch WHERE touch_type = ?";
	/**
	 * Compares against the stored text, which insert writes through toString when it is given a
	 * UserTouch, so the argument must use that same form to match.
	 */
	public List<UserTouch> selectByTouchType(String touchType) {
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL_BY_TOUCH_TYPE)) {
			statement.setString(1, touchType);
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception ex) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		} 
	}
	
	// Delete from user_touch in DB by UserId
	private static String DELETE_USER_TOUCH_SQL = "DELETE FROM user_touch where user_id = ?";
	public void deleteByUserId(int userId) {
		// The permission call comes before the connection and outside the try, so anything it
		// throws is not logged here. A user id with no rows deletes nothing and raises no error.
		DBDeleteUtil.canDelete();
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_USER_TOUCH_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to delete records:" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete user_touch");
		} 
	}
		
	// Delete all from user_touch in DB
	private static String DELETE_ALL_USER_TOUCH_SQL = "DELETE FROM user_touch";
	public void deleteAll() {
		DBDeleteUtil.canDelete();
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_TOUCH_SQL)) {
			// With no WHERE clause, every user_touch row is removed.
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to delete records:" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete user_touch");
		} 
	}
		
	// Map user_touch after retreving it from db
	protected static UserTouch map(ResultSet resultSet) throws Exception {
		// Uses if instead of a loop, so only the first row is read, and null is returned when the
		// result set is empty. Only the four columns that insert writes are copied into the
		// object.
		UserTouch userTouch = null;
		if (resultSet.next()) {
			userTouch = new UserTouch();
			userTouch.setComments(resultSet.getString("comments"));
			userTouch.setProduct(resultSet.getString("product"));
			String TouchTypeString = resultSet.getString("touch_type");
			userTouch.setTouchType(TouchType.lineantValueOf(TouchTypeString));
			userTouch.setUserId(resultSet.getInt("user_id"));
		}
		
		return userTouch;
	}
		
	// Map all user_touch after retreving it from db
	public static List<UserTouch> mapAll(ResultSet resultSet) throws Exception {
		// Produces one UserTouch per row in cursor order. A NULL user_id comes back as 0 from
		// getInt, and the touch_type text is converted through TouchType.lineantValueOf.
		List<UserTouch> list = new ArrayList<>();
		while (resultSet.next()) {
			UserTouch userTouch = new UserTouch();
			userTouch = new UserTouch();
			userTouch.setComments(resultSet.getString("comments"));
			userTouch.setProduct(resultSet.getString("product"));
			String TouchTypeString = resultSet.getString("touch_type");
			userTouch.setTouchType(TouchType.lineantValueOf(TouchTypeString));
			userTouch.setUserId(resultSet.getInt("user_id"));
			list.add(userTouch);
		}
			return list;
	}
		
}
