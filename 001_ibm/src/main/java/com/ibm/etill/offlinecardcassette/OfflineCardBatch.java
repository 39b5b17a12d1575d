package com.ibm.etill.offlinecardcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.BatchOpenRequest;
import com.ibm.etill.framework.cassette.BatchPurgeRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.TransactionKey;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public final class OfflineCardBatch
	implements CassetteBatch, OfflineCardConstants
{
	// Private data variables
	private static final String COPYRIGHT =	" Licensed Materials - Property of Northwind "
											+ "(c) Copyright Northwind Systems 1997, "
											+ "2001.  All Rights Reserved.   US "
											+ "Government Users Restricted Rights "
											+ "- Use, duplication or  disclosure "
											+ "restricted by GSA ADP Schedule "
											+ "Contract with Northwind Systems.";

	private OfflineCardCassette 	objCassette			= null;
	private Batch					objFrameworkBatch	= null;

	private OfflineCardAccount		objCassetteAccount	= null;

	private String					objFIBatchId		= null;
	private String					objCurrency			= null;

	/**
	 * Constuctor for creating a OfflineCardBatch object when a Batch Open request is
	 * executed.
	 *
	 * @param cassette              The OfflineCardCassette object.
	 * @param frameworkBatch  		The framework Batch object.
	 * @param protocolData     		Optional protocol data
	 */
	public OfflineCardBatch(
		OfflineCardCassette	cassette,
		Batch				frameworkBatch,
		ParameterTable      protocolData	)
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.OfflineCardBatch()");
			
		objCassette = cassette;
		objFrameworkBatch = frameworkBatch;

		// The cassette account is looked up from the framework batch's merchant and account
		// numbers. A new batch takes its currency from that account, while a retrieved batch takes
		// it from its stored record.
		objCassetteAccount = OfflineCardAccount.retrieveAccount(objFrameworkBatch.getMerchantNumber(), objFrameworkBatch.getAccountNumber());
		objCurrency = objCassetteAccount.getCurrency();

		// A newly opened batch starts out both closable and purgeable. batchClose clears purge
		// permission once settlement succeeds, and batchPurge clears it after a purge.
		objFrameworkBatch.setCloseAllowed(true);
		objFrameworkBatch.setPurgeAllowed(true);

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.OfflineCardBatch()");
	}
	
	/**
	 * Constuctor for creating a OfflineCardBatch object when a retreiving an existing
	 * batch.

	 * @param cassette              The OfflineCardCassette object.
	 * @param frameworkBatch        The framework Batch object.
	 */

	public OfflineCardBatch(
		OfflineCardCassette	cassette,
		Batch				frameworkBatch)
		throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.OfflineCardBatch()");
			
		objCassette = cassette;
		objFrameworkBatch = frameworkBatch;

		// Unlike the open-time constructor, this one does not take the account currency. Currency
		// and FI batch id come only from resurrectBatch.
		objCassetteAccount = OfflineCardAccount.retrieveAccount(objFrameworkBatch.getMerchantNumber(), objFrameworkBatch.getAccountNumber());
		
		// Any SQL failure during resurrection leaves the constructor through ETillAbortOperation,
		// so no half-built batch is returned.
		resurrectBatch(objFrameworkBatch);

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.OfflineCardBatch()");
	}

	/**
	 * Returns the cassette to which this batch object belongs.
	 */
	public Cassette cassette()
	{
		return objCassette;
	}

	/********************
	 * Database Handling
	 ********************/

	/**
	 * Doubles single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(String value)
	{
		// String.valueOf maps a null argument to the four characters "null", so a null key is
		// matched as that text rather than failing. Each single quote is doubled, so O'Neil
		// becomes O''Neil and stays inside the quoted literal.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Reset the attributes in the OfflineCardBatch object from the persistent data
	 * storage. Resurrect the object in a good state.
	 *
	 * @param frameworkBatch  		The framework Batch object.
	 *
	 * @exception ETillAbortOperation       Exception occurs when any SQL error has
	 *                                      occurred.
	 */
	private void resurrectBatch(Batch frameworkBatch) throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.resurrectBatch()");

		ResultSet	objRS		= null;
		// The merchant and batch numbers are placed inside quoted SQL literals here, while the
		// write methods bind them as parameters. Any value added to this WHERE clause must also go
		// through escapeSql.
		String		strQuery	= ""
			+ " SELECT * FROM "
			+ ETillArchive.geteTillDatabaseOwner()
			+ "."
			+ "OFFLINECARDBATCH"
			+ " WHERE "
			+ "MerchantNumber" + " = '"
			+ escapeSql(frameworkBatch.getMerchantNumber()) + "' AND "
			+ "BatchNumber" + " = '" 
			+ escapeSql(frameworkBatch.getBatchNumber()) + "'";

		ETillArchive objQuery = new ETillArchive();

		try

		{
			// Execute the query.
			
			if(Trace.isAnyoneTracing())
				Trace.traceDatabaseRead("OfflineCard", "\n" + strQuery);

			objRS =  objQuery.beginQuery(strQuery);

			// Reset attributes from the result set.

			if (objRS.next())
			{
				setFIBatchId(ETillArchive.readString(objRS,"FIBatchId"));
				setCurrency(ETillArchive.readString(objRS,"Currency"));
			}
		}

		catch(SQLException e)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"OfflineCard",
					"OfflineCardBatch SQLException caught.\n\tPRC = 14"
					+ "\n\tRC = 22002");

			ErrorLog.logError("OfflineCard", "3002", e, 
				frameworkBatch.getMerchantNumber(), 
				frameworkBatch.getBatchNumber());

			// SQL failures while rebuilding the batch are reported to the caller only as PRC 14,
			// RC 22002. The SQLException itself goes to the error log, not into the abort.
			throw new ETillAbortOperation((short) 14, (short) 22002);
		}
		finally
		{
			// endQuery runs on both success and failure. An SQLException from it is logged under
			// 3003 but never thrown, so it cannot replace the 22002 abort raised by the catch
			// above.
			try

			{
				objQuery.endQuery();
			}

			catch(SQLException e)
			{
				if(Trace.isAnyoneTracing())
					Trace.traceErrorOccurred(
						"OfflineCard",
						"OfflineCardBatch SQL Exception caught.\n\tPRC = 14"
						+ "\n\tRC = 22003");

				ErrorLog.logError("OfflineCard", "3003", e, 
					frameworkBatch.getMerchantNumber(), 
					frameworkBatch.getBatchNumber());
			}
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.resurrectBatch()");
	}

	/**
	 * Create a new persistent OfflineCardBatch record in a database. Callback from the
	 * framework during COMMIT.  The record is created with data from the framework
	 * batch object.
	 *
	 * @param connection      			Device to specify the database.
	 *
	 * @exception ETillAbortOperation Exception occurs when any SQL error has
	 *                                occurred.
	 */
	public void createRecord(Connection connection)
		throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.createRecord()");
		try
		{
			// Create the INSERT statement.

			String strStatement = "" + " INSERT INTO "
					+ ETillArchive.geteTillDatabaseOwner()
					+ "."
					+ "OFFLINECARDBATCH"
					+ " ("
					+ "MerchantNumber" + ", "
					+ "BatchNumber" + ", "
					+ "FIBatchId" + ", "
					+ "Currency"
					+ ")"
					+ " VALUES (?, ?, ?, ?)";

			// Print values to trace.

			if(Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite(
					"OfflineCard",
					"\n" + strStatement + "\n"
					+ "MerchantNumber" + " = "
					+ objFrameworkBatch.getMerchantNumber() + "\n"
					+ "BatchNumber" + " = "
					+ objFrameworkBatch.getBatchNumber() + "\n"
					+ "FIBatchId" + " = "
					+ getFIBatchId() + "\n"
					+ "Currency" + " = "
					+ getCurrency() + "\n");

			// Execute the database insert
			PreparedStatement statement =
				connection.prepareStatement(strStatement);
			// Parameters are bound by position. Indices 1 to 4 must stay in the same order as the
			// column list in the INSERT text above.
			statement.clearParameters();

			ETillArchive.addString(objFrameworkBatch.getMerchantNumber(), statement, 1);
			ETillArchive.addString(objFrameworkBatch.getBatchNumber(), statement, 2);
			// getCurrency() stores the currencyAsString form, not the raw objCurrency. It throws
			// if objCurrency is null or non-numeric, and that happens before executeUpdate runs.
			ETillArchive.addString(getFIBatchId(), statement, 3);
			ETillArchive.addString(getCurrency(), statement, 4);

			statement.executeUpdate();
			statement.close();
		}
		catch(SQLException e)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"OfflineCard",
					"OfflineCardBatch SQLException caught.\n\tPRC = 14"
					+ "\n\tRC = 22005");

			ErrorLog.logError("OfflineCard", "3005", e, 
				objFrameworkBatch.getMerchantNumber(), 
				objFrameworkBatch.getBatchNumber());

			throw new ETillAbortOperation((short) 14, (short) 22005);
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.createRecord()");
	}

	/**
	 * Update an existing persistent OfflineCardBatch record in a database. Callback
	 * during COMMIT processing.  The record is updated with data from the framework
	 * batch object.
	 *
	 * @param connection      Device to specify the database.
	 *
	 * @exception ETillAbortOperation Exception occurs when any SQL error has
	 *                                occurred.
	 */
	public void updateRecord(Connection connection)
		throws ETillAbortOperation

	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.updateRecord()");

		try

		{
			// Create the UPDATE statement.

			String strStatement = ""
				+ " UPDATE "
				+ ETillArchive.geteTillDatabaseOwner()
				+ "."
				+ "OFFLINECARDBATCH"
				+ " SET "
				+ "FIBatchId" + "= ?, "
				+ "Currency" + "= ? "
				+ " WHERE "
				+ "MerchantNumber" + " = ? AND "
				+ "BatchNumber" + " = ?";

			// Print values to trace.

			if(Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite(
					"OfflineCard",
					"\n" + strStatement + "\n"
					+ "FIBatchId" + " = "
					+ getFIBatchId() + "\n"
					+ "Currency" + " = "
					+ getCurrency() + "\n"
					+ objFrameworkBatch.getMerchantNumber() + "\n"
					+ "BatchNumber" + " = "
					+ objFrameworkBatch.getBatchNumber() + "\n");

			// Execute the SQL UPDATE
			
			PreparedStatement statement = 
				connection.prepareStatement(strStatement);
			statement.clearParameters();

			// Bind order must match the statement: the two SET values first, then the two WHERE
			// keys (merchant, batch).
			ETillArchive.addString(getFIBatchId(), statement, 1);
			ETillArchive.addString(getCurrency(), statement, 2);
			ETillArchive.addString(objFrameworkBatch.getMerchantNumber(), statement, 3);
			ETillArchive.addString(objFrameworkBatch.getBatchNumber(), statement, 4);

			statement.executeUpdate();
			statement.close();
		}
		catch(SQLException e)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"OfflineCard",
					"OfflineCardBatch SQLException caught.\n\tPRC = 14"
					+ "\n\tRC = 22007");
					
			ErrorLog.logError("OfflineCard", "3007", e,
				objFrameworkBatch.getMerchantNumber(),
				objFrameworkBatch.getBatchNumber());

			throw new ETillAbortOperation((short) 14, (short) 22007);
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.updateRecord()");
	}

	/**
	 * Delete an existing persistent OfflineCardBatch record in a database. Callback
	 * during COMMIT processing.
	 *
	 * @param connection      Device to specify the database.
	 *
	 * @exception ETillAbortOperation Exception occurs when any SQL error has
	 *                                occurred.
	 */
	public void deleteRecord(Connection connection)
		throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.deleteRecord()");
		try

		{
			// Create the DELETE statement.

			String strStatement = ""
				+ " DELETE FROM "
				+ ETillArchive.geteTillDatabaseOwner()
				+ "."
				+ "OFFLINECARDBATCH"
				+ " WHERE "
				+ "MerchantNumber" + " = ? AND "
				+ "BatchNumber" + " = ?";

			// Print values to trace.

			if(Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite(
					"OfflineCard",
					"\n" + strStatement + "\n"
					+ "MerchantNumber" + " = "
					+ objFrameworkBatch.getMerchantNumber() + "\n"
					+ "BatchNumber" + " = "
					+ objFrameworkBatch.getBatchNumber() + "\n");

			// Execute the SQL DELETE command.

			PreparedStatement statement = 
				connection.prepareStatement(strStatement);
			statement.clearParameters();

			// Only the two key columns are bound. This removes exactly the row for this merchant
			// and batch number.
			ETillArchive.addString(objFrameworkBatch.getMerchantNumber(), statement, 1);
			ETillArchive.addString(objFrameworkBatch.getBatchNumber(), statement, 2);

			statement.executeUpdate();
			statement.close();
		}
		catch(SQLException e)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"OfflineCard",
					"OfflineCardBatch SQLException caught.\n\tPRC = 14"
					+ "\n\tRC = 22009");
					
			ErrorLog.logError("OfflineCard", "3009", e, 
				objFrameworkBatch.getMerchantNumber(), 
				objFrameworkBatch.getBatchNumber());

			throw new ETillAbortOperation((short) 14, (short) 22009);
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.deleteRecord()");
	}

	/******************
	 * Cassette Batch Methods
	 ******************/
	
	/**
	 * Open a batch request. Always rejected by this cassette.
	 *
	 * @param request				The batch open request.
	 * @param response				The response for datalogic to be updated.
	 *
	 * @exception ETillAbortOperation	The exception to indicate the kind of 
	 *									ETill abort operation that should be taken.	 
	 */
	public void batchOpen(BatchOpenRequest request,
	    APIResponse response)
	    	throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.batchOpen()");
		if(Trace.isAnyoneTracing())
			Trace.traceErrorOccurred("OfflineCard",
			"OfflineCardBatch BatchOpen not allowed.\n\tPRC = 55"
			+ "\n\tRC = " + "0");

		// Opening a batch is always refused with PRC 55, RC 0. The exit trace is never reached on
		// this path.
		throw new ETillAbortOperation((short) 55, (short) 0);
	}

	/**
	 * Close a batch request.
	 *
	 * @param request				The batch close request.
	 * @param protocolKeywords		The protocol specific data
	 * @param response				The response for Payment Manager to be updated.
	 *
	 * @exception ETillAbortOperation	The exception to indicate the kind of 
	 *									ETill abort operation that should be taken.	 
	 */
	public void batchClose(
		BatchCloseRequest request,
	    ParameterTable protocolKeywords,
	    APIResponse response)
    	throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.batchClose()");
		
		// State 4: batch already closed
		if (objFrameworkBatch.getCurrentState() == 4)
		{
			/////////////////////////////////////////////////////////////////////////////////
			//
			// RETRY
			//	- accept the request, update the FI batch id if given and return PRC=0,RC=0
			//  - settlement is not retried
			//
			/////////////////////////////////////////////////////////////////////////////////
			if (protocolKeywords != null && protocolKeywords.size() > 0)
				{
				setFIBatchId((String)protocolKeywords.get("$FIBATCHID"));
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
			}
			response.setReturnCodes((short) 0, (short) 0);
		}
		// State 1: batch open
		else if (objFrameworkBatch.getCurrentState() ==  1)
		{
			/////////////////////////////////////////////////////////////////////////////////
			//
			// Normal Close
			//
			/////////////////////////////////////////////////////////////////////////////////
			if (objCassetteAccount.settleBatch(this))
			{
				// Batch Settlement Success

				objFrameworkBatch.setCurrentState(4);
				// Once the batch is settled it can no longer be purged. batchPurge also rejects
				// it, because the state is no longer 1.
				objFrameworkBatch.setPurgeAllowed(false);
				objFrameworkBatch.setBatchStatus((short) 1);
				objFrameworkBatch.setTimeClosed(Supervisor.getTimestamp(System.currentTimeMillis()));
				
				// Set the FIBatchId if it gets passed in
				if (protocolKeywords != null && protocolKeywords.size() > 0) 
				{
					// The FI batch id must be set before the commit point writes this batch, so
					// the update record carries it.
					setFIBatchId((String)protocolKeywords.get("$FIBATCHID"));
				}

				// We have changed batch, payment and credit records.

				// 1. Batch
				
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);	
				// The batch is queued for update before it is removed from the Supervisor. Both
				// calls take place in the same commit point as the payment and credit closures
				// that follow.
				Supervisor.removeBatch(objFrameworkBatch);
				
				// 2. Payments
				
				closePayments();		
				// 3. Credits
				
				closeCredits();		

				// We are done.
				
				response.setReturnCodes((short) 0, (short) 0);
			}
			else
			{
				if(Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard",
					"OfflineCardBatch Batch settlement failed.\n\tPRC    = 33"
					+ "\n\tRC    = 1021");
						
				// On a failed settlement the batch stays in state 1 and only its status changes to
				// 2. A later close can therefore settle it again.
				objFrameworkBatch.setBatchStatus((short) 2);

				/////////////////////////////////////////////////////////////////////////////////
				//
				// RETRY
				//	- update the batch record
				//	- return PRC=33,RC=1021
				//
				/////////////////////////////////////////////////////////////////////////////////
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);	
				// The failed status is queued for commit, and the caller gets PRC 33, RC 1021
				// rather than an exception.
				response.setReturnCodes((short) 33, (short) 1021);

			}			

		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.batchClose()");
	}

	/**
	 * Close all payment records in the batch.  This function is called from batchClose.
	 *
	 * @exception ETillAbortOperation	The exception is thrown when 
	 *									either the Supervisor could not retrieve an order,
	 *									the batch number in order different than specified,
	 *                             		or there is no payment whose transaction number is specified.
	 */	
	private void closePayments()
   		throws ETillAbortOperation
		
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.closePayments()");

		// Get a list of payments
		
		Enumeration keyList = objFrameworkBatch.getPaymentList();
		
		while (keyList.hasMoreElements())
		{
			TransactionKey payKey = (TransactionKey) keyList.nextElement();
			// Any lookup failure in retreiveBatchPayment aborts the whole close. Unlike
			// purgePayments, nothing here is skipped.
			Payment biPayment = retreiveBatchPayment(payKey);
			
			// Reference transaction specific batch information
							
			Order order = biPayment.getOrder();
								
			// The cast assumes every order in this batch carries an OfflineCardOrder. Any other
			// cassette order type throws ClassCastException.
			OfflineCardOrder objCassetteOrder = (OfflineCardOrder) order.getCassetteOrder();

			objCassetteOrder.closePayment(biPayment);
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.closePayments()");
	}
	
	/**
	 * Close all credit records in the batch.  This function is called from batchClose.
	 *
	 * @exception ETillAbortOperation	The exception is thrown when 
	 *									either the Supervisor could not retrieve an order,
	 *									the batch number in order different than specified,
	 *                             		or there is no Credit whose transaction number is specified.
	 */	
	private void closeCredits()
   		throws ETillAbortOperation
		
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.closeCredits()");

		// Get a list of Credits
		
		Enumeration keyList = objFrameworkBatch.getCreditList();
		
		while (keyList.hasMoreElements())
		{
			TransactionKey payKey = (TransactionKey) keyList.nextElement();
			// As with payments, the first credit that cannot be retrieved stops the close loop.
			Credit biCredit = retreiveBatchCredit(payKey);
			
			// Reference transaction specific batch information
							
			Order order = biCredit.getOrder();
								
			OfflineCardOrder objCassetteOrder = (OfflineCardOrder) order.getCassetteOrder();

			objCassetteOrder.closeCredit(biCredit);
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.closeCredits()");
	}
	
	/**
	 * Purge a batch request.
	 *
	 * @param request				The batch purge request.
	 * @param response				The response for Payment Manager to be updated.
	 *
	 * @exception ETillAbortOperation  The exception is thrown when 
	 *                                 the batch is not open.
	 */
	public void batchPurge(BatchPurgeRequest request, APIResponse response)
		throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.batchPurge()");

		// Only an open batch, state 1, can be purged. Closed batches are refused with PRC 11, RC
		// 207.
		if (objFrameworkBatch.getCurrentState() != 1)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
				"OfflineCardBatch BatchPurge was requested but the "
				+ " batch is not in BATCH_OPEN state\n\tPRC    = 11"
				+ "\n\tRC    = 207"
				+ "\n\tState  = "
				+ objFrameworkBatch.getCurrentState());

			throw new ETillAbortOperation((short) 11, (short) 207);
		}

		// Both loops always run, even if the payment loop reports an error, so a bad payment does
		// not stop credits from being purged.
		boolean		bPaymentError	= purgePayments(request, response);
		boolean		bCreditError	= purgeCredits(request, response);

		//
		//  We are done
		//
		
		objFrameworkBatch.setPurgeAllowed(false);
		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
		
		short error = 0;
		// A partial purge is reported as PRC 0 with RC 22016, not as an abort. Example: one
		// payment in the wrong state while all others succeed returns 0/22016.
		if (bPaymentError || bCreditError)
			error = 22016;
		
		// The final return codes overwrite the 0/0 set for each item inside the purge loops.
		response.setReturnCodes((short) 0, error);

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.batchPurge()");
	}
	
	/**
	 * Purge all payments in the batch.  This function is called from batchPurge.
	 * Payments that cannot be purged are logged and skipped.
	 *
	 * @param request				The batch purge request.
	 * @param response				The response for Payment Manager to be updated.
	 *
 	 * @return 		boolean			(true if any payment could not be purged). 
	 */	
	private boolean purgePayments(
		BatchPurgeRequest request, 
		APIResponse response)
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.purgePayments()");

		boolean bRetValue = false;

		// Get a list of Payments
		
		Enumeration keyList = objFrameworkBatch.getPaymentList();
		
		while (keyList.hasMoreElements())
		{
			TransactionKey payKey = (TransactionKey) keyList.nextElement();
			
			try
			{	
				Payment objPayment = retreiveBatchPayment(payKey);
											
				Order objOrder = objPayment.getOrder();
									
				OfflineCardOrder objCassetteOrder = (OfflineCardOrder) objOrder.getCassetteOrder();

				// State 2: payment deposited
				if (objPayment.getCurrentState() != 2)
				{
					if(Trace.isAnyoneTracing())
						Trace.traceErrorOccurred("OfflineCard", 
						"OfflineCardBatch cannot purge a payment from a batch " 
						+ "that is not in PAYMENT_DEPOSITED state.\n\tPRC    = 11" 
						+ "\n\tSRC    = 205" 
						+ "\n\tState  = " 
						+ objPayment.getCurrentState());

					throw new ETillAbortOperation((short) 11, (short) 205);
				}

				// We have multiple records to update

				// 1. Batch
				
				objFrameworkBatch.removePayment(objPayment);
				objPayment.setDepositAmount(0);
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);

				// 2. Payment
				
				objPayment.setCurrentState(1);

				response.setReturnCodes((short) 0, (short) 0);
				Supervisor.getThreadCommitPoint().addToUpdateList(objPayment);
			}catch (ETillAbortOperation bae)
			{
				bRetValue = true;
				if(Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard",
					"OfflineCardBatch Supervisor could not retreive order.\n\tPRC "
					+ "= " + bae.getPrimaryRC() + "\n\tRC = " + bae.getSecondaryRC());
						
				Vector vctErrorData = new Vector();

				vctErrorData.addElement(objFrameworkBatch.getMerchantNumber());
				vctErrorData.addElement(objFrameworkBatch.getAccountNumber());
				vctErrorData.addElement(payKey.getOrderNumber());
				vctErrorData.addElement(payKey.getTransactionNumber());
				vctErrorData.addElement(String.valueOf(bae.getPrimaryRC()));
				vctErrorData.addElement(String.valueOf(bae.getSecondaryRC()));
				
				ErrorLog.log("OfflineCard", "3019", vctErrorData);
				ErrorLog.printStackTrace(bae);
			}
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.purgePayments()");

		return bRetValue;
	}

	/**
	 * Purge all credits in the batch.  This function is called from batchPurge.
	 * Credits that cannot be purged are logged and skipped.
	 *
	 * @param request				The batch purge request.
	 * @param response				The response for Payment Manager to be updated.
	 *
 	 * @return		boolean			(true if any credit could not be purged). 
	 */
	private boolean purgeCredits(
		BatchPurgeRequest request, 
		APIResponse response)
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.purgeCredits()");
			
		boolean bRetValue = false;
		
		// Get a list of Credits
		
		Enumeration keyList = objFrameworkBatch.getCreditList();
		
		while (keyList.hasMoreElements())
		{
			TransactionKey credKey = (TransactionKey) keyList.nextElement();
			
			try
			{
				Credit objCredit = retreiveBatchCredit(credKey);
											
				Order objOrder = objCredit.getOrder();
									
				OfflineCardOrder objCassetteOrder = (OfflineCardOrder) objOrder.getCassetteOrder();

				// State 1: credit refunded
				if (objCredit.getCurrentState() != 1)
				{
					if(Trace.isAnyoneTracing())
						Trace.traceErrorOccurred("OfflineCard",
						"OfflineCardBatch cannot purge a Credit from a batch that"
							+ " is not in CREDIT_REFUNDED state.\n\tPRC    = 11"
							+ "\n\tSRC    = 206"
							+ "\n\tState  = "
							+ objCredit.getCurrentState());
							
					throw new ETillAbortOperation((short) 11, (short) 206);
				}

				// The credit goes to state 4, leaves the batch and its amount becomes 0. Both the
				// batch and the credit are queued for commit.
				objCredit.setCurrentState(4);
				objFrameworkBatch.removeCredit(objCredit);
				objCredit.setAmount(0);
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);

				response.setReturnCodes((short) 0, (short) 0);
				Supervisor.getThreadCommitPoint().addToUpdateList(objCredit);
			}
			catch (ETillAbortOperation bae)
			{
				bRetValue = true;
				if(Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard",
					"OfflineCardBatch Supervisor could not retreive "
					+ "order.\n\tPRC " + "= " + bae.getPrimaryRC()
					+ "\n\tRC = " + bae.getSecondaryRC());

				Vector vctErrorData = new Vector();

				vctErrorData.addElement(objFrameworkBatch.getMerchantNumber());
				vctErrorData.addElement(objFrameworkBatch.getAccountNumber());
				vctErrorData.addElement(credKey.getOrderNumber());
				vctErrorData.addElement(credKey.getTransactionNumber());
				vctErrorData.addElement(String.valueOf(bae.getPrimaryRC()));
				vctErrorData.addElement(String.valueOf(bae.getSecondaryRC()));
				
				ErrorLog.log("OfflineCard", "3019", vctErrorData);
				ErrorLog.printStackTrace(bae);
			}
		}


		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.purgeCredits()");
		return bRetValue;
	}

	/**
	 * Return a payment record by searching an order specified by the order number.
	 *
	 * @param tkKey   The transaction key	which has order number and transaction number.
	 *
	 * @exception ETillAbortOperation	The exception is thrown when 
	 *									either the Supervisor could not retrieve an order,
	 *									the batch number in order different than specified,
	 *  			         			or there is no payment whose transaction number is specified.
 	 *
	 * @return Payment          		 the payment which has the transaction number.
	 */
	public Payment retreiveBatchPayment(TransactionKey tkKey)
		throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.retreiveBatchPayment()");
			
		Payment objPayment = null;
		
		// Retrieve the order by the framework.

		Order objOrder = Supervisor.retrieveOrder(objFrameworkBatch.getMerchantNumber(), tkKey.getOrderNumber());
					
		// Every failure below logs the merchant, batch, order and transaction numbers. It then
		// throws ETillCassetteException with the looked-up message text, and callers catch it as
		// ETillAbortOperation.
		if (objOrder == null)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
				"OfflineCardBatch Payment's order cannot be retreived.\n\tPRC = 15"
				+ "\n\tRC = 22010");

			Vector vct = new Vector();

			vct.addElement(objFrameworkBatch.getMerchantNumber());
			vct.addElement(objFrameworkBatch.getBatchNumber());
			vct.addElement(tkKey.getOrderNumber());
			vct.addElement(tkKey.getTransactionNumber());

			ErrorLog.log("OfflineCard", "3010", vct);

			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "3010", vct));
		}

		// Retrieve the payment from the order

		objPayment = objOrder.getPayment(tkKey.getTransactionNumber());					

		if(objPayment == null)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
				"OfflineCardBatch Payment cannot be retreived.\n\tPRC = 15"
				+ "\n\tRC = 22011");
					
			Vector vct = new Vector();

			vct.addElement(objFrameworkBatch.getMerchantNumber());
			vct.addElement(objFrameworkBatch.getBatchNumber());
			vct.addElement(tkKey.getOrderNumber());
			vct.addElement(tkKey.getTransactionNumber());

			ErrorLog.log("OfflineCard", "3011", vct);

			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "3011", vct));
		}

		// A payment found under the key but recorded against a different batch number is refused
		// with 3012. This keeps another batch's payment from being closed or purged. A null batch
		// number on the payment throws NullPointerException here.
		if (!objPayment.getBatchNumber().equals(objFrameworkBatch.getBatchNumber()))
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
				"OfflineCardBatch Payment contains different batch number.\n\tPRC = 15"
				+ "\n\tRC = 22012");
					
			Vector vct = new Vector();

			vct.addElement(objFrameworkBatch.getMerchantNumber());
			vct.addElement(objFrameworkBatch.getBatchNumber());
			vct.addElement(tkKey.getOrderNumber());
			vct.addElement(tkKey.getTransactionNumber());

			ErrorLog.log("OfflineCard", "3012", vct);

			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "3012", vct));
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.retreiveBatchPayment()");

		return objPayment;
	}


	/**
	 * Return a credit record by searching an order specified by the order number.
	 *
	 * @param trnsKey   The transaction key	which has order number and transaction number.
	 *
	 * @exception ETillAbortOperation	The exception is thrown when 
	 *									either the Supervisor could not retrieve an order,
	 *									the batch number in order different than specified,
	 *  			         			or there is no credit whose transaction number is specified.
	 *
	 * @return Credit	            	 the credit which has the transaction number.
	 */
	public Credit retreiveBatchCredit(TransactionKey trnsKey)
		throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.retreiveBatchCredit()");

		Credit objCredit = null;

		// Retrieve the order by the framework.

		Order objOrder = Supervisor.retrieveOrder(objFrameworkBatch.getMerchantNumber(), trnsKey.getOrderNumber());
			
		if (objOrder == null)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
				"OfflineCardBatch Credit's order cannot be retreived.\n\tPRC = 15"
				+ "\n\tRC = 22013");
				
			Vector vct = new Vector();

			vct.addElement(objFrameworkBatch.getMerchantNumber());
			vct.addElement(objFrameworkBatch.getBatchNumber());
			vct.addElement(trnsKey.getOrderNumber());
			vct.addElement(trnsKey.getTransactionNumber());

			ErrorLog.log("OfflineCard", "3013", vct);

			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "3013", vct));
		}

		// Retrieve the credit from the order

		objCredit = objOrder.getCredit(trnsKey.getTransactionNumber());			
		
		if(objCredit == null)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
					"OfflineCardBatch Credit cannot be retreived.\n\tPRC = 15"
					+ "\n\tRC = 22014");
				
			Vector vct = new Vector();

			vct.addElement(objFrameworkBatch.getMerchantNumber());
			vct.addElement(objFrameworkBatch.getBatchNumber());
			vct.addElement(trnsKey.getOrderNumber());
			vct.addElement(trnsKey.getTransactionNumber());

			ErrorLog.log("OfflineCard", "3014", vct);

			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "3014", vct));
		}

		// As with payments, a credit must carry this batch's number. A mismatch is logged under
		// 3015.
		if (!objCredit.getBatchNumber().equals(objFrameworkBatch.getBatchNumber()))
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
				"OfflineCardBatch Credit contains different batch number.\n\tPRC = 15"
				+ "\n\tRC = 22015");
				
			Vector vct = new Vector();

			vct.addElement(objFrameworkBatch.getMerchantNumber());
			vct.addElement(objFrameworkBatch.getBatchNumber());
			vct.addElement(trnsKey.getOrderNumber());
			vct.addElement(trnsKey.getTransactionNumber());

			ErrorLog.log("OfflineCard", "3015", vct);

			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "3015", vct));
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.retreiveBatchCredit()");
			
		return objCredit;
	}

	/**
	 * Delete batch request.
	 *
	 * @param request				The delete batch request.
	 * @param response				The response for Payment Manager to be updated.
	 *
	 * @exception ETillAbortOperation  The exception is thrown when	
	 *                                 the batch is not closed or is not empty.
	 */
	public void batchDelete(DeleteBatchRequest request, APIResponse response)
		throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.deleteBatch()");

		// Only closed batches, state 4, can be deleted. An open batch gets PRC 11, RC 207.
		if (objFrameworkBatch.getCurrentState() != 4)
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
					"OfflineCardBatch BatchDelete was requested but the "
					+ " batch is not in BATCH_CLOSED state\n\tPRC    = 11"
					+ "\n\tRC    = 207"
					+ "\n\tState  = "
					+ objFrameworkBatch.getCurrentState());
						
			throw new ETillAbortOperation((short) 11, (short) 207);
		}

		// A closed batch that still lists any payment or credit is refused with PRC 59, RC 207,
		// not with the 11/207 code used for the wrong state.
		if(isDeleteBatchAllowed())
		{
			// The batch is removed from the Supervisor and queued for deletion, so deleteRecord
			// runs when the commit point commits.
			Supervisor.removeBatch(objFrameworkBatch);
			Supervisor.getThreadCommitPoint().addToDeleteList(objFrameworkBatch);
			response.setReturnCodes((short) 0, (short) 0);
			if(Trace.isAnyoneTracing())
				Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.deleteBatch()");
			return;
		}
		else
		{
			if(Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard",
					"OfflineCardBatch BatchDelete was requested but it "
					+ " still contains payments or credits.\n\tPRC    = 59"
					+ "\n\tRC    = 207"
					+ "\n\tState  = "
					+ objFrameworkBatch.getCurrentState());
						
			throw new ETillAbortOperation((short) 59, (short) 207);
		}
	}

	/**
	 * Check if the batch can be deleted?  This function is called from batchDelete.
	 *
     *
	 * @return boolean		true if the batch is allowed to be deleted
	 */	
	
	private boolean isDeleteBatchAllowed()
	{
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardBatch.isDeleteBatchAllowed()");

		boolean bRetValue = true;
		// Get a list of Payments
		
		Enumeration objPayList = objFrameworkBatch.getPaymentList();

		// Get a list of Credits
		
		Enumeration objCredList = objFrameworkBatch.getCreditList();
		
		// The batch can be deleted only when both the payment and credit lists are empty. The
		// credit list is checked only when there are no payments.
		if (objPayList.hasMoreElements())
		{
			bRetValue = false;
		}
		else if (objCredList.hasMoreElements())
		{
			bRetValue = false;
		}

		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardBatch.isDeleteBatchAllowed()");

		return bRetValue;				
	}

	/*******************************************
	 * Methods for get and set
	 *******************************************/

	/**
	 * Return the FI batch id.
	 *
	 * @return String       	  The FI batch id.
	 */
	public String getFIBatchId()
	{
		return objFIBatchId;
	}
	
	/**
	 * Return the batch currency.
	 *
	 * @return String  The batch currency.
	 */
	public String getCurrency()
	{
		// objCurrency must hold text that Short.parseShort accepts, such as "840". A null or
		// non-numeric value throws NumberFormatException here, not at setCurrency. The parsed
		// short is passed to Amount.currencyAsString, so the value returned is not the stored
		// string itself.
		return Amount.currencyAsString(Short.parseShort(objCurrency));
	}
	
	/**
	 * Return the Framework batch object.
	 *
	 * @return Batch  The Framework Batch
	 */
	public Batch getBatch()
	{
		return objFrameworkBatch;
	}
	
	/**
	 * Set the FI batch id.
	 *
	 * @param strBatchId  The FI batch id.
	 */
	public void setFIBatchId(String strBatchId)
	{
		// No check is made here. Null is accepted and is written to the FIBatchId column on the
		// next create or update.
		objFIBatchId = strBatchId;
	}
	
	/**
	 * Set the currency.
	 *
	 * @param strCurrency  The currency.
	 */
	public void setCurrency(String strCurrency)
	{
		// The value is stored as given and parsed only when getCurrency is called. A value that
		// Short.parseShort rejects shows up later, not here.
		objCurrency = strCurrency;
	}
}
