package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.xdm.PSServerCreditConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
Holds information about a credit.
 */
public final class Credit
   extends Transaction
   implements PSServerCreditConstants
{
   private static String Copyright()
   {
      return( " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems." );
   }

	static private String table = "ETCREDIT";
	
	// This valueString is created once, the table and column names are static anyway
	static private String sqlCreate
	 = "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + getTable() + " ( "
		+ "MERCHANTNAME"								+ ","
		+ "ORDERNUMBER"								+ ","
		+ "CREDITNUMBER"								+ ","
		+ "BATCHNUMBER"								+ ","
		+ "TIMECREATED"						+ ","
		+ "TIMEMODIFIED"			+ ","
		+ "AMOUNT"								+ ","
		+ "REFERENCENUMBER"							+ ","
		+ "CURRENTSTATE"						+ ","
		+ "ORDERTIMECREATED"						+ ","
		+ "ORDERTIMEMODIFIED"					+ ","
		+ "CURRENCY"			+ ","
		+ "AMOUNTEXP10"				+ ","
		+ "PAYMENTTYPE"					+ ","
		+ "ORDERAMOUNT"							+ ","
		+ "UNAPPROVEDAMOUNT"					+ ","
		+ "ACCOUNTNUMBER"						+ ","
		+ "BRANDID"					+ ","
		+ "ORDERSTATE"						+ ","
		+ "APPROVESALLOWED"				+ ") "
	+ "VALUES"
	+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	// This valueString is created once, the table and column names are static anyway
	private static String sqlUpdate
	 = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + getTable()
	 + " SET "
	 +		"AMOUNT"								+ "=?,"
	 +	"REFERENCENUMBER"							+ "=?,"
	 +	"BATCHNUMBER"								+ "=?,"
	 +	"TIMEMODIFIED"			+ "=?,"
	 +	"CURRENTSTATE"						+ "=?,"
	 +	"ORDERTIMEMODIFIED"					+ "= ?,"
	 +	"UNAPPROVEDAMOUNT"			+ "= ?,"
	 +	"ORDERSTATE"						+ "= ?,"
	 +	"APPROVESALLOWED"				+ "= ? "
	 + " WHERE "
	 + "MERCHANTNAME"								+ " = ? AND "
	 + "ORDERNUMBER"								+ " = ? AND "
	 + "CREDITNUMBER"								+ "= ?";

	// This valueString is created once, the table and column names are static anyway
	private static String sqlDelete
	 = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + getTable() 
	 + " WHERE "
	 + "MERCHANTNAME"								+ " = ? AND "
	 + "ORDERNUMBER"								+ " = ? AND "
	 + "CREDITNUMBER"								+ "= ?";
	  
	
/**
 *   Creates an empty Credit object without a cassette transaction.
 *
 *   @param   creditNumberString   The String containing the credit number.
 */
  public Credit(Order inOrder, String creditNumberString)
   {
		super((FrameworkOrder)inOrder, creditNumberString);
		
		if( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionEntry("MPF", "Credit.Credit");
		}

		if( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.Credit");
		}
	}

/**
 *   Resets the Credit, doesn't unregister it.
 *
 *   @return   void
 */
	public void resetCredit()
	{
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionEntry("MPF", "Credit.resetCredit");
		}

		// Clears state, amount and reference number but keeps the credit registered with its
		// order.
		setCurrentState( 0 );

		setNewTransaction( false );

		setAmount( 0 );
		referenceNumber = null;
		
		// Throws if no cassette transaction has been set yet.
		getCassetteTransaction().resetTransaction();
		
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.resetCredit");
		}
	}


/**
 *   Creates a new cassette credit
 *
 *   @param protocolData structure containing protocol specific credit data.
 *   @return  void
 *
 *   @exception   com.ibm.etill.framework.payapi.ETillAbortOperation   Thrown when creating or resurrecting the cassette credit fails
 */
	public void createCassetteCredit(ParameterTable protocolData) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionEntry("MPF", "Credit.createCassetteCredit");
		}

		// Replaces any cassette transaction already attached to this credit.
		setCassetteTransaction( FrameworkSupervisor.createCassetteCredit(this, protocolData) );
		
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.createCassetteCredit");
		}
	}


	/**
	 *   Resurrects a new cassette credit
	 *
	 *   @return  void
	 *
	 *   @exception   com.ibm.etill.framework.payapi.ETillAbortOperation   Thrown when creating or resurrecting the cassette credit fails
	 */
	public void resurrectCassetteCredit() throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionEntry("MPF", "Credit.resurrectCassetteCredit");
		}

		setCassetteTransaction( FrameworkSupervisor.resurrectCassetteCredit(this) );
		
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.resurrectCassetteCredit");
		}
	}

