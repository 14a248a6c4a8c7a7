/*
 * Opens database connections using a URL, user and password read once when the class loads. The
 * JVM system properties JDBC_URL, JDBC_USER and JDBC_PASSWORD take precedence over the connector
 * properties file.
 */
package com.renvalor.framework.connector;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JDBCConnector {
    private static final Logger s_logger = LogManager.getLogger(JDBCConnector.class);

    private static final String JDBC_DRIVER = "com.mysql.jdbc.Driver";
    private static String DB_URL;
    private static String USER;
    private static String PASS;

    static {
        loadJDBCProperties();
    }

    /**
     * Only values taken from system properties are trimmed; values from the file are used as
     * given. Calling this again re-reads both sources and replaces the stored settings.
     */
    public static void loadJDBCProperties() {
        Properties JDBCProperties = FileUtil.loadConnectorProperties();
        if (System.getProperty("JDBC_URL") != null) {
            DB_URL = System.getProperty("JDBC_URL").trim();
        } else {
            DB_URL = String.valueOf(JDBCProperties.get("JDBC_URL"));
        }
        if (System.getProperty("JDBC_USER") != null) {
            USER = System.getProperty("JDBC_USER").trim();
        } else {
            USER = String.valueOf(JDBCProperties.get("JDBC_USER"));
        }
        if (System.getProperty("JDBC_PASSWORD") != null) {
            PASS = System.getProperty("JDBC_PASSWORD").trim();
        } else {
            PASS = String.valueOf(JDBCProperties.get("JDBC_PASSWORD"));
        }
    }

    /**
     * Loads the driver class and opens a new connection on every call, which the caller must
     * close. Any failure is logged with the URL and user, then rethrown as IllegalStateException.
     */
    public static Connection getConnection() {
        Connection conn = null;
        try {
            Class.forName(JDBC_DRIVER);
            s_logger.info("Creating new connection to database...");
            conn = DriverManager.getConnection(DB_URL, USER, PASS);
            return conn;
        } catch (Exception e) {
            s_logger.error("Failed to get connection: " + ExceptionUtil.getDetails(e) + ", " + DB_URL + ", " + USER);
            throw new IllegalStateException("DB Connection failed!");
        }
    }

    public static String jdbcURL() {
        return DB_URL;
    }
}
