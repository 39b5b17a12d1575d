package com.ibm.etill.payapi;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles individual credits for an order and stores
 * them in the ETCREDIT table.
 *  
 * @see com.ibm.etill.payapi.Transaction
 * @see com.ibm.etill.cassette.Cassette
 * @see com.ibm.etill.payapi.Payment
 *
 */
public final class Credit extends Transaction
{
  private static String Copyright() 
  {
	  return " (c) Copyright Acme Widgets 1997, 1998.";
  }

	private static final String CREDIT = "ETCREDIT";
	private static final String COL_CREDITNUMBER = "CREDITNUMBER";
	
	private static String table = CREDIT;
	
	private static String sqlCreate
		= "INSERT INTO "+ETillArchive.getOwner()+"."+getTable()+" ( "
			+ "MERCHANTNAME"  + "," 
			+ "ORDERNUMBER"   + ","
			+ "CREDITNUMBER"  + ","
			+ "TIMECREATED"   + "," 
			+ "AMOUNT"        + ","
			+ "REFERENCENUMBER" + ","
			+ "CURRENTSTATE"  + ")"
			+ "VALUES (?, ?, ?, ?, ?, ?, ?)"
	;	
	

	private static String sqlUpdate 
		= "UPDATE "+ETillArchive.getOwner()+"."+getTable()+" SET "
			+ "AMOUNT"        + "=?,"
			+ "REFERENCENUMBER" + "=?,"
			+ "CURRENTSTATE"  + "=?"
			+ " WHERE "
			+ "MERCHANTNAME"  + " = ? AND "
			+ "ORDERNUMBER"   + " = ? AND "
			+ "CREDITNUMBER"  + "= ?"
	;	

	private static String sqlDelete 
		= "DELETE FROM "+ETillArchive.getOwner()+"."+getTable()+" WHERE "
			+ "MERCHANTNAME"  + " = ? AND "
			+ "ORDERNUMBER"   + " = ? AND "
			+ "CREDITNUMBER"  + "= ?"
	;	

  /**
   * Constructs an object. Creates <code>this</code> credit class.
   * This is done by calling the super class Transaction constructor
   * since there are no traits in this class that need to be serialized.
   */
	public Credit( Order order, String transNumber ) 
	{
		super( order, transNumber );
	}
	
  /**
   * Resets an individual credit to its initial state.
   */
	public void resetCredit()
	{
		// Clears this credit's own fields and then delegates to the cassette transaction, which
		// must already exist.
		currentState = 0;
		newTransaction = false;
		amount = 0;
		acquirerID = null;
		cassetteTransaction.resetTransaction();
		return;
	}
	
 /**
  * A call to <code>Supervisor</code> for creating a new cassette credit.
  * <code> createCassetteCredit </code> method in <code>Supervisor</code>
  * is called which in turn creates a new cassetteCredit object.
  *
  * @see com.ibm.etill.supervisor.Supervisor
  */    
  	public void createCassetteCredit()
  	throws ETillAbortOperation
  	{
		cassetteTransaction = Supervisor.createCassetteCredit( this );		
  	}

  /**
   * A call to <code>Supervisor</code> for resurrecting
   * a restored cassette credit.
   * <code> resurrectCassetteCredit </code> method in 
   * <code>Supervisor</code> resurrects a cassetteCredit object,
   * thus
   * making it available for subsequent processing.
   * cassetteTransaction is set to point to the restored credit object.
   *
   * @see com.ibm.etill.supervisor.Supervisor
   */    
  	public void resurrectCassetteCredit()
  	throws ETillAbortOperation
  	{
		cassetteTransaction =  Supervisor.resurrectCassetteCredit( this );		
  	}
  	  	
	/**
	 * Stores the transaction object into the database
	 * All error logging is done here.
	 * @param connection  The transaction connection object
	 */
	public void createRecord(Connection connection)
	throws ETillAbortOperation
	{
		try {
			PreparedStatement statement = connection.prepareStatement(sqlCreate);
			final long time = System.currentTimeMillis();

			int count;
			// bind values to INSERT parameters
			statement.clearParameters();
			// MERCHANTNAME
			count = 1;
			// The order of the bindings must match the column list in sqlCreate, with parameters
			// numbered from 1.
			statement.setString(count++, getMerchantName());
			// ORDERNUMBER
			statement.setString(count++, getOrderNumber());
			// CREDITNUMBER
			statement.setString(count++, getTransactionNumber());
			// TIMECREATED
			statement.setTimestamp(count++, Order.getTimestamp(time));
			// AMOUNT
			statement.setInt(count++, getAmount());
			// REFERENCENUBMER
			if (acquirerID != null)
				statement.setString(count++, acquirerID);
			else
				statement.setNull(count++, Types.VARCHAR);
			// CURRENTSTATE
			statement.setInt(count++, getCurrentState());

			if ( Trace.tracing() )
				Trace.trace("Credit createRecord():\n" + sqlCreate + Transaction.SEPARATOR + toString());
			// add record to table
			statement.executeUpdate();
			statement.close();
			
			// The cassette row is written after the credit row on the same connection. If either
			// insert throws SQLException, the error is logged as 0202 and reported as code 14/0.
			cassetteTransaction.createRecord(connection);
		} catch (SQLException e) {
			ErrorLog.logError(ETill.RB_ID, "0202", e, getOrderNumber(), getMerchantName(), e.toString());
			throw new ETillAbortOperation((short) 14,(short) 0);
		}
	}

