/*
 * Stores, updates, deletes and reads the app settings row for an organisation in ycc_app_settings
 * through JDBC, with no instance state. Each method opens its own connection from JDBCConnector,
 * binds its arguments by position into a fixed SQL string, and closes the statement and connection
 * with try-with-resources. Any failure inside that try is rethrown as an IllegalStateException.
 * selectByOrgId passes its result set to the static map to build a YCAppsettings. getAppSettingsId
 * returns the app_settings_id key, which the history table is also keyed on.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.entity.YCAppsettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppSettingsDAO {

	public static final Logger s_logger = LogManager.getLogger(YCAppSettingsDAO.class);
	
	/**
	 * Column labels that map and getAppSettingsId read by name; MASK_HEAP_TEXT reads
	 * mask_heap_percentage and ADMIN_MEMBER_ACCESS reads delete_report_access.
	 */
	public static final String ORG_ID = "org_id";
	public static final String MASK_HEAP_DATA = "mask_heap_data_status";
	public static final String MASK_HEAP_TEXT = "mask_heap_percentage";
	public static final String HEADLINE_STATUS = "headline_status";
	public static final String HEADLINE_STATUS_TEXT = "headline_status_text";
	public static final String DOWNLOAD_DUMP = "download_dump_status";
	public static final String DELETE_REPORT_STATUS = "delete_report_status";
	public static final String ADMIN_MEMBER_ACCESS = "delete_report_access";
	public static final String APP_SETTINGS_ID = "app_settings_id";
	
	/**
	 * The placeholders follow this column list, and insert binds them in the same order, so adding
	 * a column means changing both. app_settings_id is not listed and is left for the database to
	 * fill.
	 */
	private static String INSERT_APP_SETTINGS_DATA_SQL = "INSERT INTO ycc_app_settings (org_id, mask_heap_data_status, mask_heap_percentage,headline_status, headline_status_text, " + 
			"download_dump_status, delete_report_status, delete_report_access) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	
	public int insert(int org_id, boolean mask_heap_data_status, String mask_heap_percentage_threthold,
			boolean headline_status, String headline_status_text, boolean download_dump_status, boolean delete_report_status, String delete_report_access)
	{
		// Zero passes this check. A negative id is rejected before any connection opens, and
		// because the throw sits outside the try it is neither logged nor rewrapped.
		if(org_id < 0)
		{
			throw new IllegalStateException("Org Id can not be less than 0");
		}
		try {
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(INSERT_APP_SETTINGS_DATA_SQL);)
			{
				prepareStatement.setInt(1, org_id);
				prepareStatement.setBoolean(2, mask_heap_data_status);
				prepareStatement.setString(3, mask_heap_percentage_threthold);
				prepareStatement.setBoolean(4, headline_status);
				prepareStatement.setString(5, headline_status_text);
				prepareStatement.setBoolean(6, download_dump_status);
				prepareStatement.setBoolean(7, delete_report_status);
				prepareStatement.setString(8, delete_report_access);

				// executeUpdate returns the affected row count, which is 1 for this single-row
				// insert.
				int rs = prepareStatement.executeUpdate();
				return rs;
			}
		}
		catch(Exception e)
		{
			// Failures from getConnection, binding or execution all land here. The details go only
			// to the log, and the caller gets a generic message.
			s_logger.error("Failed to insert yc_app_settings data. : " + org_id + ", " + "app Settings" + ", because of: " + ExceptionUtil.getDetails(e) );
			throw new IllegalStateException("Sorry, couldn't insert the yc_app_settings data");
		}
	}
	
	
	/**
	 * org_id is the last placeholder, which is why updateByOrgId takes org_id as its last
	 * parameter, unlike insert.
	 */
	private static String UPDATE_APP_SETTINGS_DATA_SQL = "UPDATE ycc_app_settings set mask_heap_data_status = ?, mask_heap_percentage = ?, headline_status = ?, " + 
			"headline_status_text = ?, download_dump_status = ?,delete_report_status=?,delete_report_access=? WHERE org_id = ? ";
	
	public int updateByOrgId(boolean mask_heap_data_status, String mask_heap_percentage_threthold, 
			boolean headline_status, String headline_status_text, boolean download_dump_Status,boolean delete_report_status, String delete_report_access,int org_id) 
	{
		try {
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(UPDATE_APP_SETTINGS_DATA_SQL);)
			{

				prepareStatement.setBoolean(1, mask_heap_data_status);
				prepareStatement.setString(2, mask_heap_percentage_threthold);
				prepareStatement.setBoolean(3, headline_status);
				prepareStatement.setString(4, headline_status_text);
				prepareStatement.setBoolean(5, download_dump_Status);
				prepareStatement.setBoolean(6, delete_report_status);
				prepareStatement.setString(7, delete_report_access);
				prepareStatement.setInt(8, org_id);

				// This is the count of rows matched by org_id, so 0 means the organisation has no
				// settings row and nothing changed.
				int rs = prepareStatement.executeUpdate();
				return rs;
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to update yc_app_settings data");			
			throw new IllegalStateException("Sorry, couldn't update the yc_app_settings data");
		}
	}
	
	/**
	 * Deletes all data from the table
	 */
	private static String DELETE_YC_APP_SETTINGS_DATA_SQL = "DELETE FROM ycc_app_settings";
	public void delete( )
	{
		// This runs before any connection opens and outside the try, so whatever it throws reaches
		// the caller unwrapped.
		DBDeleteUtil.canDelete(); //checks whether deleting is allowed
		try {
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(DELETE_YC_APP_SETTINGS_DATA_SQL);)
			{
				// With no WHERE clause, every organisation's settings rows are removed.
				prepareStatement.execute();
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to delete yc_app_settings data");			
			throw new IllegalStateException("Sorry, couldn't delete the yc_app_settings data");
		}
	}
	
	/**
	 * Deletes data only for a given org id
	 */
	private static String DELETE_YC_APP_SETTINGS_DATA_BY_ORG_ID_SQL = "DELETE FROM ycc_app_settings WHERE org_id = ?";
	public void deleteByOrgId(int org_id)
	{
		try {
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(DELETE_YC_APP_SETTINGS_DATA_BY_ORG_ID_SQL);)
			{
				prepareStatement.setInt(1, org_id);
				prepareStatement.execute();
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to delete yc_app_settings data by org id");			
			throw new IllegalStateException("Sorry, couldn't delete the yc_app_settings data by org id");
		}
	}
	
	private static String SELECT_ALL_YC_APP_SETTINGS_SQL = "SELECT * from ycc_app_settings WHERE org_id = ?";
	public  YCAppsettings selectByOrgId(int org_id)
	{
		try {
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(SELECT_ALL_YC_APP_SETTINGS_SQL);)
			{
				
				prepareStatement.setInt(1, org_id);
				ResultSet rs = prepareStatement.executeQuery();
				// map advances the cursor itself and returns null when no row matched, so callers
				// of selectByOrgId must handle null.
				YCAppsettings ycAppSettings = map(rs);
				return ycAppSettings;
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to select selectByOrgId()" + ExceptionUtil.getDetails(e) );
			throw new IllegalStateException("Sorry, couldn't retrieve  yc_app_settings data.");
		}
	}
	
	
	/**
	 * Copies each row into the same object, so if several rows share an org_id the last one read
	 * wins. For an empty result set the loop never runs, dataPresent stays false, and null is
	 * returned. The cursor is left past the last row.
	 */
	public static  YCAppsettings map(ResultSet aResultSet ) throws SQLException
	{
		boolean dataPresent = Boolean.FALSE;
		YCAppsettings ycAppsettings = new YCAppsettings();
	     
		while ( aResultSet.next() ) 
		{
	    	 	ycAppsettings.setOrgid(aResultSet.getInt(ORG_ID));
	    	 	ycAppsettings.setMaskHeapDataStatus(aResultSet.getBoolean(MASK_HEAP_DATA));
	    	 	ycAppsettings.setMaskHeapDataText(aResultSet.getString(MASK_HEAP_TEXT));
	    	 	ycAppsettings.setHeadLineStatus(aResultSet.getBoolean(HEADLINE_STATUS));
	    	 	ycAppsettings.setHeadLineStatusText(aResultSet.getString(HEADLINE_STATUS_TEXT));
	    	 	ycAppsettings.setDownloadDumpStatus(aResultSet.getBoolean(DOWNLOAD_DUMP));
	    	 	ycAppsettings.setDeleteReportStatus(aResultSet.getBoolean(DELETE_REPORT_STATUS));
	    	 	ycAppsettings.setAdminMemberAccess(aResultSet.getString(ADMIN_MEMBER_ACCESS));
	    	 	dataPresent= Boolean.TRUE;
		}
		if(dataPresent)
		{
			return ycAppsettings;
		}
		return null;
	}
	
	private static String GET_YC_SETTINGS_ID = "SELECT app_settings_id from ycc_app_settings WHERE org_id = ?";
	public int getAppSettingsId(int orgId)
	{
		try
		{
			try(Connection conn = JDBCConnector.getConnection();
					PreparedStatement prepareStatement = conn.prepareStatement(GET_YC_SETTINGS_ID);)
			{
				prepareStatement.setInt(1, orgId);
				ResultSet rs = prepareStatement.executeQuery();
				// If no row matches orgId, 0 is returned. If several match, the last one read is
				// kept.
				int appSettingId = 0;
				while ( rs.next() ) 
				{
					appSettingId = rs.getInt(APP_SETTINGS_ID);
				}
				return appSettingId;
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to get getAppSettingsId() record " +  ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve  yc_app_settings data.");
		}
	}

}
