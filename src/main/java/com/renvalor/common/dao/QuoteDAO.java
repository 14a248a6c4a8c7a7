/*
 * Reads and writes rows of the quote table through JDBC, turning each row into a QuoteData object.
 * Each public method takes its own connection from JDBCConnector and closes it with its statement
 * in a try-with-resources block, so calls share no connection state. Database failures are logged
 * with their details and rethrown as an IllegalStateException with a fixed message. The two static
 * mappers copy a result set's rows into QuoteData and are used by the select methods.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.QuoteData;
import com.renvalor.common.entity.Status;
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

public class QuoteDAO {
	
	public static final Logger s_logger = LogManager.getLogger(QuoteDAO.class);

	// Inserts quote data in db
	private static String INSERT_QUOTE_DATA_SQL = "INSERT INTO QUOTE (name , email, country, seats, api, comments, product , STATUS, uploaded_date, last_updated, phone_num) VALUES(?, ?, ?, ?, ?, ?, ?, ? , now(), now(), ?)";
	/**
	 * The argument order differs from the column order in the SQL, because api, country, status
	 * and product are passed in another sequence. The setString indices below, not the parameter
	 * list, decide which column each value reaches. All checks run before a connection is opened;
	 * comments and phoneNum are not checked and may be stored as null.
	 */
	public void insert(String name, String email, String api, int seats, String comments, String country, String status, String product, String phoneNum) {
		if(!StringUtil.isValid(name)) {
			throw new IllegalStateException("Name is not valid");
		}
		
		if(!StringUtil.isValid(email)) {
			throw new IllegalStateException("Email id is not valid");
		}
		
		if(!StringUtil.isValid(api)) {
			throw new IllegalStateException("API is not valid");
		}
		
		// Zero or negative seat counts are rejected, so 1 is the smallest seat count this method
		// stores.
		if(seats < 1) {
			throw new IllegalStateException("Seats is not valid");
		}
		
		if(!StringUtil.isValid(country)) {
			throw new IllegalStateException("Country is not valid");
		}
		
		if(!StringUtil.isValid(product)) {
			throw new IllegalStateException("Product is not valid");
		}
		
		if(!StringUtil.isValid(status)) {
			throw new IllegalStateException("Status is not valid");
		}
		
		try(Connection cxn = JDBCConnector.getConnection(); 
				PreparedStatement statement = cxn.prepareStatement(INSERT_QUOTE_DATA_SQL)) {
			// Placeholder 9 is phone_num, the last column; uploaded_date and last_updated are
			// filled by now() in the SQL and are not bound here.
			statement.setString(1, name);
			statement.setString(2, email);
			statement.setString(3, country);
			statement.setInt(4, seats);
			statement.setString(5, api);
			statement.setString(6, comments);
			statement.setString(7, product);
			statement.setString(8, status.toString());
			statement.setString(9, phoneNum);
			statement.execute();
		} catch(Exception ex) {
			s_logger.error("Failed to insert quote data :  " + name + ", " + email + ", " 
							+ country + ", " + seats + ", " + api + ", " + comments 
							+ "," + product + ", " + status + "," + phoneNum 
							+ " because of: " + ExceptionUtil.getDetails(ex));
			// The caller only sees this fixed message; the failing values and the exception
			// details go to the log entry above.
			throw new IllegalStateException("Sorry, couldn't insert the quote data");
		}
	}

	// Select all quote data from db by status
	private static final String SELECT_ALL_QUOTE_BY_STATUS = "SELECT * FROM quote where status = ?";
	/**
	 * Returns every matching row as a list, empty when no quote has this status; the status is
	 * bound as given, without validation.
	 */
	public List<QuoteData> selectAllByStatus(String status) {
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_QUOTE_BY_STATUS)) {
			statement.setString(1, status);
			// The result set is not closed on its own; it closes with its statement at the end of
			// the try block, after mapAll has read it.
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception ex) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		} 
	}
	
	// Select quote data from db by id
	private static String SELECT_QUOTE_BY_ID = "SELECT * FROM quote WHERE id = ?";
	public QuoteData selectById(int Id) {
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_QUOTE_BY_ID)) {
			statement.setInt(1, Id);
			ResultSet resultSet = statement.executeQuery();
			// map returns null when no row has this id, so callers must handle a null result.
			return map(resultSet);
		} catch (Exception ex) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		} 
	}
	
	// Map all quotedata after retreving it from db
	public static List<QuoteData> mapAll(ResultSet resultSet) throws Exception {
		// Builds one QuoteData per row in cursor order. id and seats are read with getInt, so a
		// NULL in those columns arrives as 0. The status text is converted with
		// Status.lineantValueOf before it is set.
		List<QuoteData> list = new ArrayList<>();
		while (resultSet.next()) {
			QuoteData quotedata = new QuoteData();
			quotedata.setId(resultSet.getInt("id"));
			quotedata.setName(resultSet.getString("name"));
			quotedata.setEmail(resultSet.getString("email"));
			quotedata.setCountry(resultSet.getString("country"));
			quotedata.setSeats(resultSet.getInt("seats"));
			quotedata.setApi(resultSet.getString("api"));
			quotedata.setComments(resultSet.getString("comments"));
			quotedata.setProduct(resultSet.getString("product"));
			String status = resultSet.getString("status");
			quotedata.setStatus(Status.lineantValueOf(status));
			quotedata.setPhoneNum(resultSet.getString("phone_num"));
			list.add(quotedata);
		}
		return list;
	}
	
	// Map quote data after retreving it from db
	public static QuoteData map(ResultSet resultSet) throws Exception {
		// Starts as null so an empty result set yields null; the loop keeps going, so with several
		// rows the object built from the last row is returned.
		QuoteData quoteData = null;
		while (resultSet.next()) {
			quoteData = new QuoteData();
			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setSeats(resultSet.getInt("seats"));
			quoteData.setApi(resultSet.getString("api"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			String status = resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
		}
		return quoteData;
	}
	
	private static String UPDATE_STATUS_SQL_BY_ID = "update quote set status = ? where id = ?";
	public int updateStatusById(String status, int id) {
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_STATUS_SQL_BY_ID)) {
				// These checks run inside the try, after a connection is already open. A bad id or
				// status is therefore caught below, logged and rethrown with the generic update
				// message instead of its own text.
				if(id <= 0) {
					throw new IllegalStateException("Id isn't valid!");
				}
		
				if(!StringUtil.isValid(status)) {
					throw new IllegalStateException("Status isn't valid!");
				}
				
				statement.setString(1, status);
				statement.setInt(2, id);
				// Returns the number of rows changed, for example 1 when the id exists and 0 when
				// it does not.
				return statement.executeUpdate();
		} catch (Exception ex) {
			s_logger.error("Failed to update records " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update quote data");
		}
	}
	
	// Delete all quote entries from db
	private static String DELETE_ALL_QUOTE_SQL = "DELETE FROM quote";
	public void delete() {
		// Runs before a connection is taken and outside the try, so anything it throws reaches the
		// caller without being logged or rewrapped here.
		DBDeleteUtil.canDelete();
		try(Connection cxn = JDBCConnector.getConnection();
			PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_QUOTE_SQL)) {
			// The DELETE has no WHERE clause, so it removes every quote row.
			statement.execute();
		} catch(Exception ex) {
			s_logger.error("Failed to delete quote data: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete quote data");
		}
	}
	
}
