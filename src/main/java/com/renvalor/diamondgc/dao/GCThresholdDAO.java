/*
 * Reads and writes per-user pause time and throughput limits in the gc_threshold table through
 * JDBC. Each public method gets its own connection from JDBCConnector and closes it, with its
 * statement, through try-with-resources, so no connection is shared between calls. Any failure
 * inside that block is logged and rethrown as an IllegalStateException with a fixed message, and
 * the original exception is not attached. The static helpers map and mapAll turn query rows into
 * GCThreshold objects, and both delete methods call DBDeleteUtil.canDelete before opening a
 * connection.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCThresholdDAO {
	public static final Logger s_logger = LogManager.getLogger( GCThresholdDAO.class );

	private static String INSERT_THRESHOLD_DATA_SQL = "INSERT INTO gc_threshold (user_id, pause_time, throughput, last_updated) VALUES (?, ?, ?, now())";
	/**
	 * Validation runs before the try block, so its IllegalStateException reaches the caller
	 * unchanged instead of being logged and replaced. The database's now() fills last_updated; the
	 * caller does not supply it.
	 */
	public void insert( int userId, float pauseTimeLimit, float throughputLimit ) {
		if ( userId <= 0) {
			throw new IllegalStateException( "User Id can not be less than 0" );
		}
		if ( pauseTimeLimit <= 0F ) {
			throw new IllegalStateException( "Pause Time isn't valid!" );
		}
		// Throughput must lie in the range (0, 100]: a value of 100.0 is accepted, while 0 or
		// 100.5 is rejected.
		if ( throughputLimit <= 0F || throughputLimit > 100.0F ) {
			throw new IllegalStateException( "Throughput isn't valid!" );
		}
		try {
			try ( Connection cxn = JDBCConnector.getConnection() ) {
				try ( PreparedStatement statement = cxn.prepareStatement( INSERT_THRESHOLD_DATA_SQL ) ) {
					statement.setInt( 1, userId );
					statement.setFloat( 2, pauseTimeLimit );
					statement.setFloat( 3, throughputLimit );
					statement.execute();
				}
			}
		}
		catch ( Exception ex ) {
			s_logger.error( "Failed to insert threshold data. : " + userId +", " + pauseTimeLimit +", "+ throughputLimit + ", because of: " + ExceptionUtil.getDetails( ex ) );
			throw new IllegalStateException( "Sorry, couldn't insert the threshold data" );
		}
	}

	private static String SELECT_THRESHOLD_SQL = "SELECT * from gc_threshold WHERE user_id = ?";
	public GCThreshold selectByUserId(int userId) {
		try {
			try ( Connection cxn = JDBCConnector.getConnection() ) {
				try ( PreparedStatement statement = cxn.prepareStatement( SELECT_THRESHOLD_SQL ) ) {
					statement.setInt(1, userId);
					ResultSet resultSet = statement.executeQuery();
					// map reads every row before it returns. Only then do the statement and
					// connection close, which also closes the ResultSet, so the returned object
					// does not depend on it.
					return map( resultSet );
				}
			}
		}
		catch ( Exception ex ) {
			s_logger.error( "Failed to select records " + ExceptionUtil.getDetails( ex ) );
			throw new IllegalStateException( "Sorry, couldn't retrieve threshold data." );
		}
	}

	private static String SELECT_ALL_THRESHOLD_SQL = "SELECT * from gc_threshold";

	/**
	 * Gets all threshold data for all users.
	 */
	public List<GCThreshold> select() {
		try {
			try ( Connection cxn = JDBCConnector.getConnection() ) {
				try ( PreparedStatement statement = cxn.prepareStatement( SELECT_ALL_THRESHOLD_SQL ) ) {
					ResultSet resultSet = statement.executeQuery();
					return mapAll( resultSet );
				}
			}
		}
		catch ( Exception ex ) {
			s_logger.error( "Failed to select all threshold records " + ExceptionUtil.getDetails( ex ) );
			throw new IllegalStateException( "Sorry, couldn't retrieve all threshold data." );
		}
	}

	/**
	 * Builds one GCThreshold per row, in the order the rows are read. An empty result gives an
	 * empty list, not null. The last_updated column is not read.
	 */
	public static List<GCThreshold> mapAll( ResultSet resultSet ) throws SQLException {
		List<GCThreshold> thresholdList = new ArrayList<>();

		while ( resultSet.next() ) {
			GCThreshold threshold = new GCThreshold();
			threshold.setUserId( resultSet.getInt("user_id") );
			threshold.setPauseTimeLimit( resultSet.getFloat( "pause_time" ));
			threshold.setThroughputLimit( resultSet.getFloat( "throughput" ) );
			thresholdList.add( threshold );
		}

		return thresholdList;
	}

	/**
	 * Unlike mapAll, this returns a single object. If several rows match, each row overwrites the
	 * previous one, so the last row read wins. With no rows it returns null, so callers of
	 * selectByUserId must check for null.
	 */
	public static GCThreshold map( ResultSet resultSet ) throws SQLException {
		GCThreshold threshold = new GCThreshold();
		boolean isDataPresent = Boolean.FALSE;

		while ( resultSet.next() ) {
			isDataPresent = Boolean.TRUE;
			threshold.setUserId( resultSet.getInt("user_id") );
			threshold.setPauseTimeLimit( resultSet.getFloat( "pause_time" ));
			threshold.setThroughputLimit( resultSet.getFloat( "throughput" ));
		}
		if ( isDataPresent )
			return threshold;
		else
			return null;
	}

	private static String UPDATE_THRESHOLD_DATA_SQL = "UPDATE gc_threshold set pause_time = ?, throughput = ? WHERE user_id = ?";
	/**
	 * Parameters follow the placeholder order of the SQL, with userId last, unlike insert. No
	 * range check is done here, and a userId with no row changes nothing and raises no error.
	 */
	public void updateByUserId(float pauseTimeLimit, float throughputLimit, int userId ) {
		try {
			try ( Connection cxn = JDBCConnector.getConnection() ) {
				try ( PreparedStatement statement = cxn.prepareStatement( UPDATE_THRESHOLD_DATA_SQL ) ) {
					statement.setFloat( 1, pauseTimeLimit );
					statement.setFloat( 2, throughputLimit );
					statement.setInt( 3, userId);
					statement.executeUpdate();
				}
			}

		}
		catch ( Exception ex ) {
			s_logger.error( "Failed to update threshold data" );
			throw new IllegalStateException( "Sorry, couldn't update the threshold data" );
		}
	}

	/**
	 * Without a WHERE clause, this statement removes every user's row.
	 */
	private static String DELETE_THRESHOLD_DATA_SQL = "DELETE FROM gc_threshold";
	public void delete() {
		// canDelete runs before any connection is opened. If it throws, the table is left
		// untouched, and the catch block below does not see that exception.
		DBDeleteUtil.canDelete();
		try {
			try ( Connection cxn = JDBCConnector.getConnection() ) {
				try ( PreparedStatement statement = cxn.prepareStatement( DELETE_THRESHOLD_DATA_SQL ) ) {
					statement.execute();
				}
			}
		}
		catch ( Exception ex ) {
			s_logger.error( "Failed to delete threshold data" );
			throw new IllegalStateException( "Sorry, couldn't delete the threshold data" );
		}
	}

	private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";
	public void deleteByUserId(int userId) {
		DBDeleteUtil.canDelete();
		try {
			try ( Connection cxn = JDBCConnector.getConnection() ) {
				try ( PreparedStatement statement = cxn.prepareStatement( DELETE_THRESHOLD_DATA_BY_USER_ID_SQL ) ) {
					statement.setInt(1, userId);
					statement.execute();
				}
			}
		}
		catch ( Exception ex ) {
			s_logger.error( "Failed to delete threshold data by user id" );
			throw new IllegalStateException( "Sorry, couldn't delete the threshold data by user id" );
		}
	}
}
