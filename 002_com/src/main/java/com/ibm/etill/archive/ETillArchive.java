package com.ibm.etill.archive;

import com.ibm.etill.ETill;
import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.PaymentAPIConstants;
import com.ibm.etill.platform.PlatformCode;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides the database access methods used by persistable objects (i.e. eTill objects that must be
 * written to and read from a database).
 *
 * The following methods are provided:
 * <ul>
 *   <li>initialize: Allow the application to set the name of the JDBC driver the application wishes to use, as well
 *                   as the JDBC URL (the URL of the database), the userID used by the application to access to
 *                   database, and the password associated with that userID.</li>
 *   <li>beginTransaction: Called to acquire a unit of work wherein many get and store operations can occur to
 *                         the database.</li>
 *   <li>commitAndCloseTransaction: Called to terminate a unit of database work and commit the work up to the database.</li>
 *   <li>rollbackAndCloseTransaction: Called to terminate a unit of database work and rollback the work up to the database
 *                                    (i.e. undo any store operations, to the last commit.</li>
 *   <li>beginQuery: Called to execute a simple SQL statement and return an query result structure
 *                   from which query results might be evaluated.</li>
 *   <li>endQuery: Called to terminate the query process, and to release resources associated with the remote
 *                 connection.</li>
 * </ul>
 *
 * The following methods are provided to manage the BinaryData table:
 * <ul>
 *   <li>createBinaryField: Called to create a field within the BinaryData table, to be associated
 *                        with a field within the parent table.</li>
 *   <li>deleteBinaryField: Called to delete a field in the BinaryData table, to be associated
 *                        with a field within the parent table.</li>
 *   <li>readBinaryField: Called to read a field in the BinaryData table, to be associated
 *                        with a field within the parent table.</li>
 * </ul>
 */

public final class ETillArchive
        implements PaymentAPIConstants {

    public static Object archiveLock = new Object();

    private Connection conn;
    private Statement stmt;
    private PreparedStatement pstmt;

    private static final int connectionRetries = 3;
    private static final int delayedConnectionRetries = 3;

    /**
     * Returns the Copyright string
     * @return Copyright string
     */
    private static String Copyright() {
        return " (c) Copyright Example Co. 1997, 1998.";
    }

    // Within the ETillArchive class specify the class variables
    private static String jdbcURL = null;
    private static String databaseOwner = null;
    private static String databaseUserID = "";
    private static String databasePassword = "";

    /**
     * Holds the JDBC driver class name.
     * Used in this class by the methods getDBDriver and setDBDriver
     */
    private static String dbDriver = null;
    private static Object jdbcDriver;
    private static int binaryDataFieldLength = 8000;
    private static Properties connectionProperties;
    protected static String databaseProductName;

    /**
     * shortFalse is set to short zero and states the Boolean state as being False.
     * shortFalse is the logical negation of short shortTrue.
     *
     */
    public static final short shortFalse = 0;
    /**
     * shortTrue is set to short one and states the Boolean state as being True.  It
     * is the logical negation of short shortFalse.
     *
     */
    public static final short shortTrue = 1;
    public static final String BINARYDATA = "ETBINARYDATA";
    public static final String COL_UNIQUEKEY = "UNIQUEKEY";
    public static final String COL_INDEX = "SEQUENCENUMBER";
    public static final String COL_DATAUNIT = "DATAUNIT";
    public static final int DEFAULT_BINARY_LENGTH = 32000;
    public static final int ORACLE_BINARY_LENGTH = 32000;

    /**
     * Initializes the eTill persistence ... Calls the setValue methods
     *
     * @param _jdbcURL The URL for the database.
     * @param _owner The database owner name.
     * @param _userID The userID to be used when establishing a DB connection.
     * @param _password The password to be used like the userID on a DB connection.
     */
    public static void initialize(String _jdbcURL, String _owner, String _userID, String _password) {
        seteTillDatabasejdbcURL(_jdbcURL);
        seteTillDatabaseOwner(_owner);
        seteTillDatabaseUserID(_userID);
        seteTillDatabasePassword(_password);
        // Unlike the other initialize, this one does not load a driver or set the product name or
        // the chunk length. Binary field methods need databaseProductName, so they will fail after
        // this path unless it is set some other way.
        connectionProperties = new Properties();
        connectionProperties.put( "user", geteTillDatabaseUserID() );
        connectionProperties.put( "password", geteTillDatabasePassword() );
        connectionProperties.put( "LITERAL_PARAMS", "true" );

        try {
            PlatformCode.getMyPlatform().myInitializeConnection();
        }
        catch (SQLException e) {
            throw new ETillInitException("Exception during JDBC connection setup", 0);
        }

    }

    /**
    * Initializes the eTill persistence from command line arguments.
    *
    * @param args String array of arguments ...
    * @exception ETillInitException
    */
    public static void initialize(String[] args) throws ETillInitException {
        String arg;
        String key;
        String value;

        String[] semanticallyCorrectArgs;
        boolean argsCorrect = true;

        semanticallyCorrectArgs = removeCommandLineSpace(args);
        for (int i = 0; i < semanticallyCorrectArgs.length; i++) {
            arg = semanticallyCorrectArgs[i];

            // Each argument must contain "=" after removeCommandLineSpace has run. If it does not,
            // indexOf returns -1 and substring throws.
            key = arg.substring(0, arg.indexOf("="));
            value = arg.substring(arg.indexOf("=") + 1, arg.length());

            if (key.equalsIgnoreCase("DBDriver")) {
                // The setter is called first, so every argument is still checked and logged after
                // an earlier one has failed. All the failures are collected into a single abort.
                argsCorrect = setDBDriver(value) && argsCorrect;
            }
            else if (key.equalsIgnoreCase("DBjdbcURL")) {
                argsCorrect = seteTillDatabasejdbcURL(value) && argsCorrect;
            }
            else if (key.equalsIgnoreCase("DBOwner")) {
                argsCorrect = seteTillDatabaseOwner(value) && argsCorrect;
            }
            else if (key.equalsIgnoreCase("DBUserID")) {
                // The user ID and password setters always return true, so an empty value for
                // either is logged but never stops initialization. The defaults stay empty
                // strings.
                seteTillDatabaseUserID(value);
            }
            else if (key.equalsIgnoreCase("DBPassword")) {
                seteTillDatabasePassword(value);
            }
            else if (key.equalsIgnoreCase("messages")) {
                setMessages(value);
            }
            /*
             * Case: unrecognized command line parameter passed in to the
             * eTillFramework.
             */
            else {
                ErrorLog.log(ETill.RB_ID, "0719");
                argsCorrect = false;
            }
        }  // end of for loop

        // at this point we have looked at all the command line parms;
        // any error aborts the initialization.

        if (!argsCorrect) {
            throw new ETillInitException("Unrecognized command line parameter", 0);
        }

        // The password is fetched from the platform before the connection properties are built, so
        // the properties pick up any value the platform sets.
        PlatformCode.getMyPlatform().getMyDatabasePassword();

        // Load the Properties object with the proper name/value pairs to establish a connection with the database
        connectionProperties = new Properties();
        connectionProperties.put( "user", geteTillDatabaseUserID() );
        connectionProperties.put( "password", geteTillDatabasePassword() );
        connectionProperties.put( "LITERAL_PARAMS", "true" );

        // Load the driver
        loadDriver();

        try {
            PlatformCode.getMyPlatform().myInitializeConnection();
        }
        catch (SQLException e) {
            throw new ETillInitException("Exception during JDBC connection setup", 0);
        }

        setDatabaseProductName();
        setBinaryDataFieldLength();
        PlatformCode.getMyPlatform().myInitializeSysplex();
    }

    /**
     * Obtains a database connection with auto-commit disabled, retrying
     * with a pause between rounds of attempts.
     *
     * @return The database connection to be used.
     * @exception ETillAbortOperation
     */
    public Connection beginTransaction()
            throws ETillAbortOperation {

        Connection conn = null;;

        if (Trace.tracing()) {
            Trace.trace("ETillArchive.java:entering beginTransaction");
        }
        // There are up to connectionRetries rounds of delayedConnectionRetries quick attempts
        // each, with a 10 second pause after each failed round. With 3 and 3 that is 9 attempts,
        // taking about 30 seconds before it gives up with code 14.
        for (int connectionAttempt = 0; connectionAttempt < connectionRetries; connectionAttempt++) {
            for (int i = 0; i < delayedConnectionRetries; i++) {

                // First try to get connection from the cache or obtain one from the DS
                try {

                    conn = PlatformCode.getMyPlatform().myGetConnection();
                    // Auto-commit is turned off so that every write made on this connection stays
                    // open until commitAndCloseTransaction or rollbackAndCloseTransaction. Any
                    // exception here, including from this call, counts as a failed attempt.
                    conn.setAutoCommit( false );
                    if (Trace.tracing()) {
                        Trace.trace("ETillArchive.java:exiting beginTransaction");
                    }
                    return conn;

                }
                catch (Exception e) {
                    ErrorLog.log(ETill.RB_ID, "0459");
                }
            }
            // pause, with logging
            if (Trace.tracing()) {
                Trace.trace("Timeout: waiting before restoring database connection");
            }
            try {
                // An interrupt during the pause is swallowed, and the retries simply go on.
                Thread.currentThread().sleep(10000);
            }
            catch (InterruptedException e) {
            }
        }
        throw new ETillAbortOperation((short) 14, (short) 0);

    }

    /**
     * Commits the current level of work to the database, and releases the
     * connection back to the platform.
     *
     * @param conn - connection to be committed and closed.
     * @exception ETillAbortOperation
     */
    public void commitAndCloseTransaction(Connection conn)
            throws ETillAbortOperation {
        if (Trace.tracing()) {
            Trace.trace("ETillArchive.java:entering commitAndCloseTransaction");
        };
        try {
            // The commit comes before the release, so the connection is not handed back with work
            // still open. If the commit fails, the connection is not released, and the caller gets
            // an abort with code 14.
            conn.commit();

            PlatformCode.getMyPlatform().myReleaseConnection(conn);

            if (Trace.tracing()) {
                Trace.trace("ETillArchive.java:exiting commitAndCloseTransaction");
            }
        }
        catch (Exception e) {
            ErrorLog.logError(ETill.RB_ID, "0461", e);
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
    }


    /**
     * Called to rollback the current level of work in the database, and release
     * the connection back to the platform.
     *
     * @param conn - connection to be rolled back and closed.
     * @exception ETillAbortOperation
    */
    public void rollbackAndCloseTransaction(Connection conn)
    throws ETillAbortOperation {
        try {
            if (Trace.tracing()) {
                Trace.trace("ETillArchive.java:entering rollbackAndCloseTransaction");
            }

            // The rollback comes before the release for the same reason. A failure here also
            // leaves the connection unreleased.
            conn.rollback();

            PlatformCode.getMyPlatform().myReleaseConnection(conn);
            if (Trace.tracing()) {
                Trace.trace("ETillArchive.java:entering rollbackAndCloseTransaction");
            }
        }
        catch (Exception e) {
            ErrorLog.logError(ETill.RB_ID, "0461", e);
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
    }

    /**
     * Executes a simple SQL statement, and returns a SQL result set.
     *
     * @param sql The Structured Query Language statement that is to be executed.
     * @exception java.sql.SQLException
     * @return The result set from the SQL query.
     */
    public ResultSet beginQuery(String sql)
            throws SQLException {
        if (Trace.tracing()) {
            Trace.trace("beginQuery(): Execute SQL command: \n" + sql);
        }

        // The connection is kept in an instance field so that endQuery can release it. Only one
        // query at a time can be open on each ETillArchive object.
        conn = null;
        for (int connectionAttempt = 0; connectionAttempt < connectionRetries; connectionAttempt++) {
            for (int i = 0; i < delayedConnectionRetries; i++) {
                try {
                    conn = PlatformCode.getMyPlatform().myGetConnection();
                    // Leaves only the inner loop. The null check below then leaves the outer loop
                    // without pausing.
                    break;
                }
                catch (SQLException e) {
                    ErrorLog.logError(ETill.RB_ID, "0459", e);
                }
            }
            if (conn != null) {
                break;
            }
            // Pause, with logging
            if (Trace.tracing()) {
                Trace.trace("Timeout: waiting before restoring database connection");
            }
            try {
                Thread.currentThread().sleep(10000);
            }
            catch (InterruptedException e) {
            }
        }
        if (conn == null) {
            throw new java.sql.SQLException("Could not connect");
        }
        try {
            // The statement is kept so endQuery can close it. The ResultSet returned stays usable
            // only until endQuery is called.
            stmt = conn.createStatement();
            return stmt.executeQuery(sql);
        }
        catch (SQLException e) {
            ErrorLog.logError(ETill.RB_ID, "0460", e, sql);
            throw e;
        }
    }

    /**
     * Terminates the query process: closes the statement and releases the
     * connection back to the platform.
     * @exception java.sql.SQLException
     */
    public void endQuery()
            throws SQLException {
        try {
            if (Trace.tracing()) {
                Trace.trace("endQuery()");
            }

            // If closing the statement fails, the method throws before the connection is released.
            stmt.close();
        }
        catch (SQLException e) {
            ErrorLog.logError(ETill.RB_ID, "0462", e);
            throw e;
        }
        try {
            PlatformCode.getMyPlatform().myReleaseConnection(conn);
        }
        catch (SQLException e) {
            ErrorLog.logError(ETill.RB_ID, "0461", e);
            throw e;
        }
    }

/**
     * Returns the number of partitions required to hold the data.
     * @param total_length - number of bytes to be written
     * @return an int number of partitions needed.
     */
    private static int getNumPartitions(int total_length) {

        // Rounds up so a partial last chunk gets its own row, e.g. 70000 bytes at 32000 per chunk
        // gives ceil(2.1875) = 3 partitions of 32000, 32000 and 6000 bytes. A length of 0 gives 0
        // partitions.
        int num_partitions = (int) Math.ceil(total_length / (double) binaryDataFieldLength);

        return num_partitions;
    }

/**
     *  Create binary data.
     *
     * @param binary Field content in Binary format.
     * @param uniqueKey The key value for the primary table.
     * @exception ETillAbortOperation
     */
    public static void createBinaryField(byte binary [], String uniqueKey, java.sql.Connection conn)
            throws ETillAbortOperation {

        String statement =
                "INSERT INTO " + getOwner() + "." + BINARYDATA + " ( " + COL_UNIQUEKEY + "," +
                COL_INDEX + "," + COL_DATAUNIT + " ) " + "VALUES (?, ?, ?)";

        // An empty array writes no rows. readBinaryField then finds nothing and returns null
        // rather than an empty array.
        if (binary.length == 0) {
            return;
        }

        // This check runs after the empty-array return, so a null key with empty data is accepted
        // without complaint. A null array fails at binary.length before reaching it.
        if (uniqueKey == null) {
            throw new ETillFrameworkException(
                    "Omission of required parameter: uniqueKey");
        }

        if (Trace.tracing()) {
            Trace.trace("ETillArchive: createBinaryData");
        }

        try {

            int num_partitions = getNumPartitions(binary.length);
            for (int i = 0; i < num_partitions; i++) {
                // A new statement is prepared and closed for each partition. If executeUpdate
                // throws, the statement for that row is left unclosed.
                PreparedStatement pstmt = conn.prepareStatement(statement);
                int this_len;
                if (i < (num_partitions-1)) {
                    this_len = binaryDataFieldLength;
                } else {
                    // The last partition takes whatever remains after the full chunks before it,
                    // so its length is between 1 and binaryDataFieldLength. With 70000 bytes and i
                    // = 2 it is 70000 - 64000 = 6000.
                    this_len = binary.length - i*binaryDataFieldLength;
                }
                int j = 1;
                pstmt.clearParameters();
                pstmt.setString(j++, uniqueKey);
                // The partition number is stored as the sequence column, counting from 0.
                // readBinaryField rebuilds the data in that order and expects no gaps.
                pstmt.setInt(j++, i);
                // Oracle gets the chunk as a stream over the caller's array, read at its offset
                // with no copy. Other databases get a separate array copied out for each row. This
                // test needs databaseProductName to be set first, so it fails until
                // setDatabaseProductName has run.
                if (databaseProductName.equals("Oracle")) {
                    pstmt.setBinaryStream(j++, new ByteArrayInputStream(binary,i*binaryDataFieldLength,this_len), this_len);
                } else {
                    byte[] this_elem = new byte[this_len];
                    System.arraycopy(binary, i*binaryDataFieldLength, this_elem, 0, this_len);
                    pstmt.setBytes(j++, this_elem);
                }
                pstmt.executeUpdate();
                pstmt.close();
            }
        }
        catch (SQLException e) {
            ErrorLog.logError(ETill.RB_ID, "0205", e, e.toString());
            throw new ETillAbortOperation ((short) 14, (short) 0);
        }
    }

/**
     * Delete all binary data stored under the given key.
     *
     * @param uniqueKey The key value for the primary table.
     * @exception ETillAbortOperation
     */
    public static void deleteBinaryField(String uniqueKey, Connection conn) throws ETillAbortOperation {

        String statement =
                "DELETE FROM " + getOwner() + "." + BINARYDATA +
                " WHERE " + COL_UNIQUEKEY + " = ?";

        if (uniqueKey == null) {
            throw new ETillFrameworkException(
                    "Omission of required parameter: uniqueKey");
        }

        if (Trace.tracing()) {
            Trace.trace("ETillArchive: delete binary data");
        }

        try {

            PreparedStatement pstmt = conn.prepareStatement(statement);
            pstmt.clearParameters();
            pstmt.setString(1, uniqueKey);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException e) {
            ErrorLog.logError(ETill.RB_ID, "0205", e, e.toString());
            throw new ETillAbortOperation ((short) 14, (short) 0);
        }
    }

/**
     * Reads in binary data from the ETBinaryData table.
     *
     * @param uniqueKey The uniqueKey of the binary data to read.
     * @return A byte array.
     * @exception ETillAbortOperation
     */
    public static byte[] readBinaryField(String uniqueKey)
            throws ETillAbortOperation {

        byte [] byteArray = null;
        ETillArchive archive = null;
        ResultSet resultSet;

        if (uniqueKey == null) {
            throw new ETillFrameworkException(
                    "Omission of required parameter: uniqueKey");
        }

        if (Trace.tracing()) {
            Trace.trace("ETillArchive: readBinaryField()");
        }

        // quotes in the key are doubled so it stays a single SQL literal
        String statement =
                "SELECT * FROM " + getOwner() + "." + BINARYDATA
                + " WHERE " + COL_UNIQUEKEY + " = " + "'" + uniqueKey.replace("'", "''") + "'";

        // A new ETillArchive is created under the shared lock for each read. beginQuery and
        // endQuery keep their connection and statement in instance fields, so the query and its
        // release must use this same object.
        synchronized (archiveLock) {
            archive = new ETillArchive();
            try {

                resultSet = archive.beginQuery(statement);

                Hashtable partial_binary_data_elements = new Hashtable(20);

                int max_partition_found=-1;
                int total_length = 0;
                // Rows can come back in any order, so each chunk is put in a table by its
                // partition number and the data is joined afterwards. A partition number that
                // appears twice aborts the read.
                while (resultSet.next()) {
                    int msg_partition_num = resultSet.getInt(COL_INDEX);
                    byte [] msg_elem = resultSet.getBytes(COL_DATAUNIT);
                    if ( partial_binary_data_elements.get(new Integer(msg_partition_num)) != null) {
                        throw new ETillFrameworkException();
                    }
                    partial_binary_data_elements.put(new Integer(msg_partition_num), msg_elem);
                    max_partition_found = Math.max(max_partition_found, msg_partition_num);
                    total_length += msg_elem.length;
                }

                // If no rows are found, or every chunk is empty, byteArray stays null and null is
                // returned.
                if (total_length != 0) {
                    byteArray = new byte[total_length];
                    int index = 0;
                    // Every partition from 0 to the highest one seen must be present. Any gap
                    // means a missing segment and aborts the read instead of returning shorter
                    // data.
                    for (int i=0; i<=max_partition_found; i++) {
                        byte [] elem = (byte[])partial_binary_data_elements.get(new Integer(i));
                        if (elem == null) {
                            // missing a segment
                            throw new ETillFrameworkException();
                        }
                        System.arraycopy(elem, 0, byteArray, index, elem.length);
                        index += elem.length;
                    }
                }
            }
            catch (SQLException e) {
                Vector parameters = new Vector();
                parameters.addElement(statement);
                ErrorLog.log(ETill.RB_ID, "0460", parameters);
                throw new ETillFrameworkException();
            }
            finally {
                try {
                    // This always runs, even after a failure, so the connection goes back to the
                    // platform. If beginQuery itself failed to connect, stmt is null and this call
                    // fails too, and its exception replaces the earlier one.
                    archive.endQuery();
                }
                catch (Exception e) {
                    Vector parameters = new Vector();
                    parameters.addElement(statement);
                    ErrorLog.log(ETill.RB_ID, "0460", parameters);
                    throw new ETillFrameworkException();
                }
            }
        }
        return byteArray;
    }

/**
     * Sets the databaseProductName for use
     */
    public static void setDatabaseProductName() {
        Connection conn = null;

        try {
            if (Trace.tracing()) {
                Trace.trace("setDatabaseProductName() \n");
            }
            // If getting a connection fails, conn stays null and getMetaData below throws a
            // NullPointerException. That exception is not caught by the SQLException handlers.
            conn = PlatformCode.getMyPlatform().myGetConnection();
        } catch (SQLException e1) {
            ErrorLog.logError(ETill.RB_ID, "0459", e1);
        }

        try {
            DatabaseMetaData metaData = conn.getMetaData();
            databaseProductName = metaData.getDatabaseProductName();
            PlatformCode.getMyPlatform().mySetMultiContext(metaData);

        } catch (SQLException e) {
            ErrorLog.logError(ETill.RB_ID, "0465", e);
        }
        try {
            PlatformCode.getMyPlatform().myReleaseConnection(conn);
        }
        catch (Exception e1) {
            ErrorLog.logError(ETill.RB_ID, "0461", e1);
        }
    }

    /**
     * Returns the databaseProductName
     *
     * @return The databaseProductName.
     */
    public static String getDatabaseProductName() {
        return databaseProductName;
    }

    /**
     * Sets the size of binary data to be written to the data base.
     */
    private static void setBinaryDataFieldLength() {
        // This must run after setDatabaseProductName, because a null product name throws here.
        if (databaseProductName.equals("Oracle")) {
          binaryDataFieldLength = ORACLE_BINARY_LENGTH;
        }
        else {
          binaryDataFieldLength = DEFAULT_BINARY_LENGTH;
        }
    }

    /**
     * Returns the database driver.
     * Used in this class to establish a connection using the JDBC driver.
     *
     * @return The database driver name.
     */
    public static String getDBDriver() {
        return dbDriver;
    }


    /**
     * Sets the database driver specified ...
     * Used in this class to establish a connection using the JDBC driver.
     *
     * @param _dbDriver The database driver name.
     * @return boolean success or failure
     */
    public static boolean setDBDriver(String _dbDriver) {
        if (_dbDriver != null && _dbDriver.length() != 0) {
            dbDriver = _dbDriver;
        }
        else {
            ErrorLog.log(ETill.RB_ID, "0429");
            return false;
        }
        return true;

    }

    /**
     * Sets the jdbcURL
     *
     * @param _jdbcURL The jdbcURL to be set
     * @return true if successfully set, else false.
     */
    public static boolean seteTillDatabasejdbcURL(String _jdbcURL) {
        if (_jdbcURL != null && _jdbcURL.length() != 0) {
            jdbcURL = _jdbcURL;
        }
        else {
            ErrorLog.log(ETill.RB_ID, "0435");
            return false;
        }

        return true;
    }


    /**
     * Returns the jdbcURL
     *
     * @return The jdbcURL.
     */
    public static String geteTillDatabasejdbcURL() {
        return jdbcURL;
    }


    /**
     * Returns the connection properties
     *
     * @return The pre-defined database connection properties
     */
    public static Properties getConnectionProperties() {
        return connectionProperties;
    }


    /**
     * Sets the class variable databaseOwner specified as
     * an init parm at the time of framework startup.
     * Used by various methods to control which logical table the
     * select will refer to.
     *
     * @return true if successfully set else false.
     */
    public static boolean seteTillDatabaseOwner(String _databaseOwner) {
        if (_databaseOwner != null && _databaseOwner.length() != 0) {
            databaseOwner = _databaseOwner;
        }
        else {
            ErrorLog.log(ETill.RB_ID, "0436");
            return false;
        }
        return true;
    }


    /**
     * Returns the class variable databaseOwner specified as
     * an init parm at the time of framework startup.
     * Used by various methods to control which logical table the
     * select will refer to.
     *
     * @return The databaseOwner
     */
    public static String geteTillDatabaseOwner() {
        return databaseOwner;
    }

    /**
     * Returns the class variable databaseOwner specified as
     * an init parm at the time of framework startup.
     * Used by various methods to control which logical table the
     * select will refer to.
     * @return The databaseOwner
     */
    public static String getOwner() {
        // This returns the same value as geteTillDatabaseOwner. It is used as a prefix on the
        // table names in the binary SQL, so it must be set before those methods are called.
        return databaseOwner;
    }


    /**
     * Sets the class variable databaseUserID specified as
     * an init parm at the time of framework startup.
     * Used to establish a connection with the properties object
     * by the database for the user.
     *
     * @return always true.
     */
    public static boolean seteTillDatabaseUserID(String _databaseUserID) {
        if (_databaseUserID != null && _databaseUserID.length() != 0) {
            databaseUserID = _databaseUserID;
        }
        else {
            ErrorLog.log(ETill.RB_ID, "0437");
        }
        return true;
    }


    /**
     * Returns the class variable databaseUserID specified as
     * an init parm at the time of framework startup.
     * Used to establish a connection with the properties object
     * by the database for the user.
     *
     * @return The eTillDatabaseUserID.
     */
    public static String geteTillDatabaseUserID() {
        return databaseUserID;
    }


    /**
     * Sets the class variable databasePassword specified as
     * an init parm at the time of framework startup.
     * Used to establish a connection with the properties object.
     *
     * @return always true.
     */
    public static boolean seteTillDatabasePassword(String _databasePassword) {
        if (_databasePassword != null && _databasePassword.length() != 0) {
            databasePassword = _databasePassword;
        }
        else {
            ErrorLog.log(ETill.RB_ID, "0438");
        }
        return true;
    }


    /**
     * Returns the class variable databasePassword specified as
     * an init parm at the time of framework startup.
     * used to establish a connection with the properties object.
     *
     * @return The eTillDatabasePassword.
     */
    public static String geteTillDatabasePassword() {
        return databasePassword;
    }


    /**
     * Turns on echoing of trace output to standard output when the
     * messages init parm is given at framework startup.
     *
     * @param _messages  The value of the messages parameter
     */
    public static void setMessages(String _messages) {
        // Any value at all, even "false", turns on echo to standard output. Only a null value
        // leaves it off.
        if (_messages != null) {
            Trace.setEchoOnStdOutput(true);
        }
    }

   /**
    * This method takes a given short and returns the appropriate boolean state
    *
    * @param shortValue short representation of a Boolean state
    * @return Boolean Boolean version of "shortValue"
    */
    public static boolean toBoolean(short shortValue) {
        boolean booleanValue;

        // Only 1 means true. Every other value, not just 0, gives false.
        if (shortValue == shortTrue)
            booleanValue = true;
        else
            booleanValue = false;

        return booleanValue;
    }


    /**
     * Used only at initialization time of the eTill Framework this method
     * allows a user to include spaces either side of an = symbol when
     * issuing a startup call to the eTill Framework.
     *
     * For example the following are valid and will be handled by this method:
     *     java eTill DBDriver=sun.jdbc.odbc.JdbcOdbcDriver
     *     java eTill DBjdbcURL = jdbc:odbc:eTill
     *
     * @param args the command line arguments
     */
    private static String[] removeCommandLineSpace(String[] args)

    {
        int i = 0;
        int position = 0;
        String replacementArgs[] = null;
        String nextArg = null;

        do {
            if (i < args.length) {
                // "key= value" is joined with the next argument. If it is the last argument,
                // args[i + 1] is out of bounds.
                if (args[i].endsWith("=")) { // key= value
                    nextArg = args[i] + args[i + 1];
                    i = i + 2;
                }
                else if (args[i].indexOf("=") < 1) { // no key=value in this argument
                    if (args[i + 1].startsWith("=") && (args[i + 1].length() > 1)) { // key =value
                        nextArg = args[i] + args[i + 1];
                        i = i + 2;
                    }
                    else { // key = value
                        nextArg = args[i] + args[i + 1] + args[i + 2];
                        i = i + 3;
                    }
                }
                else {
                    nextArg = args[i];
                    i++;
                }
            }

            // The joined arguments are written back over the start of args. Since position never
            // goes past i, no argument that has not been read yet is overwritten. The caller's
            // array is changed.
            args[position] = nextArg;

            nextArg = null;
            position++;
        }
        while (i != args.length);

        replacementArgs = new String[position];
        for (int j = 0; j < position; j++) {
            replacementArgs[j] = args[j];
        }
        return replacementArgs;
    }

    /**
     * Loads and instantiates the configured JDBC driver class.
     *
     * @exception ETillInitException
     */
    private static void loadDriver()
            throws ETillInitException {

        try {
            // If no driver was given, getDBDriver returns null and Class.forName throws a
            // NullPointerException, which none of these handlers catch.
            jdbcDriver =
                    Class.forName(getDBDriver()).newInstance();
        }
        catch (ClassNotFoundException e) {
            ErrorLog.logError(ETill.RB_ID,"0428", e, getDBDriver());
            throw new ETillInitException("Unable to load JDBC driver", 0);

        }
        catch (IllegalArgumentException e) {
            ErrorLog.logError(ETill.RB_ID,"0429", e);
            throw new ETillInitException("JDBC driver not specified on command line", 0);
        }

        catch (IllegalAccessException e) {
            ErrorLog.logError(ETill.RB_ID,"0430", e, getDBDriver());
            throw new ETillInitException("Unable to load JDBC driver", 0);
        }
        catch (InstantiationException e) {
            ErrorLog.logError(ETill.RB_ID,"0431", e, getDBDriver());
            throw new ETillInitException("Unable to load JDBC driver", 0);
        }

    }
}