/**
 *   Creates the record in the database (XDM function)
 *
 *   @param   conn								Database connection 
 *
 *   @return  void	
 *
 *   @exception com.ibm.etill.framework.payapi.ETillAbortOperation   Thrown when the database action fails
 */
	public void createRecord(Connection conn) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionEntry("MPF", "Credit.createRecord");
		}

		// Create a SQL prepared statement object and the SQL command
		try
		{
			PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
			
			// The same instant is used for created and modified, so a new record starts with both
			// equal.
			long timeStampCreated = System.currentTimeMillis();
			setTimeStampCreated( timeStampCreated );
			setTimeStampModified( timeStampCreated );
			int index = 1; // Index of the prepared statement

			pstmt.clearParameters();
 			pstmt.setString( index++, getMerchantName() );
 			pstmt.setString( index++, getOrderNumber() );
 			pstmt.setString( index++, getTransactionNumber() );
			
			// A missing batch or reference number is written as SQL NULL rather than passed as a
			// null string.
			if( getBatchNumber() != null )
				pstmt.setString( index++, getBatchNumber() );
			else
				pstmt.setNull( index++, Types.VARCHAR );

			pstmt.setTimestamp( index++, FrameworkSupervisor.getTimestamp(timeStampCreated) );
			pstmt.setTimestamp( index++, FrameworkSupervisor.getTimestamp(timeStampCreated) );
 			pstmt.setInt( index++, getAmount() );
			
			if( referenceNumber != null )
				pstmt.setString( index++, referenceNumber );
			else
				pstmt.setNull( index++, Types.VARCHAR );

			pstmt.setInt( index++,  getCurrentState() );

			// The order fields are copied into each credit row along with the credit's own data.
			ETillArchive.addTimestamp( new Timestamp( getOrder().getTimestampCreated() ), pstmt, index++ );

			ETillArchive.addTimestamp( new Timestamp( getOrder().getTimestampModified() ), pstmt, index++ );
           	
			// Currency and exponent come from the order amount, not from the credit.
			pstmt.setShort( index++, getOrder().getAmount().getCurrency() );
			pstmt.setInt( index++, getOrder().getAmount().getAmountExp10());
			ETillArchive.addString( getOrder().getPaymentSystemName(), pstmt, index++ );

			pstmt.setInt( index++,  getOrder().getAmount().getAmount() );

			pstmt.setInt( index++,  getOrder().getUnapprovedAmount() );
			ETillArchive.addString( getOrder().getAccountNumber(), pstmt, index++ );
			ETillArchive.addString( getOrder().getCardholderID(), pstmt, index++ );
			pstmt.setInt( index++,  getOrder().getCurrentState() );

			ETillArchive.addBoolean( getOrder().getApprovesAllowed(), pstmt, index++ );

			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug("MPF", "Credit createRecord():" + sqlCreate + SEPARATOR + toString());
			}
			
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseWrite("MPF", sqlCreate);
			}
			
			// Execute the command
			pstmt.executeUpdate();
			// The statement is closed only when executeUpdate succeeds; on SQLException it is left
			// open.
			pstmt.close();
			
			// The credit row is written before the cassette record; if the cassette write fails,
			// the credit row has already been inserted on this connection.
			getCassetteTransaction().createRecord(conn);
		 }
	    catch (SQLException e)
		 {
			ErrorLog.logError("PMFramework", "0202", e, getOrderNumber(), getMerchantName(), e.toString());
		   // Any SQL failure is reported to the caller as primary code 14, secondary 0, after
		   // logging.
		   throw new ETillAbortOperation((short) 14, (short) 0);
		 }
		
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.createRecord");
		}
	}
	
