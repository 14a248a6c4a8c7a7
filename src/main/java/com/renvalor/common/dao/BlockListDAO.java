/*
 * Loads every blocked e-mail domain from block_list into a list of BlockListData, one entry per
 * row, in the order the database returns them. An empty table gives an empty list, and any failure
 * is logged and rethrown as an IllegalStateException.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.BlockListData;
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
 * Data access for the block_list table: e-mail domains that may not register.
 */
public class BlockListDAO {

	public static final Logger s_logger = LogManager.getLogger(BlockListDAO.class);

	private static final String SELECT_ALL_SQL = "SELECT bad_domain_name FROM block_list";
	public List<BlockListData> selectAll() {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SQL)) {
			ResultSet resultSet = statement.executeQuery();
			// A new list is built on every call, and nothing is cached in this class.
			List<BlockListData> list = new ArrayList<>();
			while (resultSet.next()) {
				BlockListData data = new BlockListData();
				data.setBadDomainName(resultSet.getString("bad_domain_name"));
				list.add(data);
			}
			return list;
		} catch (Exception ex) {
			s_logger.error("Failed to select block list: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve the block list");
		}
	}
}
