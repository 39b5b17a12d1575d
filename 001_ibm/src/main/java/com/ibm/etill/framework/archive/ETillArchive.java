package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.admin.PSCassetteUtil;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.platform.PlatformCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides the database access methods used by persistable objects (i.e. objects
 * of the payment server that must be written to and read from a database).
 *
 * <ul>
 *   <li>beginTransaction / commitAndCloseTransaction / rollbackAndCloseTransaction: a unit of work.</li>
 *   <li>beginQuery / endQuery: a simple SQL query and the release of its connection.</li>
 *   <li>add* / read*: set a statement parameter or read a column, SQL NULL for a null value.</li>
 *   <li>create/delete/readBinaryField: data kept in chunks in the ETBINARYDATA table.</li>
 * </ul>
 * FrameworkETillArchive sets the connection values at start.
 */

public class ETillArchive {

    /**
     * readBinaryField holds this lock for its whole query, so reads run one at a time.
     * beginTransaction and the binary write and delete methods do not take it.
     */
    public static Object archiveLock = new Object();

    private Connection conn;
    /**
     * Both fields are set by beginQuery and used by endQuery. stmt stays null until a query has
     * got a connection.
     */
    private Statement stmt;

    /**
     * This counts the outer rounds, each ending in a 10 second pause. The next constant counts the
     * attempts within one round.
     */
    private static final int connectionRetries = 3;
    private static final int delayedConnectionRetries = 3;

    // Within the ETillArchive class specify the class variables
    private static String jdbcURL = null;
    private static String databaseOwner = null;
    /**
     * The user ID and password start as empty strings. They keep their current value when a setter
     * is given null or an empty string.
     */
    private static String databaseUserID = "";
    private static String databasePassword = "";

    /**
     * Holds the JDBC driver class name.
     */
    private static String dbDriver = null;
    private static Object jdbcDriver;
    /**
     * This is the chunk size for new writes only. readBinaryField joins rows by sequence number
     * whatever their lengths, so data written with another size still reads back.
     */
    private static int binaryDataFieldLength = 32000;
    protected static Properties connectionProperties;
    /**
     * This stays null until setDatabaseProductName runs. createBinaryField and
     * setBinaryDataFieldLength both call equals on it.
     */
    protected static String databaseProductName;

    /**
     * shortFalse is set to short zero and states the Boolean state as being False.
     */
    public static final short shortFalse = 0;
    /**
     * shortTrue is set to short one and states the Boolean state as being True.
     */
    public static final short shortTrue = 1;
    /**
     * These names are joined into the binary SQL, with the table prefixed by getOwner().
     */
    public static final String BINARYDATA = "ETBINARYDATA";
    public static final String COL_UNIQUEKEY = "UNIQUEKEY";
    public static final String COL_INDEX = "SEQUENCENUMBER";
    public static final String COL_DATAUNIT = "DATAUNIT";
    public static final int DEFAULT_BINARY_LENGTH = 32000;
    public static final int ORACLE_BINARY_LENGTH = 32000;
    /**
     * This is the Java charset name for UTF-8. It is used both to write and to read the UTF-8
     * string columns.
     */
    private static final String UTF8 = "UTF8";

