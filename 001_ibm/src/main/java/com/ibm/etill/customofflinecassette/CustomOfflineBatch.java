package com.ibm.etill.customofflinecassette;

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

/**
 *	The CustomOfflineBatch is an realization of the 
 *	com.ibm.etill.framework.cassette.CassetteBatch interface that provides
 *	additional batch level functionality beyond the scope of
 *	traditional online transactions.
 */

public final class CustomOfflineBatch implements CassetteBatch,
												 CustomOfflineConstants
{
	private static final String COPYRIGHT = 
        " Licensed Materials - Property of Example Payments " +
        "(c) Copyright Example Payments Inc 1997, 2001." +
        "  All Rights Reserved.   US Government Users" +
        " Restricted Rights - Use, duplication or  " +
        "disclosure restricted by GSA ADP Schedule Contract" +
        " with Example Payments Inc.";

// Instance data:
	private CustomOfflineCassette objCassette    = null;
	private Batch                 objFrameworkBatch = null;
	private CustomOfflineAccount     objCassetteAccount = null;
	/**
	 * Null until batchClose passes $FIBATCHID or the id is loaded from the CUSTOMBATCH row.
	 */
	private String                objFIBatchId = null;
	private String                objMethod = null;
	/**
	 * Holds the currency as a decimal code string, which getCurrency converts on every call.
	 */
	private String                objCurrency = null;

// Class data
	public static String clsCurrency = null;
	/**
	* Constructor creates a CustomOfflineBatch for a given Batch.
	*/
	
	public CustomOfflineBatch(CustomOfflineCassette argCassette,
							Batch argFrameworkBatch,
							ParameterTable argProtocolData)
	{	
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.CustomOfflineBatch()");

	// Save the cassette and account of the batch
		objCassette     = argCassette;
		objFrameworkBatch  = argFrameworkBatch;
		objCassetteAccount = CustomOfflineAccount.retrieveAccount(
										objFrameworkBatch.getMerchantNumber(),
										objFrameworkBatch.getAccountNumber());

		objMethod = objCassetteAccount.getMethod();
		// The currency comes from the shared static clsCurrency, so a new batch takes whatever
		// that field holds at construction time. It must already be a decimal code string, or
		// getCurrency will throw later.
		objCurrency = clsCurrency;
		// Both commands are enabled for a new batch. Purge is turned off again once the batch is
		// closed or purged.
		objFrameworkBatch.setCloseAllowed(true);
		objFrameworkBatch.setPurgeAllowed(true);
	
		if (Trace.isAnyoneTracing())												
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.CustomOfflineBatch()");
	}

   /**
   * Constructor recreates a CustomOfflineBatch for a given Batch
   * from its stored batch data.
   */
   public CustomOfflineBatch(CustomOfflineCassette argCassette,
                              Batch argFrameworkBatch) throws ETillAbortOperation
   {   
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("CustomOffline",
         "CustomOfflineBatch.CustomOfflineBatch()");

   // Save the cassette and account of the batch
      objCassette     = argCassette;
      objFrameworkBatch  = argFrameworkBatch;
      // Unlike the first constructor, method, currency and FI batch id are restored from the
      // CUSTOMBATCH row rather than from the account and clsCurrency. The close and purge flags
      // are left as the framework batch already has them.
      objCassetteAccount = CustomOfflineAccount.retrieveAccount(
                                          objFrameworkBatch.getMerchantNumber(),
                                          objFrameworkBatch.getAccountNumber());
	  // Load the stored batch data
	  resurrectBatch(objFrameworkBatch);

      if (Trace.isAnyoneTracing())                                  
         Trace.traceFunctionExit("CustomOffline",
         "CustomOfflineBatch.CustomOfflineBatch()");
   }
	
/**
	* Returns the cassette where this batch is running.
	*/
	public Cassette cassette()
	{
		return objCassette;
	}

   /**
   * Doubles single quotes so that the value can be used inside a
   * quoted SQL literal.
   */
   private static String escapeSqlLiteral(String argValue)
   {
      // Null is returned unchanged. For example AB'C becomes AB''C, which reads back as AB'C
      // inside a quoted SQL literal.
      return argValue == null ? null : argValue.replace("'", "''");
   }

   private void resurrectBatch(Batch argBatch) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("CustomOffline",
         "CustomOfflineBatch.resurrectBatch()");
         // Merchant and batch numbers are spliced into quoted literals after escapeSqlLiteral
         // doubles their quotes. A null value is concatenated by Java as the text null, so the
         // query then looks for the literal 'null'.
         String varSelect = " SELECT *" +
                        " FROM " + ETillArchive.geteTillDatabaseOwner() + "." + 
                                        "CUSTOMBATCH" + 
                        " WHERE " + "MerchantNumber" + " = '" +
                        		escapeSqlLiteral(argBatch.getMerchantNumber()) + 
                        "' AND " + "BatchNumber" + " = '" +
                             	escapeSqlLiteral(argBatch.getBatchNumber()) + "'";
         // Created before the try so that the finally block can always end the query, whether the
         // read succeeded or threw.
         ETillArchive varDatabase = new ETillArchive();
      try 
      {
         if (Trace.isAnyoneTracing())
         {
            Trace.traceDatabaseRead("CustomOffline",
               "\n" + varSelect);
         }
         ResultSet varResult = varDatabase.beginQuery(varSelect);
         
         // Only the first matching row is read. When no row matches, FI batch id, method and
         // currency stay null, and getCurrency will then throw NumberFormatException.
         if (varResult.next())
         {  
            setFIBatchId(ETillArchive.readString(varResult,"FIBatchId"));
            setMethod(ETillArchive.readString(varResult,"Method"));
            setCurrency(ETillArchive.readString(varResult,"Currency"));
         }
      }
      catch (SQLException varException)
      {
        if (Trace.isAnyoneTracing())
         {
            Trace.traceErrorOccurred("CustomOffline",
               "CustomOfflineBatch SQLException caught.\n" +
               "\tPRC = 14\n" + 
               "\tRC = 22002");
         }

         ErrorLog.logError("CustomOffline", "3002", 
            varException, argBatch.getMerchantNumber(), argBatch.getBatchNumber());
         // The finally block still runs endQuery before this abort leaves the method.
         throw new ETillAbortOperation((short)14,(short)22002);
      }
      finally
      {
         // A failure to end the query is only logged and never rethrown. It neither replaces the
         // abort thrown from the catch nor fails an otherwise successful load.
         try
         {
            varDatabase.endQuery();
         }
         catch (SQLException varException)
         {
           if (Trace.isAnyoneTracing())
            {
               Trace.traceErrorOccurred("CustomOffline",
                  "CustomOfflineBatch SQL Exception caught.\n" +
                  "\tPRC = 14\n" + 
                  "\tRC = 22003");
            }

            ErrorLog.logError("CustomOffline", "3003", 
               varException, argBatch.getMerchantNumber(), argBatch.getBatchNumber());
         }
      }

      if (Trace.isAnyoneTracing())                              
         Trace.traceFunctionExit("CustomOffline", "CustomOfflineBatch.resurrectBatch()");
            
   }

   
   /**
	* Saves the header information for the new batch in
	* to the database.
	*
	*/ 
	public void createRecord(Connection argConnection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.createRecord()");

		//SQL statement for creating a batch header row.
		try
		{
			// The five placeholders bind in the order of the column list, so adding or reordering
			// a column means renumbering the addString calls below.
			String varInsert = " INSERT INTO " + 
										ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMBATCH" +
							  " (" + "MerchantNumber" +  ", " +	
									 "BatchNumber" +   ", " +
									 "FIBatchId" + ", " +
									 "Method" + ", " +
									 "Currency" + 
							  ") VALUES (?, ?, ?, ?, ?)";
			
			// The trace text is built only while tracing is on. It calls getCurrency, so with
			// tracing on a bad currency fails here before any SQL runs.
			if (Trace.isAnyoneTracing())
			   Trace.traceDatabaseWrite("CustomOffline",
	           "\n" + varInsert + "\n" + 
				"MerchantNumber" + " = " + objFrameworkBatch.getMerchantNumber() + "\n" +
				"BatchNumber" + " = " + objFrameworkBatch.getBatchNumber() + "\n" +
				"FIBatchId" + " = " + getFIBatchId() + "\n" +
				"Method" + " = " + getMethod() + "\n" +
				"Currency" + " = " + getCurrency() + "\n");

			// Open a statement for insertion into the CUSTOMBATCH table.
			PreparedStatement varStatement = argConnection.prepareStatement(varInsert);
			varStatement.clearParameters();

			// Bind the batch information and insert the new row
			// into CUSTOMBATCH.
			ETillArchive.addString(objFrameworkBatch.getMerchantNumber(), varStatement, 1);
			ETillArchive.addString(objFrameworkBatch.getBatchNumber(), varStatement, 2);
			ETillArchive.addString(getFIBatchId(), varStatement, 3);
			ETillArchive.addString(getMethod(), varStatement, 4);
			// getCurrency runs here, so a non-numeric currency field raises NumberFormatException,
			// which the SQLException handler below does not catch.
			ETillArchive.addString(getCurrency(), varStatement, 5);
			varStatement.executeUpdate();
			varStatement.close();
		}
		catch (SQLException varException)
		{
			if (Trace.isAnyoneTracing())
					{
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch SQLException caught.\n" +
					"\tPRC = 14\n" + 
					"\tRC = 22005");
			}

			ErrorLog.logError("CustomOffline", "3005", 
							varException, objFrameworkBatch.getMerchantNumber(), 
							objFrameworkBatch.getBatchNumber());
			throw new ETillAbortOperation((short)14,(short)22005);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.createRecord()");
	}

	/**
	* Saves the header information for this batch back into the
	* database.
	*/
	public void updateRecord(Connection argConnection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
				"CustomOfflineBatch.updateRecord()");

		// SQL statement to save the header back into the CUSTOMBATCH table.
		try
		{
			// Placeholders 1 to 3 are the SET values and 4 to 5 are the key in the WHERE clause.
			// The bind indexes below must follow this order.
			String varUpdate = " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + 
										"CUSTOMBATCH" + 
			 				 " SET " + "FIBatchId" + "= ?, " +
									   "Method" + "= ?, " +
									   "Currency" + "= ? " +
							 " WHERE " + "MerchantNumber" + " = ? " + "AND " +
									   "BatchNumber" + " = ?";
			
			if (Trace.isAnyoneTracing())
			   Trace.traceDatabaseWrite("CustomOffline",
	           "\n" + varUpdate + "\n" + 
				"FIBatchId" + " = " + getFIBatchId() + "\n" +
				"Method" + " = " + getMethod() + "\n" +
				"Currency" + " = " + getCurrency() + "\n" +
				 objFrameworkBatch.getMerchantNumber() + "\n" +
				"BatchNumber" + " = " + objFrameworkBatch.getBatchNumber() + "\n");

			// Open a statement for update of the CUSTOMBATCH table.
			PreparedStatement varStatement = argConnection.prepareStatement(varUpdate);
			varStatement.clearParameters();

			// Bind the batch information and update the row
			// in CUSTOMBATCH.
			ETillArchive.addString(getFIBatchId(), varStatement, 1);
			ETillArchive.addString(getMethod(), varStatement, 2);
			ETillArchive.addString(getCurrency(), varStatement, 3);
			ETillArchive.addString(objFrameworkBatch.getMerchantNumber(), varStatement, 4);
			ETillArchive.addString(objFrameworkBatch.getBatchNumber(), varStatement, 5);
			varStatement.executeUpdate();
			varStatement.close();
		}
		catch (SQLException varException)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch SQLException caught.\n" +
					"\tPRC = 14\n" + 
					"\tRC = 22007");
			}

			ErrorLog.logError("CustomOffline", "3007", 
							varException, objFrameworkBatch.getMerchantNumber(), 
							objFrameworkBatch.getBatchNumber());
			throw new ETillAbortOperation((short)14,(short)22007);
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.updateRecord()");
	}

	
	/**
	* Removes the header information for this batch from the
	* database.
	*/
	public void deleteRecord(Connection argConnection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
				"CustomOfflineBatch.deleteRecord()");

		// SQL statement to delete the header from the CUSTOMBATCH table.
		try
		{
			String varDelete = " DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + 
										"CUSTOMBATCH" + 
							 " WHERE " + "MerchantNumber" + " = ? " + "AND " +
									   "BatchNumber" + " = ?";
			
			if (Trace.isAnyoneTracing())
			   Trace.traceDatabaseWrite("CustomOffline",
	           "\n" + varDelete + "\n" + 
				"MerchantNumber" + " = " + objFrameworkBatch.getMerchantNumber() + "\n" +
				"BatchNumber" + " = " + objFrameworkBatch.getBatchNumber() + "\n");

			// Open a statement to delete the row from the CUSTOMBATCH table.
			PreparedStatement varStatement = argConnection.prepareStatement(varDelete);
			varStatement.clearParameters();

			// Bind the batch keys and delete the row from CUSTOMBATCH.
			ETillArchive.addString(objFrameworkBatch.getMerchantNumber(), varStatement, 1);
			ETillArchive.addString(objFrameworkBatch.getBatchNumber(), varStatement, 2);
			varStatement.executeUpdate();
			varStatement.close();
		}
		catch (SQLException varException)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch SQLException caught.\n" +
					"\tPRC = 14\n" + 
					"\tRC = 22009");
			}

			ErrorLog.logError("CustomOffline", "3009", 
							varException, objFrameworkBatch.getMerchantNumber(), 
							objFrameworkBatch.getBatchNumber());
			throw new ETillAbortOperation((short)14,(short)22009);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.deleteRecord()");
	}

	/**
	*  BatchOpen is not allowed for this batch; it always aborts
	*  the operation.
	* @see APIResponse
	*/
	public void batchOpen(BatchOpenRequest argRequest, 
							APIResponse argResponse)
							throws ETillAbortOperation
	{
	
	// Trace the function entry.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
				"CustomOfflineBatch.batchOpen()");

		if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred("CustomOffline",
				"CustomOfflineBatch BatchOpen not allowed.\n" +
				"\tPRC = 55\n" +
				"\tRC = 0");
				
		// Every BatchOpen is refused with 55/0, and the exit trace is never reached.
		throw new ETillAbortOperation((short)55, (short)0);
	}

	
	/**
	* Allows the batch to perform a Batch Close command. For an open
	* batch, BatchClose settles the batch with the account and closes
	* the batch with its payments and credits. For a closed batch,
	* it records the FI batch id.
	* @see APIResponse
	*
	*/
	public void batchClose(	BatchCloseRequest argRequest, 
							ParameterTable argProtocolKeywords, 
							APIResponse argResponse)
							throws ETillAbortOperation
	{
		// Trace the function entry only if trace is on.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.batchClose()");

		// State 4 is the closed state and 1 the open state, as the purge and delete traces name
		// them. A closed batch only takes the second phase, which records the FI batch id. Any
		// other state falls through without setting return codes.
		if (objFrameworkBatch.getCurrentState() == 4)
		{
			//Perform 2nd phase close processing...
			//Now update the batches fi batch id...
			if((argProtocolKeywords != null)&&
			 (argProtocolKeywords.size() > 0))
			{
				// Any non-empty keyword table overwrites the stored id with whatever it returns
				// for $FIBATCHID. Without keywords the batch is not queued for update, yet the
				// reply is still 0/0.
				setFIBatchId((String)argProtocolKeywords.get("$FIBATCHID"));
	    	
				//OK, we've got the ID, save the batch.
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
			}
			//Second phase close has completed successfully
			argResponse.setReturnCodes((short)0, (short)0);
		}
		else if (objFrameworkBatch.getCurrentState() == 1)
		{
			// Settle the batch with the account object.
			if (objCassetteAccount.settleBatch(this))
			{
				// The close is recorded only after the account accepts the settlement. Purge is
				// disabled because batchPurge requires the open state.
				objFrameworkBatch.setCurrentState(4);
				objFrameworkBatch.setPurgeAllowed(false);
				objFrameworkBatch.setBatchStatus((short)1);
				objFrameworkBatch.setTimeClosed(
					Supervisor.getTimestamp(
						System.currentTimeMillis()
					)
				);
	
				//Now update the batches fi batch id if it was passed in...
				if ((argProtocolKeywords != null)&&
				 (argProtocolKeywords.size() > 0))
				{
					// Same rule as the second phase: a non-empty keyword table overwrites the id,
					// and an empty one leaves it as it was.
					setFIBatchId((String)argProtocolKeywords.get("$FIBATCHID"));
				}
				
	   
				// Add the batch to be updated and remove it from the supervisor
				// before closing the payments and credits.
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
				// The order here is: queue the batch for update, drop it from the supervisor, then
				// close payments and credits. An abort from closePayments or closeCredits leaves
				// this method after the first two steps have already been done.
				Supervisor.removeBatch(objFrameworkBatch);
	
				// Move the payments and credits into the closed state as well
				// and set the return codes.
				closePayments();
				// Credits are closed only after every payment closed without an exception.
				closeCredits();
				argResponse.setReturnCodes((short)0,(short)0);
			}
			else
			{
				// A failed settlement leaves the batch in the open state 1, marks status 2 and
				// returns 33/1021 instead of throwing.
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("CustomOffline",
						"CustomOfflineBatch Batch settlement failed.\n" +
						"\tPRC    = 33\n" +
						"\tRC    = 1021");
						
				// Set the BatchStatus for Batch Status Reporting	
				objFrameworkBatch.setBatchStatus((short)2);
	
				// Add the batch to be updated.
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
				
				//Report the settlement failure without closing the batch.
				argResponse.setReturnCodes((short)33,(short)1021);
			}
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.batchClose()");
	}

	/**
	* Closes all of the payments for this batch since a batch close
	* was accepted by the account.
	*/
	
	private void closePayments() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.closePayments()");
	
	// Obtain the list of payments so that they can be individually BatchClosed.
		Enumeration varKeyList = objFrameworkBatch.getPaymentList();
		while (varKeyList.hasMoreElements())
		{
			// Any abort from retreiveBatchPayment stops the loop and propagates, so later payments
			// in the list stay unclosed.
			TransactionKey varKey = (TransactionKey)varKeyList.nextElement();
			Payment varFrameworkPayment = retreiveBatchPayment(varKey);
			Order varFrameworkOrder = varFrameworkPayment.getOrder();
			// The cast fails with ClassCastException when the order's cassette order is not a
			// CustomOfflineOrder. The same holds in the credit and purge loops.
			CustomOfflineOrder varCassetteOrder = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();
			
			//Now delegate the closure of the payment down to the CassetteOrder
			varCassetteOrder.closePayment(varFrameworkPayment);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.closePayments()");
	}

	/**
	* Closes all of the credits for this batch since a batch close
	* was already accepted by the account.
	*/
	
	private void closeCredits() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.closeCredits()");
	
	// Obtain the list of credits so that they can be individually BatchClosed.
		Enumeration varKeyList = objFrameworkBatch.getCreditList();
		while (varKeyList.hasMoreElements())
		{
			// Any abort from retreiveBatchCredit stops the loop and propagates, so later credits
			// in the list stay unclosed.
			TransactionKey varKey = (TransactionKey)varKeyList.nextElement();
			Credit varFrameworkCredit = retreiveBatchCredit(varKey);
			Order varFrameworkOrder = varFrameworkCredit.getOrder();
			CustomOfflineOrder varCassetteOrder = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();

			//Now delegate the closure of the credit down to the CassetteOrder
			varCassetteOrder.closeCredit(varFrameworkCredit);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.closeCredits()");
	}


	/**
	* The BatchPurge method removes the payments and credits from an open
	* batch and disallows further purges of the batch. If some of them could
	* not be purged, the secondary return code is set to 22016.
	*
	* @see APIResponse
	*
	*/
	public void batchPurge(	BatchPurgeRequest argRequest, 
							APIResponse argResponse)
							throws ETillAbortOperation
	{
		// Trace the function entry only if trace is on.
	  	if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.batchPurge()");
	  
	  //Only an open batch can be purged.
	  if (objFrameworkBatch.getCurrentState() != 1)
	  {
	  	//Not allowed!!!
		if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred("CustomOffline",
				"CustomOfflineBatch BatchPurge was requested but the " +
				" batch is not in BATCH_OPEN state\n" +
				"\tPRC    = 11\n" +
				"\tRC    = 207\n" +
				"\tState  = " + objFrameworkBatch.getCurrentState());
		// Purge is refused with 11/207 for any state but open (1), and nothing is removed.
		throw new ETillAbortOperation((short)11, (short)207);
	  }
	    
		// Remove all of the payments from the batchs payment list.
		boolean isPaymentSplitOperation = purgePayments(argRequest, argResponse);
		
		// Remove all of the credits from the batchs credit list.
		boolean isCreditSplitOperation = purgeCredits(argRequest, argResponse);

		// Disallow further purges and save the batch.
		objFrameworkBatch.setPurgeAllowed(false);					
		// Purge stays disabled even after a partial purge. Items that failed before removal remain
		// in the batch.
		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);

		//If the list couldn't be cleared completely for some reason,
		//Indicate this fact by sending back 22016.
		int primaryCode   = 0;
		int secondaryCode = 0;
		// A partial purge still reports primary code 0, with secondary code 22016 marking that at
		// least one payment or credit was left.
		if (isPaymentSplitOperation || isCreditSplitOperation)
		{
			primaryCode   = 0;
			secondaryCode = 22016;
		}

		//Finally, set the return code and exit.
		argResponse.setReturnCodes((short)primaryCode, (short)secondaryCode);
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.batchPurge()");
	}

	/**
	* Used by batch purge. Removes all of the payments
	* from the batch. Returns true if any payment could
	* not be purged.
	*/
	private boolean purgePayments(BatchPurgeRequest  argRequest, APIResponse argResponse)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.purgePayments()");
			
		// Each item's abort is caught separately, so one failing payment is logged and the rest
		// are still purged. The flag reports that at least one failed.
		boolean varIncomplete = false;

		// Remove all of the payments in this batch.
		Enumeration varKeyList = objFrameworkBatch.getPaymentList();
		while (varKeyList.hasMoreElements())
		{
			TransactionKey varKey = (TransactionKey)varKeyList.nextElement();
			try
			{
				//Recall the payment and it's order...
				Payment varFrameworkPayment = retreiveBatchPayment(varKey);
				// For each payment in state 2 the steps are: remove it from the batch, zero the
				// deposit amount, queue the batch, set state 1, then queue the payment.
				Order varFrameworkOrder = varFrameworkPayment.getOrder();
				CustomOfflineOrder varCassetteOrder = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();
				
				//Only a deposited payment can be purged.
				if (varFrameworkPayment.getCurrentState() != 2)
				{
					if (Trace.isAnyoneTracing())
						Trace.traceErrorOccurred("CustomOffline",
							"CustomOfflineBatch cannot purge a payment from a batch that is not " +
							"in PAYMENT_DEPOSITED state.\n" +
							"\tPRC    = 11\n" +
							"\tSRC    = 205\n" +
							"\tState  = " + varFrameworkPayment.getCurrentState());
					// This is caught by the catch at the end of this loop body, so a payment in
					// any state but 2 is logged and skipped rather than ending the purge.
					throw new ETillAbortOperation((short)11,(short)205);
				}

				//Remove the payment from the batch
				objFrameworkBatch.removePayment(varFrameworkPayment);

				//clear the payment data
				varFrameworkPayment.setDepositAmount(0);

				//Save the batch back into the architecture
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
				
				//Reset the payment state and record the response.
				varFrameworkPayment.setCurrentState(1);
				// These per-item codes are overwritten when batchPurge sets the final codes.
				argResponse.setReturnCodes((short)0, (short)0);
				
				//Now, commit the changes to memory.
				Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkPayment);
			}
			catch (ETillAbortOperation varException)
			{
				//Payment itself could not be processed 
				//individually...Record what error occurred where.
				varIncomplete = true;
				
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("CustomOffline",
						"CustomOfflineBatch Supervisor could not retreive order.\n" +
						"\tPRC = " + varException.getPrimaryRC() + "\n" + 
						"\tRC = " + varException.getSecondaryRC());

				//Report the transaction that was not completed correctly.
				Vector varVector = new Vector();
				varVector.addElement(objFrameworkBatch.getMerchantNumber());
				varVector.addElement(objFrameworkBatch.getAccountNumber());
				varVector.addElement(varKey.getOrderNumber());
				varVector.addElement(varKey.getTransactionNumber());
				varVector.addElement(String.valueOf(varException.getPrimaryRC()));
				varVector.addElement(String.valueOf(varException.getSecondaryRC()));
				// Both purge loops log code 3019 with merchant, account, order number, transaction
				// number, primary and secondary code, in that order.
				ErrorLog.log("CustomOffline", "3019", varVector);
				ErrorLog.printStackTrace(varException);
			}
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.purgePayments()");

		return varIncomplete;
	}

	/**
	* Used by batch purge. Removes all of the credits
	* from the batch. Returns true if any credit could
	* not be purged.
	*/
	private boolean purgeCredits(BatchPurgeRequest  argRequest, APIResponse argResponse)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.purgeCredits()");

		// Mirrors purgePayments. A credit must be in state 1 and is moved to state 4, while a
		// payment must be in state 2 and is moved to state 1.
		boolean varIncomplete = false;

		// Remove all of the credits in this batch.
		Enumeration varKeyList = objFrameworkBatch.getCreditList();
		while (varKeyList.hasMoreElements())
		{
			TransactionKey varKey = (TransactionKey)varKeyList.nextElement();
			try
			{
				//Recall the credit and it's order...
				Credit varFrameworkCredit = retreiveBatchCredit(varKey);
				Order varFrameworkOrder = varFrameworkCredit.getOrder();
				CustomOfflineOrder varCassetteOrder = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();
				
				//Only a refunded credit can be purged.
				if (varFrameworkCredit.getCurrentState() != 1)
				{
					if (Trace.isAnyoneTracing())
						Trace.traceErrorOccurred("CustomOffline",
							"CustomOfflineBatch cannot purge a Credit from a batch that is not " +
							"in CREDIT_REFUNDED state.\n" +
							"\tPRC    = 11\n" +
							"\tSRC    = 206\n" +
							"\tState  = " + varFrameworkCredit.getCurrentState());
					// Caught by this loop's own catch, so the credit is logged under 3019 and
					// skipped.
					throw new ETillAbortOperation((short)11,(short)206);
				}


				//Reset the Credit state.
				varFrameworkCredit.setCurrentState(4);

				//Remove the credit from the batch
				objFrameworkBatch.removeCredit(varFrameworkCredit);

				//Clear credit's amount.
				varFrameworkCredit.setAmount(0);

				//Save the batch changes into the architecture
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
				// Overwritten by batchPurge when it sets the final codes.
				argResponse.setReturnCodes((short)0, (short)0);

				//Save the credit changes into the architecture
				Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkCredit);
			}
			catch (ETillAbortOperation varException)
			{
				//Credit itself could not be processed 
				//individually...Record what error occurred where.
				varIncomplete = true;
				
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("CustomOffline",
						"CustomOfflineBatch Supervisor could not retreive order.\n" +
						"\tPRC = " + varException.getPrimaryRC() + "\n" + 
						"\tRC = " + varException.getSecondaryRC());

				//Report the transaction that was not completed correctly.
				Vector varVector = new Vector();
				varVector.addElement(objFrameworkBatch.getMerchantNumber());
				varVector.addElement(objFrameworkBatch.getAccountNumber());
				varVector.addElement(varKey.getOrderNumber());
				varVector.addElement(varKey.getTransactionNumber());
				varVector.addElement(String.valueOf(varException.getPrimaryRC()));
				varVector.addElement(String.valueOf(varException.getSecondaryRC()));
				ErrorLog.log("CustomOffline", "3019", varVector);
				ErrorLog.printStackTrace(varException);
			}
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.purgeCredits()");

		return varIncomplete;
	}
	
	/**
	* Retreives and returns the payment associated with
	* the transaction key for this batch.
	* @see com.ibm.etill.framework.payapi.TransactionKey
	*/
	public Payment retreiveBatchPayment(TransactionKey argKey) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.retreiveBatchPayment()");
		
		//Get the order
		Order varFrameworkOrder = Supervisor.retrieveOrder(objFrameworkBatch.getMerchantNumber(), 
											argKey.getOrderNumber());
		
		//if the order is null, throw exception
		if (varFrameworkOrder == null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch Payment's order cannot be retreived.\n" +
					"\tPRC = 15\n" + 
					"\tRC = 22010");

			// Each of the three checks logs and throws with the same four values in this order:
			// merchant, batch, order number, transaction number. The exception text is looked up
			// from the same message code.
			Vector varVector = new Vector();
			varVector.addElement(objFrameworkBatch.getMerchantNumber());
			varVector.addElement(objFrameworkBatch.getBatchNumber());
			varVector.addElement(argKey.getOrderNumber());
			varVector.addElement(argKey.getTransactionNumber());
			ErrorLog.log("CustomOffline", "3010", varVector);
			throw new ETillCassetteException(
							ErrorLog.lookupMessage(
								"CustomOffline", 
								"3010", 
								varVector));
		}

		//Get the payment from the order
		Payment varFrameworkPayment = 
			varFrameworkOrder.getPayment(argKey.getTransactionNumber());
		if (varFrameworkPayment == null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch Payment cannot be retreived.\n" +
					"\tPRC = 15\n" + 
					"\tRC = 22011");

			Vector varVector = new Vector();
			varVector.addElement(objFrameworkBatch.getMerchantNumber());
			varVector.addElement(objFrameworkBatch.getBatchNumber());
			varVector.addElement(argKey.getOrderNumber());
			varVector.addElement(argKey.getTransactionNumber());
			ErrorLog.log("CustomOffline", "3011", varVector);
			throw new ETillCassetteException(
							ErrorLog.lookupMessage(
								"CustomOffline", 
								"3011", 
								varVector));
		}

		//Check to make sure the payment is stil associated
		if (!(varFrameworkPayment.getBatchNumber().equals(objFrameworkBatch.getBatchNumber())))
		{
			// The key may still be listed in this batch while the payment carries another batch
			// number. Such a payment is refused with 3012 rather than returned.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch Payment contains different batch number.\n" +
					"\tPRC = 15\n" + 
					"\tRC = 22012");

			Vector varVector = new Vector();
			varVector.addElement(objFrameworkBatch.getMerchantNumber());
			varVector.addElement(objFrameworkBatch.getBatchNumber());
			varVector.addElement(argKey.getOrderNumber());
			varVector.addElement(argKey.getTransactionNumber());
			ErrorLog.log("CustomOffline", "3012", varVector);
			throw new ETillCassetteException(
							ErrorLog.lookupMessage(
								"CustomOffline", 
								"3012", 
								varVector));
		}
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.retreiveBatchPayment()");

		//Finally, return the payment.
		return varFrameworkPayment;	
	}

	/**
	* Retreives and returns the Credit associated with
	* the transaction key for this batch.
	* @see com.ibm.etill.framework.payapi.TransactionKey
	*/
	public Credit retreiveBatchCredit(TransactionKey argKey) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline",
			"CustomOfflineBatch.retreiveBatchCredit()");
		
		//Get the order
		Order varFrameworkOrder = Supervisor.retrieveOrder(objFrameworkBatch.getMerchantNumber(), 
											argKey.getOrderNumber());
		
		//if the order is null, throw exception
		if (varFrameworkOrder == null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch Credit's order cannot be retreived.\n" +
					"\tPRC = 15\n" + 
					"\tRC = 22013");

			Vector varVector = new Vector();
			varVector.addElement(objFrameworkBatch.getMerchantNumber());
			varVector.addElement(objFrameworkBatch.getBatchNumber());
			varVector.addElement(argKey.getOrderNumber());
			varVector.addElement(argKey.getTransactionNumber());
			ErrorLog.log("CustomOffline", "3013", varVector);
			throw new ETillCassetteException(
							ErrorLog.lookupMessage(
								"CustomOffline", 
								"3013", 
								varVector));
		}

		//Get the credit from the order
		Credit varFrameworkCredit = 
			varFrameworkOrder.getCredit(argKey.getTransactionNumber());
		if (varFrameworkCredit == null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch Credit cannot be retreived.\n" +
					"\tPRC = 15\n" + 
					"\tRC = 22014");

			Vector varVector = new Vector();
			varVector.addElement(objFrameworkBatch.getMerchantNumber());
			varVector.addElement(objFrameworkBatch.getBatchNumber());
			varVector.addElement(argKey.getOrderNumber());
			varVector.addElement(argKey.getTransactionNumber());
			ErrorLog.log("CustomOffline", "3014", varVector);
			throw new ETillCassetteException(
							ErrorLog.lookupMessage(
								"CustomOffline", 
								"3014", 
								varVector));
		}

		//Check to make sure the credit is stil associated
		if (!(varFrameworkCredit.getBatchNumber().equals(objFrameworkBatch.getBatchNumber())))
		{
			// The key may still be listed in this batch while the credit carries another batch
			// number. Such a credit is refused with 3015 rather than returned.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch Credit contains different batch number.\n" +
					"\tPRC = 15\n" + 
					"\tRC = 22015");

			Vector varVector = new Vector();
			varVector.addElement(objFrameworkBatch.getMerchantNumber());
			varVector.addElement(objFrameworkBatch.getBatchNumber());
			varVector.addElement(argKey.getOrderNumber());
			varVector.addElement(argKey.getTransactionNumber());
			ErrorLog.log("CustomOffline", "3015", varVector);
			throw new ETillCassetteException(
							ErrorLog.lookupMessage(
								"CustomOffline", 
								"3015", 
								varVector));
		}
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.retreiveBatchCredit()");

		//Finally, return the credit.
		return varFrameworkCredit;	
	}


   /**
	* The BatchDelete method removes a closed batch from the supervisor
	* and deletes it, provided the batch no longer contains payments
	* or credits.
	*
	* @see APIResponse
	*
	*/
   public void batchDelete(   DeleteBatchRequest   argRequest, 
                              APIResponse           argResponse)
                              throws ETillAbortOperation
   {
      // Trace the function entry only if trace is on.
     if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("CustomOffline",
         "CustomOfflineBatch.deleteBatch()");

     //Only a closed batch can be deleted.
     if (objFrameworkBatch.getCurrentState() != 4)
     {
        //Not allowed!!!
      if (Trace.isAnyoneTracing())
         Trace.traceErrorOccurred("CustomOffline",
            "CustomOfflineBatch BatchDelete was requested but the " +
            " batch is not in BATCH_CLOSED state\n" +
            "\tPRC    = 11\n" +
            "\tRC    = 207\n" +
            "\tState  = " + objFrameworkBatch.getCurrentState());
      // Delete is refused with 11/207 unless the batch is closed (state 4).
      throw new ETillAbortOperation((short)11,(short)207);
     }
       
      // Check to see if the delete request can be accomplished.
      // The deletion of a batch is allowed only if the
      // collection of payments and collection of credits in
      // the batch are empty.
      if(isDeleteBatchAllowed())
      {
      	// The batch is dropped from the supervisor first and then queued for deletion. Both happen
      	// only when no payments or credits remain.
      	Supervisor.removeBatch(objFrameworkBatch);
				Supervisor.getThreadCommitPoint().addToDeleteList(objFrameworkBatch);
      }
		else
		{	
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("CustomOffline",
					"CustomOfflineBatch BatchDelete was requested but it " +
					" still contains payments or credits.\n" +
					"\tPRC    = 59\n" +
					"\tRC    = 207\n" +
					"\tState  = " + objFrameworkBatch.getCurrentState());
			// A closed batch that still holds payments or credits is refused with 59/207 and left
			// as it is.
			throw new ETillAbortOperation((short)59,(short)207);
		}

		argResponse.setReturnCodes((short)0,(short)0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline",
			"CustomOfflineBatch.deleteBatch()");
}


   /**
   * Used by delete batch. Returns true if the batch contains
   * no payments and no credits.
   */
   private boolean isDeleteBatchAllowed()
   {
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("CustomOffline",
         "CustomOfflineBatch.isDeleteBatchAllowed()");

      boolean varResult = true;
         
      // Get the payments and credits of this batch.
      Enumeration varPaymentList = objFrameworkBatch.getPaymentList();
      Enumeration varCreditList = objFrameworkBatch.getCreditList();
        
      // The credit list is checked only when the payment list is empty. Either list being
      // non-empty blocks the delete.
      if (varPaymentList.hasMoreElements())
         varResult = false;
      else if (varCreditList.hasMoreElements())
         varResult = false;         
  
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("CustomOffline",
         "CustomOfflineBatch.isDeleteBatchAllowed()");
         
      return varResult;
   }


	/**
	* Returns the FI Batch Id if it has been assigned.
	*/
	public String getFIBatchId()
	{
		return objFIBatchId;
	}

   /**
   * Returns the batch base currency code based on ISO4217 Code values.
   */
   public String getCurrency()
   {
      // Short.parseShort throws NumberFormatException when objCurrency is null, empty, not numeric
      // or outside -32768 to 32767. So every caller of getCurrency, including createRecord and
      // updateRecord, depends on the currency field holding a decimal code. For example, the
      // string "124" is parsed to the short 124 and handed to Amount.currencyAsString.
      return Amount.currencyAsString(Short.parseShort(objCurrency));
   }

   /**
	* Returns the authorization routing method of this batch.
	*/
	public String getMethod()
	{
		return objMethod;
	}


   /**
   * Returns the controlling Framework Batch for this cassette batch.
   */
   public Batch getBatch()
   {
      return objFrameworkBatch;
   }

	/**
	* Sets the FI batch id of this batch.
	*/
	public void setFIBatchId(String argFIBatchId)
	{
		objFIBatchId = argFIBatchId;
	}

   /**
	* Sets the authorization routing method for this batch.
	*/
	public void setMethod(String argMethod)
	{
		objMethod = argMethod;
	}

	/**
	* Sets the Cassette Batches Currency Code
	* @param argCurrency the currency code
	*/
   public void setCurrency(String argCurrency)
   {
      // Stored as given. It must be a decimal code string for getCurrency to work, and
      // resurrectBatch passes the Currency column unchanged.
      objCurrency = argCurrency;
   }
}
