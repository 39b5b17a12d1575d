/*
 * Holds JDBC connection settings and an open Connection for test code. The constructor looks for
 * KitCashDatabaseConnection.properties in each class-path directory, loads the first file found,
 * and reads the host name, driver class, URL, owner, user id and password from it, with defaults
 * only for driver and URL. The setters can change these settings before databaseConnect, which
 * loads the driver and opens the connection, turning failures into the shared exception constants.
 * Owner and host name are only stored and returned; this class does not use them to connect.
 */
package com.ibm.etill.kitcashcassette.test;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.StringTokenizer;

public class KitCashDatabaseConnection {

	/**
	 * Every throw reuses these same instances, so callers can compare against them. Their stack
	 * traces point at class initialisation, not at the call that failed.
	 */
	public static final Exception NO_DB_CONNECTION = new Exception("noDBConnection");
	public static final Exception DRIVER_NOT_FOUND = new Exception("driverNotFound");
	public static final Exception DRIVER_NOT_PROPER = new Exception("driverNotProper");
	public static final Exception DRIVER_NOT_ACCESSIBLE = new Exception("driverNotAccessible");
	public static final Exception DRIVER_NULL = new Exception("driverNull");

	/**
	 * Appended to each class-path entry as a file path, so only directory entries can supply it; a
	 * jar entry produces a path that does not exist.
	 */
	private static final String PROPERTIES_FILE = "KitCashDatabaseConnection.properties";

	/**
	 * Stays null when no file was found; toString then omits the file name.
	 */
	private File propertiesFile;
	private String hostName; // access host name
	private String jdbcDriver; // JDBC driver
	private String jdbcURL; // JDBC URL
	private String owner;
	private String userid;
	private String password;

	/**
	 * Null until databaseConnect succeeds; isDatabaseConnected tests only this reference.
	 */
	private Connection conn;

	// --------------------------------------------------------------------------------------

	public KitCashDatabaseConnection() {
		Properties properties = new Properties();

		// Search the properties file
		boolean found = false;
		// Splits the class path with the platform separator, e.g. ':' on Unix-like systems, checks
		// the entries in order, and stops at the first match.
		StringTokenizer tokenizer = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));
		while (tokenizer.hasMoreTokens()) {
			File file = new File(tokenizer.nextToken() + System.getProperty("file.separator") + PROPERTIES_FILE);
			if (file.exists()) {
				found = true;
				propertiesFile = file;
				break;
			}
		}
		// load the properties file
		if (found) {
			// If the file cannot be read, the exception is ignored and the properties stay empty,
			// so every setting below falls back to its default or to null.
			try {
				properties.load(new FileInputStream(propertiesFile));
			} catch (Exception e) {
			}
		}
		// read the connection settings
		hostName = properties.getProperty("KitCash.HostName");
		// Only the driver and the URL have defaults; the other four settings are null when absent.
		jdbcDriver = properties.getProperty("KitCash.JDBCDriver", "COM.ibm.db2.jdbc.app.DB2Driver");
		jdbcURL = properties.getProperty("KitCash.JDBCURL", "jdbc:db2:etill");
		owner = properties.getProperty("KitCash.Owner");
		userid = properties.getProperty("KitCash.Userid");
		password = properties.getProperty("KitCash.Password");
	}

	// --------------------------------------------------------------------------------------

	public void databaseConnect() throws Exception {
		try {
			// Loading the class runs its static initialisation, where JDBC drivers conventionally
			// register with DriverManager before getConnection is called.
			Class.forName(jdbcDriver).newInstance();
		} catch (ClassNotFoundException e) {
			// Each listed reflection failure maps to its shared exception; any other runtime error
			// passes through unchanged.
			throw DRIVER_NOT_FOUND;
		} catch (IllegalArgumentException e) {
			throw DRIVER_NULL;
		} catch (IllegalAccessException e) {
			throw DRIVER_NOT_ACCESSIBLE;
		} catch (InstantiationException e) {
			throw DRIVER_NOT_PROPER;
		}
		try {
			Properties prop = new Properties ();
			// Properties rejects null values, so a null user id or password throws
			// NullPointerException here, which surfaces as NO_DB_CONNECTION.
			prop.put("user", userid);
			prop.put("password", password);
			prop.put("LITERAL_PARAMS", "true");
			conn = DriverManager.getConnection(jdbcURL, prop);
		} catch (Exception e) {
			// Any failure, including SQLException, is replaced by NO_DB_CONNECTION, with the
			// original exception not attached.
			throw NO_DB_CONNECTION;
		}
	}

	// --------------------------------------------------------------------------------------

	public void databaseDisconnect() {
		// disconnect the DB
		try {
			// Any exception is swallowed, including the one raised when no connection was ever
			// opened. conn keeps its reference after closing, so isDatabaseConnected still returns
			// true afterwards.
			conn.close();
		} catch (Exception e) {
		}
	}

	// --------------------------------------------------------------------------------------

	public Connection getDatabaseConnection() {
		return conn;
	}

	// --------------------------------------------------------------------------------------

	public String getDatabaseOwner() {
		return owner;
	}

	// --------------------------------------------------------------------------------------

	public String getDatabasePassword() {
		return password;
	}

	// --------------------------------------------------------------------------------------

	public String getDatabaseUserid() {
		return userid;
	}

	// --------------------------------------------------------------------------------------

	public String getHostName() {
		return hostName;
	}

	// --------------------------------------------------------------------------------------

	public String getJDBCDriver() {
		return jdbcDriver;
	}

	// --------------------------------------------------------------------------------------

	public String getJDBCURL() {
		return jdbcURL;
	}

	// --------------------------------------------------------------------------------------

	public boolean isDatabaseConnected() {
		// True once a connection was obtained, even if it has since been closed.
		if (conn != null) {
			return true;
		}
		return false;
	}

	// --------------------------------------------------------------------------------------

	public void setDatabaseOwner(String owner) {
		this.owner = owner;
	}

	// --------------------------------------------------------------------------------------

	public void setDatabasePassword(String password) {
		this.password = password;
	}

	// --------------------------------------------------------------------------------------

	public void setDatabaseUserid(String userid) {
		this.userid = userid;
	}

	// --------------------------------------------------------------------------------------

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	// --------------------------------------------------------------------------------------

	public void setJDBCDriver(String jdbcDriver) {
		// Takes effect only for a later databaseConnect; an open connection is unaffected.
		this.jdbcDriver = jdbcDriver;
	}

	// --------------------------------------------------------------------------------------

	public void setJDBCURL(String jdbcURL) {
		this.jdbcURL = jdbcURL;
	}

	// --------------------------------------------------------------------------------------

	public String toString() {
		// Lines are joined with the platform line separator, and the password always appears as
		// the fixed mask 'password = ******'.
		return "KitCashDatabaseConnection properties " +
					(propertiesFile != null ? "(read from '" + propertiesFile + "')" : "") +
					System.getProperty("line.separator") + "hostName = " + hostName +
					System.getProperty("line.separator") + "jdbcDriver = " + jdbcDriver +
					System.getProperty("line.separator") + "jdbcURL = " + jdbcURL +
					System.getProperty("line.separator") + "owner = " + owner +
					System.getProperty("line.separator") + "userid = " + userid +
					System.getProperty("line.separator") + "password = " + "******";
	}
}