/**
 *   Updates the database record (XDM function)
 *
 *   @param   conn								Database connection 
 *
 *   @return  void	
 *
 *   @exception com.ibm.etill.framework.payapi.ETillAbortOperation   Thrown when the database action fails
 */
	public void updateRecord(Connection conn) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionEntry("MPF", "Credit.updateRecord");
		}
		
		try
		{
			// Create a SQL prepared statement object and the SQL command
			PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
			// The modified time is set on the object before the update runs, so it changes even if
			// the update fails.
			long timeStampModified = System.currentTimeMillis();
			setTimeStampModified( timeStampModified );

			int index = 1; // Index the prepared statement
			
			pstmt.clearParameters();
 			pstmt.setInt( index++, getAmount() );
			if( referenceNumber != null )
				pstmt.setString( index++, referenceNumber );
			else
				pstmt.setNull( index++, Types.VARCHAR );
			
			if( getBatchNumber() != null )
				pstmt.setString( index++, getBatchNumber() );
			else
				pstmt.setNull( index++, Types.VARCHAR );

			pstmt.setTimestamp( index++, FrameworkSupervisor.getTimestamp(timeStampModified) );
			pstmt.setInt( index++,  getCurrentState() );

			ETillArchive.addTimestamp( new Timestamp( getOrder().getTimestampModified() ), pstmt, index++ );

			pstmt.setInt( index++,  getOrder().getUnapprovedAmount() );
			pstmt.setInt( index++,  getOrder().getCurrentState() );

			ETillArchive.addBoolean( getOrder().getApprovesAllowed(), pstmt, index++ );

 			// The three keys go last to match the WHERE clause of sqlUpdate.
 			pstmt.setString( index++, getMerchantName() );
 			pstmt.setString( index++, getOrderNumber() );
 			pstmt.setString( index++, getTransactionNumber() );
			
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug("MPF", "Credit updateRecord():" + sqlUpdate + SEPARATOR + toString());
			}
			
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseWrite("MPF", sqlUpdate);
			}
			
			// Execute the command
			pstmt.executeUpdate();
			pstmt.close();
			
			getCassetteTransaction().updateRecord(conn);
		 }
	    catch (SQLException e)
		 {
			// Update and delete log under the same message number 0203.
			ErrorLog.logError("PMFramework", "0203", e, getOrderNumber(), getMerchantName(), e.toString());
		   throw new ETillAbortOperation((short) 14, (short) 0);
		 }
		
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.updateRecord");
		}
	}

/**
 *   Deletes this credit from the database (XDM function)
 *
 *   @param   conn								Database connection 
 *
 *   @return  void	
 *
 *   @exception com.ibm.etill.framework.payapi.ETillAbortOperation   Thrown when the database action fails
 */
	public void deleteRecord(Connection conn) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionEntry("MPF", "Credit.deleteRecord");
		}

		try
		{
			// Create a SQL prepared statement object and the SQL command
			PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
			
			pstmt.clearParameters();
 			pstmt.setString( 1, getMerchantName() );
 			pstmt.setString( 2, getOrderNumber() );
 			pstmt.setString( 3, getTransactionNumber() );
			
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug("MPF", "Credit deleteRecord():" + sqlDelete + SEPARATOR + toString());
			}
			
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseWrite("MPF", sqlDelete);
			}
			
			// Execute the command
			pstmt.executeUpdate();
			pstmt.close();

			// The credit row is deleted before the cassette record.
			getCassetteTransaction().deleteRecord(conn);
		 }
	    catch (SQLException e)
		 {
			ErrorLog.logError("PMFramework", "0203", e, getOrderNumber(), getMerchantName(), e.toString());
		   throw new ETillAbortOperation((short) 14, (short) 0);
		 }
		
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.deleteRecord");
		}
	}
	




