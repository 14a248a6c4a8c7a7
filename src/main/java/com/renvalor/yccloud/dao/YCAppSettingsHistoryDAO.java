/*
 * Records who last changed an app settings row and when, in ycc_app_settings_history keyed by
 * app_settings_id. Both insert and update take the time from the database's now() rather than the
 * JVM clock. Each call opens and closes its own connection, and any failure surfaces as
 * IllegalStateException without logging.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.common.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class YCAppSettingsHistoryDAO {
	
	private static String INSERT_APP_SETTINGS_HISTORY_DATA_SQL = "INSERT INTO ycc_app_settings_history " +
			"(app_settings_id,last_updated_user,last_updated_timestamp) " + "VALUES (?, ?,now())";

	public int insert(
			int app_settings_id, 
			User user
			)
	{

		try {
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(INSERT_APP_SETTINGS_HISTORY_DATA_SQL);)
			{
				prepareStatement.setInt(1, app_settings_id);
				// A null user throws NullPointerException inside the try, and the catch turns it
				// into the same IllegalStateException as a database error.
				prepareStatement.setInt(2, user.getUserId());

				int rs = prepareStatement.executeUpdate();
				return rs;
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Sorry, couldn't insert the yc_app_settings_history data");
		}
	}
	
	/**
	 * Rewrites every history row with that app_settings_id and returns how many changed, so 0
	 * means no history row exists yet.
	 */
	private static String UPDATE_APP_SETTINGS_HISTORY_DATA_SQL = "update ycc_app_settings_history set last_updated_user= ? , last_updated_timestamp = now() where app_settings_id =?";
	
	public int update(User user, int app_settings_id)
	{
		try {
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(UPDATE_APP_SETTINGS_HISTORY_DATA_SQL);)
			{
				prepareStatement.setInt(1, user.getUserId());
				prepareStatement.setInt(2, app_settings_id);
				int rs = prepareStatement.executeUpdate();
				return rs;
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Sorry, couldn't update ycc_app_settings_history data");
		}
	}
	
	/**
	 * Deletes all data from the table
	 */
	private static String DELETE_YC_APP_SETTINGS_HISTORY_DATA_SQL = "DELETE FROM ycc_app_settings_history";
	public void delete( )
	{
		// This runs before any connection opens and outside the try, so whatever it throws reaches
		// the caller unwrapped.
		DBDeleteUtil.canDelete(); //checks whether deleting is allowed
		try {
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(DELETE_YC_APP_SETTINGS_HISTORY_DATA_SQL);)
			{
				prepareStatement.execute();
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Sorry, couldn't delete the yc_app_settings data");
		}
	}

}