	/**
	 * @see com.ibm.etill.payapi.Transaction#updateRecord(Connection)
	 */
	public void updateRecord(Connection connection)
	throws ETillAbortOperation
	{
		try {
			PreparedStatement statement = connection.prepareStatement(sqlUpdate);

			int count;
			// bind values to UPDATE parameters
			statement.clearParameters();
			// AMOUNT
			count = 1;
			statement.setInt(count++, getAmount());
			// REFERENCENUMBER
			if (acquirerID != null)
				statement.setString(count++, acquirerID);
			else
				statement.setNull(count++, Types.VARCHAR);
			// CURRENTSTATE
			statement.setInt(count++, getCurrentState());
			// WHERE MERCHANTNAME
			statement.setString(count++, getMerchantName());
			// ORDERNUMBER
			statement.setString(count++, getOrderNumber());
			// CREDITNUMBER
			statement.setString(count++, getTransactionNumber());

			if ( Trace.tracing() )
				Trace.trace("Credit updateRecord():\n" + sqlUpdate + Transaction.SEPARATOR + toString());
			// update record in table
			statement.executeUpdate();
			statement.close();
			cassetteTransaction.updateRecord( connection );
		} catch (SQLException e) {
			ErrorLog.logError(ETill.RB_ID, "0203", e, getOrderNumber(), getMerchantName(), e.toString());
			throw new ETillAbortOperation((short) 14,(short) 0);
		}
	}
  	
	/**
	 * Deletes a transaction object from a table.
	 * <p>
	 */
	public void deleteRecord(Connection connection)
	throws ETillAbortOperation
	{
		try {
			PreparedStatement statement = connection.prepareStatement(sqlDelete);

			int count;
			// bind values to DELETE parameters
			statement.clearParameters();
			// MERCHANTNAME
			count = 1;
			statement.setString(count++, getMerchantName());
			// ORDERNUMBER
			statement.setString(count++, getOrderNumber());
			// CREDITNUMBER
			statement.setString(count++, getTransactionNumber());

			if ( Trace.tracing() )
				Trace.trace("Credit deleteRecord():\n" + sqlDelete + Transaction.SEPARATOR + toString());
			// remove record from table
			statement.executeUpdate();
			statement.close();
			// The cassette record is deleted after the credit row. An SQL failure here is logged
			// with the same message ID, 0203, as update.
			cassetteTransaction.deleteRecord( connection );
		} catch (SQLException e) {
			ErrorLog.logError(ETill.RB_ID, "0203", e, getOrderNumber(), getMerchantName(), e.toString());
			throw new ETillAbortOperation((short) 14,(short) 0);
		}
	}
	
	/**
	 * Retrieves the credits associated with the order <code>o</code>
	 * from a table in the database.
	 * 
 	 * @param o - the order in question
  	 * @param credits - a Hashtable to receive the credits as Credit data objects
  	 * @exception ETillFrameworkException - if database exception occured. 
	 */
	public static void retrieveCredits(
		Order o,
		Hashtable credits
		)
		throws ETillAbortOperation
	{
		// The merchant name and order number are placed into quoted literals, so escapeSql must
		// double any single quote first. Without it, a name such as O'Brien would break the query.
		final String sql = "SELECT * FROM "+ETillArchive.getOwner()+"."+getTable()
							+ " WHERE "
							+ "MERCHANTNAME" + "=" + "'" + escapeSql(o.getMerchantName()) + "'"
							+ " AND "
							+ "ORDERNUMBER"  + "=" + "'" + escapeSql(o.getOrderNumber()) + "'"
							;
		final Vector nocreditset = new Vector();
		ETillArchive archive = new ETillArchive();
		
		// The whole query, and endQuery in the finally block, run under the shared archive lock,
		// so retrievals cannot interleave on the archive.
		synchronized ( ETillArchive.archiveLock )
		{
		  ResultSet rs;
		  try {
			  rs = archive.beginQuery(sql);

			  while (rs.next()) {
	  // retrieve the result from the cursor
				  String transNumber = rs.getString("CREDITNUMBER");
				  Credit c = new Credit(o, transNumber );
  
				  Date adate = rs.getTimestamp("TIMECREATED");
				  if (adate != null)
					  c.setTimeStampCreated(adate.getTime());
  // retrieve the credit values
				  c.setAmount(rs.getInt("AMOUNT"));
				  c.setAcquirerID(rs.getString("REFERENCENUMBER"));
				  c.setCurrentState(rs.getInt("CURRENTSTATE"));

  // resurrect the cassette object
				  c.resurrectCassetteCredit();
				  
				  // The map is keyed by credit number, so a repeated number in the results
				  // replaces the earlier entry.
				  credits.put( transNumber, c);
			  }
		  } catch (SQLException e) {
			  ErrorLog.logError(ETill.RB_ID, "0204", e, o.getOrderNumber(), o.getMerchantName(), e.toString());
			  // SQL failures are logged with message 0204 and rethrown as ETillFrameworkException,
			  // not as ETillAbortOperation.
			  throw new ETillFrameworkException();
		  } finally {
			  try {
				  archive.endQuery();
			  } catch (Exception e) {
				  ErrorLog.logError(ETill.RB_ID, "0204", e, o.getOrderNumber(), o.getMerchantName(), e.toString());
				  throw new ETillFrameworkException();
			  }
		  }
		  
	  }
	}

	/**
	 * Doubles single quotes so a value can be placed in a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * @return the table
	 */
	private static String getTable() {
		return table;
	}

}