    /**
     * Returns the object that serializes the archive's shared work.
     */
    public static Object getArchiveLock() {
        return archiveLock;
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

        // This local connection is separate from the conn field, so a transaction does not disturb
        // a query open on the same object.
        Connection conn = null;

        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "ETillArchive.java:entering beginTransaction");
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
                    if (Trace.isAnyoneTracing()) {
                        Trace.traceDebug("MPF", "ETillArchive.java:exiting beginTransaction");
                    }
                    return conn;

                }
                catch (Exception e) {
                    // Each failed attempt is logged. The loop then goes straight on to the next
                    // attempt, with no pause inside a round.
                    ErrorLog.log("PMFramework", "0459");
                }
            }
            // pause, with logging
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "Timeout: waiting before restoring database connection");
            }
            try {
                // An interrupt during the pause is swallowed, and the retries simply go on.
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {
            }
        }
        // This is reached only after every attempt in every round has failed.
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
        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "ETillArchive.java:entering commitAndCloseTransaction");
        };
        try {
            // The commit comes before the release, so the connection is not handed back with work
            // still open. If the commit fails, the connection is not released, and the caller gets
            // an abort with code 14.
            conn.commit();

            // The platform release takes no argument. Only the commit is done on the conn passed
            // in.
            PlatformCode.getMyPlatform().myReleaseConnection();

            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "ETillArchive.java:exiting commitAndCloseTransaction");
            }
        }
        catch (Exception e) {
            ErrorLog.logError("PMFramework", "0461", e);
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
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "ETillArchive.java:entering rollbackAndCloseTransaction");
            }

            // The rollback comes before the release for the same reason. A failure here also
            // leaves the connection unreleased.
            conn.rollback();

            PlatformCode.getMyPlatform().myReleaseConnection();
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "ETillArchive.java:entering rollbackAndCloseTransaction");
            }
        }
        catch (Exception e) {
            ErrorLog.logError("PMFramework", "0461", e);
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
        // A null row limit means no limit is set on the statement.
        return beginQuery(sql, null);
    }

    /**
     * Executes a simple SQL statement returning at most maxRows rows (all when null).
     *
     * @param sql The Structured Query Language statement that is to be executed.
     * @param maxRows The fetch limit.
     * @exception java.sql.SQLException
     * @return The result set from the SQL query.
     */
    public ResultSet beginQuery(String sql, Integer maxRows)
            throws SQLException {
        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "beginQuery(): Execute SQL command: \n" + sql);
        }

        // The connection is kept in an instance field so that endQuery can release it. Only one
        // query at a time can be open on each ETillArchive object.
        conn = null;
        // Unlike beginTransaction, only SQLException counts as a failed attempt here. Any other
        // exception from myGetConnection leaves the method at once.
        for (int connectionAttempt = 0; connectionAttempt < connectionRetries; connectionAttempt++) {
            for (int i = 0; i < delayedConnectionRetries; i++) {
                try {
                    conn = PlatformCode.getMyPlatform().myGetConnection();
                    // Leaves only the inner loop. The null check below then leaves the outer loop
                    // without pausing.
                    break;
                }
                catch (SQLException e) {
                    ErrorLog.logError("PMFramework", "0459", e);
                }
            }
            if (conn != null) {
                break;
            }
            // Pause, with logging
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "Timeout: waiting before restoring database connection");
            }
            try {
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {
            }
        }
        if (conn == null) {
            // After 9 failed attempts and three 10 second pauses, the caller gets a plain
            // SQLException here, not an abort code.
            throw new java.sql.SQLException("Could not connect");
        }
        try {
            // The statement is kept so endQuery can close it. The ResultSet returned stays usable
            // only until endQuery is called.
            stmt = conn.createStatement();
            if (maxRows != null) {
                // A limit is applied only when one is given. JDBC treats a maximum of 0 as no
                // limit.
                stmt.setMaxRows(maxRows.intValue());
            }
            return stmt.executeQuery(sql);
        }
        catch (SQLException e) {
            // The SQL text is logged with the error. The connection is still held, so the caller
            // still has to call endQuery after this throws.
            ErrorLog.logError("PMFramework", "0460", e, sql);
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
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "endQuery()");
            }

            // If closing the statement fails, the method throws before the connection is released.
            stmt.close();
        }
        catch (SQLException e) {
            ErrorLog.logError("PMFramework", "0462", e);
            throw e;
        }
        PlatformCode.getMyPlatform().myReleaseConnection();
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

        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "ETillArchive: createBinaryData");
        }

        try {

            // Writing under a key that already has rows adds a second row for each partition
            // number, and readBinaryField rejects that as a duplicate. Replacing data therefore
            // needs deleteBinaryField first, on the same transaction.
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
            ErrorLog.logError("PMFramework", "0205", e, e.toString());
            // Rows inserted for earlier partitions stay on the caller's connection. Rolling back
            // that transaction removes them.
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

        // One statement removes every partition stored under the key.
        String statement =
                "DELETE FROM " + getOwner() + "." + BINARYDATA +
                " WHERE " + COL_UNIQUEKEY + " = ?";

        if (uniqueKey == null) {
            throw new ETillFrameworkException(
                    "Omission of required parameter: uniqueKey");
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "ETillArchive: delete binary data");
        }

        try {

            PreparedStatement pstmt = conn.prepareStatement(statement);
            pstmt.clearParameters();
            pstmt.setString(1, uniqueKey);
            // The row count is not checked, so deleting a key with no rows succeeds.
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException e) {
            ErrorLog.logError("PMFramework", "0205", e, e.toString());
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
        // rows that MigrateBinaryData re-encrypted carry ENCRYPTFLAG 1
        boolean encrypted = false;

        if (uniqueKey == null) {
            throw new ETillFrameworkException(
                    "Omission of required parameter: uniqueKey");
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "ETillArchive: readBinaryField()");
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
                    // For chunks of 32000, 32000 and 6000 bytes this reaches 70000, the size of
                    // the joined array.
                    total_length += msg_elem.length;
                    // SELECT * must return an ENCRYPTFLAG column. One flagged row marks the whole
                    // joined value as encrypted.
                    encrypted |= (resultSet.getInt("ENCRYPTFLAG") == 1);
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
                        // Chunks are laid end to end in partition order, so index ends equal to
                        // total_length.
                        System.arraycopy(elem, 0, byteArray, index, elem.length);
                        index += elem.length;
                    }
                }
            }
            catch (SQLException e) {
                // Any SQLException, from the query or from reading rows, is logged with the
                // statement text and rethrown as ETillFrameworkException.
                Vector parameters = new Vector();
                parameters.addElement(statement);
                ErrorLog.log("PMFramework", "0460", parameters);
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
                    ErrorLog.log("PMFramework", "0460", parameters);
                    throw new ETillFrameworkException();
                }
            }
        }
        // Decryption runs after the lock is left and the connection released. It applies to the
        // joined bytes, not to each chunk.
        if (encrypted && byteArray != null) {
            byteArray = PSCassetteUtil.decryptBytes(byteArray,
                    KeyAdmin.obtainCryptoKey("FrameWork", "3DES").getSecondKey(), true);
        }
        return byteArray;
    }

    /**
     * Returns the largest number of bytes one binary column holds.
     */
    public static int getMaxBinaryLength() {
        return binaryDataFieldLength;
    }

    //------------------------------------------------------------------------
    // Statement parameters: a null value is written as SQL NULL.
    //------------------------------------------------------------------------

    public static void addString(String value, PreparedStatement ps, int index) throws SQLException {
        // setNull needs the SQL type of the parameter. VARCHAR here matches the setString used for
        // a value.
        if (value == null) {
            ps.setNull(index, Types.VARCHAR);
        } else {
            ps.setString(index, value);
        }
    }

    /**
     * Writes the string as its UTF-8 bytes (a binary column).
     */
    public static void addUTF8String(String value, PreparedStatement ps, int index) throws SQLException {
        if (value == null) {
            // The type is VARBINARY rather than VARCHAR because the column holds the UTF-8 bytes,
            // which readUTF8String decodes.
            ps.setNull(index, Types.VARBINARY);
        } else {
            try {
                ps.setBytes(index, value.getBytes(UTF8));
            } catch (UnsupportedEncodingException e) {
                throw new ETillFrameworkException(e.toString());
            }
        }
    }

    public static void addInteger(Integer value, PreparedStatement ps, int index) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, value.intValue());
        }
    }

    public static void addInteger(int value, PreparedStatement ps, int index) throws SQLException {
        ps.setInt(index, value);
    }

    /**
     * Booleans are kept as a short: shortTrue or shortFalse.
     */
    public static void addBoolean(boolean value, PreparedStatement ps, int index) throws SQLException {
        ps.setShort(index, value ? shortTrue : shortFalse);
    }

    public static void addBoolean(Boolean value, PreparedStatement ps, int index) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.SMALLINT);
        } else {
            addBoolean(value.booleanValue(), ps, index);
        }
    }

    public static void addTimestamp(Timestamp value, PreparedStatement ps, int index) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.TIMESTAMP);
        } else {
            ps.setTimestamp(index, value);
        }
    }

    public static void addByteField(byte[] value, PreparedStatement ps, int index) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.VARBINARY);
        } else {
            ps.setBytes(index, value);
        }
    }

    //------------------------------------------------------------------------
    // Columns: SQL NULL is read as null.
    //------------------------------------------------------------------------

    public static String readString(ResultSet rs, String column) throws SQLException {
        return rs.getString(column);
    }

    public static String readUTF8String(ResultSet rs, String column) throws SQLException {
        byte[] bytes = rs.getBytes(column);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new ETillFrameworkException(e.toString());
        }
    }

    public static Integer readInteger(ResultSet rs, String column) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 from a missing value.
        int value = rs.getInt(column);
        return rs.wasNull() ? null : new Integer(value);
    }

    public static boolean readBoolean(ResultSet rs, String column) throws SQLException {
        // There is no null case here. getShort gives 0 for SQL NULL, so NULL reads as false.
        return toBoolean(rs.getShort(column));
    }

    public static byte[] readByteField(ResultSet rs, String column) throws SQLException {
        return rs.getBytes(column);
    }

    //------------------------------------------------------------------------
    // Serialized objects (kept in binary fields).
    //------------------------------------------------------------------------

    public static byte[] serializeObject(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffer into bytes. Reading the array before this
            // could miss data.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            ErrorLog.logError("PMFramework", "0205", e, e.toString());
            throw new ETillFrameworkException(e.toString());
        }
    }

    public static Object readSerializedObject(byte[] data) throws ETillAbortOperation {
        // A null field, as addByteField writes for a null value, gives back null.
        if (data == null) {
            return null;
        }
        try {
            // Every class in the stream must be loadable here. Otherwise ClassNotFoundException
            // becomes abort code 14.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException e) {
            ErrorLog.logError("PMFramework", "0205", e, e.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
        } catch (ClassNotFoundException e) {
            ErrorLog.logError("PMFramework", "0205", e, e.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
    }


/**
     * Sets the databaseProductName for use
     */
    public static void setDatabaseProductName() {
        Connection conn = null;

        try {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "setDatabaseProductName() \n");
            }
            // If getting a connection fails, conn stays null and getMetaData below throws a
            // NullPointerException. That exception is not caught by the SQLException handlers.
            conn = PlatformCode.getMyPlatform().myGetConnection();
        } catch (SQLException e1) {
            ErrorLog.logError("PMFramework", "0459", e1);
        }

        try {
            DatabaseMetaData metaData = conn.getMetaData();
            databaseProductName = metaData.getDatabaseProductName();
            PlatformCode.getMyPlatform().mySetMultiContext(metaData);

        } catch (SQLException e) {
            ErrorLog.logError("PMFramework", "0465", e);
        }
        try {
            // The release is tried even when reading the metadata failed with an SQLException.
            PlatformCode.getMyPlatform().myReleaseConnection();
        }
        catch (Exception e1) {
            ErrorLog.logError("PMFramework", "0461", e1);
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
    protected static void setBinaryDataFieldLength() {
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
        // The driver, URL and owner setters reject null or empty input. They log the error, keep
        // the current value and return false.
        if (_dbDriver != null && _dbDriver.length() != 0) {
            dbDriver = _dbDriver;
        }
        else {
            ErrorLog.log("PMFramework", "0429");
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
            ErrorLog.log("PMFramework", "0435");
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
            ErrorLog.log("PMFramework", "0436");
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
            ErrorLog.log("PMFramework", "0437");
        }
        // This returns true even when the value was rejected and the old one kept, so callers
        // cannot tell from the result.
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
            ErrorLog.log("PMFramework", "0438");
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
     * Loads and instantiates the configured JDBC driver class.
     *
     * @exception ETillInitException
     */
    protected static void loadDriver()
            throws ETillInitException {

        try {
            // If no driver was given, getDBDriver returns null and Class.forName throws a
            // NullPointerException, which none of these handlers catch.
            jdbcDriver =
                    Class.forName(getDBDriver()).newInstance();
        }
        catch (ClassNotFoundException e) {
            ErrorLog.logError("PMFramework","0428", e, getDBDriver());
            throw new ETillInitException("Unable to load JDBC driver", 0);

        }
        catch (IllegalArgumentException e) {
            ErrorLog.logError("PMFramework","0429", e);
            throw new ETillInitException("JDBC driver not specified on command line", 0);
        }

        catch (IllegalAccessException e) {
            ErrorLog.logError("PMFramework","0430", e, getDBDriver());
            throw new ETillInitException("Unable to load JDBC driver", 0);
        }
        catch (InstantiationException e) {
            ErrorLog.logError("PMFramework","0431", e, getDBDriver());
            throw new ETillInitException("Unable to load JDBC driver", 0);
        }

    }
}