/**
 *   Retrieves the data of this credit (XDM function)
 */
	public void restoreRecord() throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionEntry("MPF", "Credit.restoreRecord");
		}
		
		// Values are placed into the SQL text, so each is passed through quoteSql to double any
		// single quote.
		String sqlQuery = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + getTable()
			+ " WHERE " + "MERCHANTNAME" + "=" + "'" + quoteSql(getMerchantName()) + "' AND "
			+ "ORDERNUMBER" + "=" + "'" + quoteSql(getOrderNumber()) + "' AND "
			+ "CREDITNUMBER" + "=" + "'" + quoteSql(getTransactionNumber()) + "'";
		
		ETillArchive ea = new ETillArchive();
		
		try
		{
			ResultSet rs = ea.beginQuery(sqlQuery);
			// If no row matches, the credit is left unchanged and no cassette credit is
			// resurrected.
			if (rs.next())
			{
				populateCredit(rs);

				resurrectCassetteCredit();
			 }
		 }
	    catch (SQLException e)
		 {
			ErrorLog.logError("PMFramework", "0204", e, getOrderNumber(), getMerchantName(), e.toString());
		   // Failures here raise ETillFrameworkException rather than ETillAbortOperation.
		   throw new ETillFrameworkException();
		 }
		 finally
		 {
		   try
			 {
				// The query is always ended, even after an error; a failure while ending it
				// replaces any earlier exception.
				ea.endQuery();
		    }
		   catch (Exception e)
			 {
				ErrorLog.logError("PMFramework", "0204", e, getOrderNumber(), getMerchantName(), e.toString());
		     throw new ETillFrameworkException();
			 }
		 }
		
		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.restoreRecord");
		}
	}

	/**
	 *   Retrieve credits for the given order from the database 
	 *   @param   currentOrder							Order for which all credits must be retrieved 
	 *   @param   collection							Hashtable to put the newly created credits in 
	 *
	 *   @exception com.ibm.etill.framework.payapi.ETillAbortOperation   Thrown when the database action fails
	 */
	public static void retrieveCredits(
		Order currentOrder,
		Hashtable collection)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("MPF", "Credit.retrieveCredits");
		}

		// Every credit of the order is read, keyed only by merchant name and order number.
		String sqlQuery =
			"SELECT * FROM "
				+ ETillArchive.geteTillDatabaseOwner()
				+ "."
				+ getTable()
				+ " WHERE "
				+ "MERCHANTNAME"
				+ "="
				+ "'"
				+ quoteSql(currentOrder.getMerchantName())
				+ "' AND "
				+ "ORDERNUMBER"
				+ "="
				+ "'"
				+ quoteSql(currentOrder.getOrderNumber())
				+ "'";

		Vector<Credit> retrievedCredits = new Vector<>();

		ETillArchive ea = new ETillArchive();

		try
		{
			ResultSet rs = ea.beginQuery(sqlQuery);
			while (rs.next())
			{
				String currentTransactionNumber = rs.getString("CREDITNUMBER");

				Credit credit = new Credit(currentOrder, currentTransactionNumber);
				
				credit.populateCredit(rs);

				credit.resurrectCassetteCredit();

				// Credits are stored under their credit number, so an existing entry with the same
				// number is replaced.
				collection.put(currentTransactionNumber, credit);
			}
		}
		catch (SQLException e)
		{
			ErrorLog.logError(
				"PMFramework",
				"0204",
				e,
				currentOrder.getOrderNumber(),
				currentOrder.getMerchantName(),
				e.toString());
			throw new ETillFrameworkException();
		}
		finally
		{
			try
			{
				ea.endQuery();
			}
			catch (Exception e)
			{
				ErrorLog.logError(
					"PMFramework",
					"0204",
					e,
					currentOrder.getOrderNumber(),
					currentOrder.getMerchantName(),
					e.toString());
				throw new ETillFrameworkException();
			}
		}

		if ( Trace.isAnyoneTracing() )
		{
			Trace.traceFunctionExit("MPF", "Credit.retrieveCredits");
		}
	}
	
	/**
	 *   Populates a credit object with data from the database, called after retrieving.
	 *   @param   rs							Database resultset 
	 *
	 *   @exception java.sql.SQLException   Thrown when reading the resultset fails
	 */
	private void populateCredit(ResultSet rs)
		throws SQLException
	{
		Timestamp ts = rs.getTimestamp("TIMECREATED");
		// A null timestamp column leaves the current value in place.
		if (ts != null)
		{
			setTimeStampCreated(ts.getTime());
		}

		ts = rs.getTimestamp("TIMEMODIFIED");
		if (ts != null)
		{
			setTimeStampModified(ts.getTime());
		}

		// The order fields stored in the row are not read back; only the credit's own columns are
		// restored.
		setAmount(rs.getInt("AMOUNT"));
		setReferenceNumber(rs.getString("REFERENCENUMBER"));
		setCurrentState(rs.getInt("CURRENTSTATE"));
		setBatchNumber(rs.getString("BATCHNUMBER"));
	}

	/**
	 *   Doubles single quotes so the value can be placed inside a quoted SQL literal.
	 *
	 *   @param   value   The value to quote, may be null
	 *   @return  String  The quoted value, or null
	 */
	private static String quoteSql(String value)
	{
		// For example, O'Brien becomes O''Brien; a null value stays null.
		return (value == null) ? null : value.replace("'", "''");
	}
		
/**
 *   Returns the table name of this XDM
 *
 *   @return   String   Table name of this XDM
 */
	private static String getTable()
	{
		return(table);
	}
		
}
