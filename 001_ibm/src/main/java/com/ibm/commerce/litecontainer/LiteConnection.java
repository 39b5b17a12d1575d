/*
 * Presents the current transaction level's JDBC connection as a Connection that holds no state of
 * its own. Each Connection method calls connection(), which asks LiteTransaction for the
 * connection at the moment of the call and forwards the call with its arguments unchanged. A
 * missing connection becomes an SQLException that names the default data source. close() releases
 * nothing. The two setClientInfo overloads go through clientInfoConnection(), so that a failed
 * lookup still fits the narrower exception those overloads declare.
 */
package com.ibm.commerce.litecontainer;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection of the default data source: every call goes to the connection of the calling
 * thread's current LiteTransaction level, so the work is committed or rolled back with the
 * UserTransaction. close() leaves that connection open for the transaction.
 */
final public class LiteConnection implements Connection
{
	private static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2005";

	/**
	 * Holds nothing, so any instance behaves the same as any other. What a call reaches depends
	 * only on LiteTransaction's state when the call is made.
	 */
	public LiteConnection()
	{
	}

	/**
	 * Looks the connection up again on every call and keeps no reference between calls. Code that
	 * changes the current level between two calls therefore sends the second call to a different
	 * connection.
	 */
	private Connection connection()
	throws SQLException
	{
		Connection connection = LiteTransaction.getTransaction().getConnection();
		// Fails loudly instead of returning null, so every forwarding method reports a missing
		// connection as this SQLException rather than a NullPointerException.
		if ( connection == null ) throw new SQLException( "No connection to the default data source " + LiteDataSource._defaultDataSource );
		return connection;
	}

	public void abort(Executor arg0) throws SQLException { connection().abort(arg0); }
	public void clearWarnings() throws SQLException { connection().clearWarnings(); }
	public void close() throws SQLException { } // the transaction owns the connection and keeps it open
	/**
	 * Commit and both rollback overloads act directly on the level's underlying connection. This
	 * wrapper adds no bookkeeping of its own around them.
	 */
	public void commit() throws SQLException { connection().commit(); }
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException { return connection().createArrayOf(arg0, arg1); }
	public Blob createBlob() throws SQLException { return connection().createBlob(); }
	public Clob createClob() throws SQLException { return connection().createClob(); }
	public NClob createNClob() throws SQLException { return connection().createNClob(); }
	public SQLXML createSQLXML() throws SQLException { return connection().createSQLXML(); }
	/**
	 * The Statement, PreparedStatement and CallableStatement factories hand back objects made by
	 * the underlying connection, so their work runs on that connection.
	 */
	public Statement createStatement() throws SQLException { return connection().createStatement(); }
	public Statement createStatement(int arg0, int arg1) throws SQLException { return connection().createStatement(arg0, arg1); }
	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException { return connection().createStatement(arg0, arg1, arg2); }
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException { return connection().createStruct(arg0, arg1); }
	public boolean getAutoCommit() throws SQLException { return connection().getAutoCommit(); }
	public String getCatalog() throws SQLException { return connection().getCatalog(); }
	public Properties getClientInfo() throws SQLException { return connection().getClientInfo(); }
	public String getClientInfo(String arg0) throws SQLException { return connection().getClientInfo(arg0); }
	public int getHoldability() throws SQLException { return connection().getHoldability(); }
	public DatabaseMetaData getMetaData() throws SQLException { return connection().getMetaData(); }
	public int getNetworkTimeout() throws SQLException { return connection().getNetworkTimeout(); }
	public String getSchema() throws SQLException { return connection().getSchema(); }
	public int getTransactionIsolation() throws SQLException { return connection().getTransactionIsolation(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { return connection().getTypeMap(); }
	public SQLWarning getWarnings() throws SQLException { return connection().getWarnings(); }
	/**
	 * Since close() releases nothing, this still reports the underlying connection's state after
	 * close() has been called on this wrapper.
	 */
	public boolean isClosed() throws SQLException { return connection().isClosed(); }
	public boolean isReadOnly() throws SQLException { return connection().isReadOnly(); }
	public boolean isValid(int arg0) throws SQLException { return connection().isValid(arg0); }
	/**
	 * Both isWrapperFor and unwrap are answered by the underlying connection, not by this class.
	 * Asking about LiteConnection itself therefore goes to the driver's connection.
	 */
	public boolean isWrapperFor(Class<?> arg0) throws SQLException { return connection().isWrapperFor(arg0); }
	public String nativeSQL(String arg0) throws SQLException { return connection().nativeSQL(arg0); }
	public CallableStatement prepareCall(String arg0) throws SQLException { return connection().prepareCall(arg0); }
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException { return connection().prepareCall(arg0, arg1, arg2); }
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException { return connection().prepareCall(arg0, arg1, arg2, arg3); }
	public PreparedStatement prepareStatement(String arg0) throws SQLException { return connection().prepareStatement(arg0); }
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException { return connection().prepareStatement(arg0, arg1); }
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException { return connection().prepareStatement(arg0, arg1); }
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException { return connection().prepareStatement(arg0, arg1); }
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException { return connection().prepareStatement(arg0, arg1, arg2); }
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException { return connection().prepareStatement(arg0, arg1, arg2, arg3); }
	public void releaseSavepoint(Savepoint arg0) throws SQLException { connection().releaseSavepoint(arg0); }
	public void rollback() throws SQLException { connection().rollback(); }
	public void rollback(Savepoint arg0) throws SQLException { connection().rollback(arg0); }
	/**
	 * Changes the mode of the underlying connection itself. This wrapper keeps no copy of the
	 * setting.
	 */
	public void setAutoCommit(boolean arg0) throws SQLException { connection().setAutoCommit(arg0); }
	public void setCatalog(String arg0) throws SQLException { connection().setCatalog(arg0); }
	/**
	 * Both overloads may throw only SQLClientInfoException, so they use clientInfoConnection()
	 * instead of connection().
	 */
	public void setClientInfo(Properties arg0) throws SQLClientInfoException { clientInfoConnection().setClientInfo(arg0); }
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException { clientInfoConnection().setClientInfo(arg0, arg1); }

	private Connection clientInfoConnection()
	throws SQLClientInfoException
	{
		// Rewraps a lookup failure, keeping its message and cause. The map of failed properties is
		// null because no property was attempted.
		try { return connection(); }
		catch ( SQLException e ) { throw new SQLClientInfoException( e.getMessage(), null, e ); }
	}
	public void setHoldability(int arg0) throws SQLException { connection().setHoldability(arg0); }
	public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException { connection().setNetworkTimeout(arg0, arg1); }
	public void setReadOnly(boolean arg0) throws SQLException { connection().setReadOnly(arg0); }
	public Savepoint setSavepoint() throws SQLException { return connection().setSavepoint(); }
	public Savepoint setSavepoint(String arg0) throws SQLException { return connection().setSavepoint(arg0); }
	public void setSchema(String arg0) throws SQLException { connection().setSchema(arg0); }
	public void setTransactionIsolation(int arg0) throws SQLException { connection().setTransactionIsolation(arg0); }
	public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException { connection().setTypeMap(arg0); }
	public <T> T unwrap(Class<T> arg0) throws SQLException { return connection().unwrap(arg0); }
}
