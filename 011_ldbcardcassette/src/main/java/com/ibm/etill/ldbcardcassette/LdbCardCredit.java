package com.ibm.etill.ldbcardcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 *	LdbCard CASSETTE
 *	
 *	LdbCardCredit is the class responsible for the state transitions of a credit
 *	within the lifetime of a order. 
 *
 *
 ********************************************************************/
public final class LdbCardCredit implements CassetteTransaction, LdbCardConstants
	{
	/** copyright **/
	private final static String COPYRIGHT = "(c) Copyright IBM Corporation 2000 - All Rights Reserved.";
	
	/** this is the reference to the framework credit object **/
	private Credit objFrameworkCredit;
	/** approval code and decline reason of the credit **/
	private String objApprovalCode;
	/**
	 * Both this field and the approval code stay null until resurrectCredit or a setter assigns
	 * them. A credit built with the two-argument constructor starts with both null.
	 */
	private String objDeclineReason;
	
	/**
	* Constructor used to create a new credit.
	*
	* @param objFrameworkCredit reference to the credit to be created
	* @param p credit parameters (not used)
	* 
	*/
	public LdbCardCredit(Credit objFrameworkCredit, ParameterTable p)
		{
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.LdbCardCredit()");
		
		// copy parameters.
		this.objFrameworkCredit = objFrameworkCredit;
		
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.LdbCardCredit()");
		}
		
	
	/**
	* Constructor that resurrects the credit data from the database.
	*
	* @param objFrameworkCredit reference to the credit to be resurrected
	* 
	*/
	public LdbCardCredit(Credit objFrameworkCredit) throws ETillAbortOperation
		{
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.LdbCardCredit()");
		
		// copy parameters.
		this.objFrameworkCredit = objFrameworkCredit;
		
		// resurrect credit data from DB
		resurrectCredit();

		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.LdbCardCredit()");
		}

	
	/**
	* This method clears the approval code and decline reason.
	*
	**/
	public void resetTransaction() 
		{
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.resetTransaction()");
		
		// clear state
		objApprovalCode = null;
		// Only the two result fields are cleared. The framework credit, its state and its
		// new-transaction flag are left as they are.
		objDeclineReason = null;

		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.resetTransaction()");
		}

	
	/**
	* Doubles single quotes so the value can be embedded in a quoted SQL literal.
	**/
	private static String escapeSqlLiteral(String strValue)
		{
		// Doubles every single quote so the value cannot close the quoted literal early, e.g.
		// O'Brien becomes O''Brien. A null value is returned as null, and StringBuffer.append then
		// writes the four characters null into the SQL text. A null key therefore matches a stored
		// value of 'null', not SQL NULL.
		return strValue == null ? null : strValue.replace("'", "''");
		}

	
	/**
	* This method resurrects the credit from database based on Merchant, 
	* Order, and Credit numbers.
	*
	* @throws ETillAbortOperation if the credit cannot be read from the database
	**/
	private void resurrectCredit() throws ETillAbortOperation
		{
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.resurrectCredit()");

		// generate sql statement
		StringBuffer strSQL = new StringBuffer(" SELECT * FROM ");
		// This query is built as literal SQL, unlike the insert, update and delete below. Only the
		// three key values go through escapeSqlLiteral. The owner prefix and the table and column
		// names are appended as they are. A new key column must be escaped the same way.
		strSQL.append(ETillArchive.geteTillDatabaseOwner());
		strSQL.append(".");
		strSQL.append("LDBCARDCREDIT");
		strSQL.append(" WHERE ");
		strSQL.append("MerchantNumber");
		strSQL.append(" = '");
		strSQL.append(escapeSqlLiteral(objFrameworkCredit.getMerchantName()));
		strSQL.append("' AND ");
		strSQL.append("OrderNumber");
		strSQL.append(" = '");
		strSQL.append(escapeSqlLiteral(objFrameworkCredit.getOrderNumber()));
		strSQL.append("' AND ");
		strSQL.append("CreditNumber");
		strSQL.append(" = '");
		strSQL.append(escapeSqlLiteral(objFrameworkCredit.getTransactionNumber()));
		strSQL.append("'");

		// declare variables
		ResultSet rsSelect;
		
		// begin an archive operation
		ETillArchive objArchive = new ETillArchive();
		
		// we need to serialize our database calls
		synchronized(ETillArchive.getArchiveLock())
			{
			// The rule here is exactly one row per merchant, order and credit number. No row
			// aborts with 14/25001, and a second row throws the 6000 cassette exception. The whole
			// read, including endQuery, holds the shared archive lock, so it never overlaps
			// another archive query.
			try
				{
				// trace database read
				if (Trace.isAnyoneTracing()) Trace.traceDatabaseRead("LdbCard", "\n" + strSQL.toString());
				
				// create the query result set
				rsSelect = objArchive.beginQuery(strSQL.toString());
					
				// move to the first row
				if (!rsSelect.next())
					{
					// trace error
					if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
						"Credit resurrection failed.\n\tPRC = " + 14 + 
						"\n\tSRC = " + 25001);

					// log error
					ErrorLog.logError("LdbCard", "6001", null,
							objFrameworkCredit.getMerchantName(), objFrameworkCredit.getOrderNumber(),
							objFrameworkCredit.getTransactionNumber());
							
					// throw abort operation
					throw new ETillAbortOperation((short) 14, (short) 25001);
					}
				
				// read the approval code and decline reason
				setApproval(ETillArchive.readString(rsSelect, "ApprovalCode"));   
				// Both fields are set before the second-row check, so on a duplicate they already
				// hold the first row's values when the exception is thrown.
				setReason(ETillArchive.readString(rsSelect, "DeclineReason"));   

				// make sure we didn't find too many credits
				if (rsSelect.next())
					{
					// trace error
					if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardPayment " +
							"Found too many rows.\n\tPRC = " + 14 + "\n\tSRC = " + 
							25000);

					// build message paramaters
					Vector objParms = new Vector();
					// 6000 takes merchant, order and credit number only, with no row count.
					objParms.addElement(objFrameworkCredit.getMerchantName());
					objParms.addElement(objFrameworkCredit.getOrderNumber());
					objParms.addElement(objFrameworkCredit.getTransactionNumber());

					// log error	
					ErrorLog.log("LdbCard", "6000", objParms);

					// throw exception
					throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard",
						"6000", objParms));
					}
				}
			catch (SQLException ex)
				{
				// trace error
				if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
					"SQLException caught.\n\tPRC = " + 14 + "\n\tSRC = " + 
					25002);

				// log error
				ErrorLog.logError("LdbCard", "6002", ex,
					objFrameworkCredit.getMerchantName(), objFrameworkCredit.getOrderNumber(), 
					objFrameworkCredit.getTransactionNumber());
					
				// throw exception
				throw new ETillAbortOperation((short) 14, (short) 25002);
				}
			finally
				{
				try
					{
					// This runs on every path, including the abort and exception paths above. A
					// failure here is traced and logged as 6003 only. It never replaces an
					// exception already being thrown, and it does not fail a read that succeeded.
					objArchive.endQuery();
					}
				catch (SQLException ex)
					{
					// trace error
					if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardPayment " +
							"SQL Exception caught.\n\tPRC = " + 14 + 
							"\n\tSRC = " + 25003);

					// log error
					ErrorLog.logError("LdbCard", "6003", ex,
						objFrameworkCredit.getMerchantName(), objFrameworkCredit.getOrderNumber(), 
						objFrameworkCredit.getTransactionNumber());
					}
				}
			}
			
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.resurrectCredit()");
		}

	
	/**
	* This method creates a record in the database that represents this credit.
	*
	* @param objConnection database connection to use for database operations.
	* @throws ETillAbortOperation if the database insert fails
	**/
	public void createRecord(Connection objConnection) throws ETillAbortOperation
		{
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.createRecord()");

		// generate sql statement
		StringBuffer strSQL = new StringBuffer( " INSERT INTO ");
		// The column order here sets the parameter indexes 1 to 5 below: merchant, order, credit,
		// approval, reason. Reordering one side without the other writes values into the wrong
		// columns.
		strSQL.append(ETillArchive.geteTillDatabaseOwner());
		strSQL.append(".");
		strSQL.append("LDBCARDCREDIT");
		strSQL.append(" (");
		strSQL.append("MerchantNumber");
		strSQL.append(", ");
		strSQL.append("OrderNumber");
		strSQL.append(", ");
		strSQL.append("CreditNumber");
		strSQL.append(", ");
		strSQL.append("ApprovalCode");
		strSQL.append(", ");
		strSQL.append("DeclineReason");
		strSQL.append(") VALUES (?, ?, ?, ?, ?)");
		
		// declare variables
		PreparedStatement objPreparedStatement;
		
		// try create
		try
		{
			// trace database write
			if (Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("LdbCard", "\n" + strSQL.toString() + "\n" +
					"MerchantNumber" + " = " + objFrameworkCredit.getMerchantName() + "\n" +
					"OrderNumber" + " = " + objFrameworkCredit.getOrderNumber() + "\n" +
					"CreditNumber" + " = " + objFrameworkCredit.getTransactionNumber() + "\n" +
					"ApprovalCode" + " = " + getApproval()  + "\n" +
					"DeclineReason" + " = " + getReason()  + "\n");
			
			// get the statement object
			objPreparedStatement = objConnection.prepareStatement(strSQL.toString());
			objPreparedStatement.clearParameters();
			
			// add the params to the statement
			ETillArchive.addString(objFrameworkCredit.getMerchantName(), objPreparedStatement, 1);
			// Indexes must follow the column list above: 2 is OrderNumber, 3 is CreditNumber, 4 is
			// ApprovalCode and 5 is DeclineReason.
			ETillArchive.addString(objFrameworkCredit.getOrderNumber(), objPreparedStatement, 2);
			ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), objPreparedStatement, 3);
			ETillArchive.addString(getApproval(), objPreparedStatement, 4);
			ETillArchive.addString(getReason(), objPreparedStatement, 5);
				
			// create the row
			int intRowsCreated = objPreparedStatement.executeUpdate();
			// The statement is closed only when executeUpdate returns normally. Its return value
			// is already saved in intRowsCreated.
			objPreparedStatement.close();
				
			// make sure only one row was created.
			if (intRowsCreated != 1)
				{
					// trace error
					if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
						"Created too many rows.\n\tPRC = " + 14 + "\n\tSRC = " + 
						25004);
					
					// build message paramaters
					Vector objParms = new Vector();
					// Message parameters are positional. 6004 takes merchant, order and credit
					// number, then the row count as a string.
					objParms.addElement(objFrameworkCredit.getMerchantName());
					objParms.addElement(objFrameworkCredit.getOrderNumber());
					objParms.addElement(objFrameworkCredit.getTransactionNumber());
					objParms.addElement(Integer.toString(intRowsCreated));

					// log error								
					ErrorLog.log("LdbCard", "6004", objParms);
						
					//	throw exception
					throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", 
						"6004", objParms));
				}
			}
		catch (SQLException ex)
			{
				// trace error
				if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
					"SQLException caught.\n\tPRC = " + 14 + "\n\tSRC = " + 
					25005);
					
				// log error
				ErrorLog.logError("LdbCard", "6005", ex, 
					objFrameworkCredit.getMerchantName(), objFrameworkCredit.getOrderNumber(), 
					objFrameworkCredit.getTransactionNumber());
				
				// throw exception
				throw new ETillAbortOperation((short) 14, (short) 25005);
			}
			
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.createRecord()");
		}


	/**
	* This method updates a record in the database that represents this credit.
	*
	* @param objConnection database connection to use for database update.
	* @throws ETillAbortOperation if the database update fails
	**/
	public void updateRecord(Connection objConnection) throws ETillAbortOperation
		{
		// Local Variable Declarations
		PreparedStatement objPreparedStatement;

		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.updateRecord()");

		// generate sql statement
		StringBuffer strSQL = new StringBuffer( " UPDATE ");
		// The SET values are parameters 1 and 2, and the WHERE keys are 3 to 5. The bindings below
		// and the trace output follow this same order.
		strSQL.append(ETillArchive.geteTillDatabaseOwner());
		strSQL.append(".");
		strSQL.append("LDBCARDCREDIT");
		strSQL.append(" SET ");
		strSQL.append("ApprovalCode");
		strSQL.append("= ?, ");
		strSQL.append("DeclineReason");
		strSQL.append("= ? ");
		strSQL.append(" WHERE ");
		strSQL.append("MerchantNumber");
		strSQL.append(" = ? AND ");
		strSQL.append("OrderNumber");
		strSQL.append(" = ? AND ");
		strSQL.append("CreditNumber");
		strSQL.append(" = ?");
		
		// try update
		try
		{
			// trace database write
			if (Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("LdbCard", "\n" + strSQL.toString() + "\n" +
				"ApprovalCode" + " = " + getApproval()  + "\n" +
				"DeclineReason" + " = " + getReason()  + "\n" +
				"MerchantNumber" + " = " + objFrameworkCredit.getMerchantName() + "\n" +
				"OrderNumber" + " = " + objFrameworkCredit.getOrderNumber() + "\n" +
				"CreditNumber" + " = " + objFrameworkCredit.getTransactionNumber() + "\n");

			// get the statement object
			objPreparedStatement = objConnection.prepareStatement(strSQL.toString());
			objPreparedStatement.clearParameters();
			ETillArchive.addString(getApproval(), objPreparedStatement, 1);
			ETillArchive.addString(getReason(), objPreparedStatement, 2);
			ETillArchive.addString(objFrameworkCredit.getMerchantName(), objPreparedStatement, 3);
			ETillArchive.addString(objFrameworkCredit.getOrderNumber(), objPreparedStatement, 4);
			ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), objPreparedStatement, 5);
				
			// update the row
			int intRowsUpdated = objPreparedStatement.executeUpdate();
			// Any count other than 1 is an error. A count of 0 means no row had this key, and it
			// is reported as 6006 just like more than one.
			objPreparedStatement.close();
				
			// make sure only one row was modified.
			if (intRowsUpdated != 1)
				{
					// trace error
					if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
						"Modified too many rows.\n\tPRC = " + 14 + "\n\tSRC = " + 
						25006);
					
					// build message paramaters
					Vector objParms = new Vector();
					// 6006 takes merchant, order and credit number, then the updated-row count.
					objParms.addElement(objFrameworkCredit.getMerchantName());
					objParms.addElement(objFrameworkCredit.getOrderNumber());
					objParms.addElement(objFrameworkCredit.getTransactionNumber());
					objParms.addElement(Integer.toString(intRowsUpdated));

					// log error
					ErrorLog.log("LdbCard", "6006", objParms);
						
					//	throw exception
					throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", 
							"6006", objParms));
				}
			}
		catch (SQLException ex)
			{
				// trace error
				if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
						"SQLException caught.\n\tPRC = " + 14 + "\n\tSRC = " + 
						25007);
					
				// log error
				ErrorLog.logError("LdbCard", "6007", ex, 
						objFrameworkCredit.getMerchantName(), objFrameworkCredit.getOrderNumber(), 
						objFrameworkCredit.getTransactionNumber());
				
				// throw exception
				throw new ETillAbortOperation((short) 14, (short) 25007);
			}
			
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.updateRecord()");
		}


	/**
	* This method deletes a record from the database that represents this credit.
	*
	* @param objConnection database connection to use for database delete.
	* @throws ETillAbortOperation if the database delete fails
	**/
	public void deleteRecord(Connection objConnection) throws ETillAbortOperation
		{
		// Local Variable Declarations
		PreparedStatement objPreparedStatement;

		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.deleteRecord()");

		// generate sql statement
		StringBuffer strSQL = new StringBuffer(" DELETE FROM ");
		// The WHERE keys are parameters 1 to 3 in this order. The bindings below must match.
		strSQL.append(ETillArchive.geteTillDatabaseOwner());
		strSQL.append(".");
		strSQL.append("LDBCARDCREDIT");
		strSQL.append(" WHERE ");
		strSQL.append("MerchantNumber");
		strSQL.append(" = ? AND ");
		strSQL.append("OrderNumber");
		strSQL.append(" = ? AND ");
		strSQL.append("CreditNumber");
		strSQL.append(" = ?");
		
		// try delete
		try
		{
			// trace database write
			if (Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("LdbCard", "\n" + strSQL.toString() + "\n" +
				"MerchantNumber" + " = " + objFrameworkCredit.getMerchantName() + "\n" +
				"OrderNumber" + " = " + objFrameworkCredit.getOrderNumber() + "\n" +
				"CreditNumber" + " = " + objFrameworkCredit.getTransactionNumber() + "\n");
				
			// get the statement object
			objPreparedStatement = objConnection.prepareStatement(strSQL.toString());
			objPreparedStatement.clearParameters();
			ETillArchive.addString(objFrameworkCredit.getMerchantName(), objPreparedStatement, 1);
			ETillArchive.addString(objFrameworkCredit.getOrderNumber(), objPreparedStatement, 2);
			ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), objPreparedStatement, 3);
				
			// delete the row
			int intRowsDeleted = objPreparedStatement.executeUpdate();
			// A count of 0 means the row was already gone, and it is reported as 6008 like any
			// count other than 1.
			objPreparedStatement.close();
				
			// make sure only one row was deleted.
			if (intRowsDeleted != 1)
				{
					// trace error
					if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
						"Deleted too many rows.\n\tPRC = " + 14 + "\n\tSRC = " + 
						25008);
						
					// build message paramaters
					Vector objParms = new Vector();
					// 6008 takes merchant, order and credit number, then the deleted-row count.
					objParms.addElement(objFrameworkCredit.getMerchantName());
					objParms.addElement(objFrameworkCredit.getOrderNumber());
					objParms.addElement(objFrameworkCredit.getTransactionNumber());
					objParms.addElement(Integer.toString(intRowsDeleted));
						
					// log error
					ErrorLog.log("LdbCard", "6008", objParms);
							
					//	throw exception
					throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", 
							"6008", objParms));
				}
			}
		catch (SQLException ex)
			{
				// trace error
				if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
					"SQLException caught.\n\tPRC = " + 14 + "\n\tSRC = " + 
					25009);

				// log error					
				ErrorLog.logError("LdbCard", "6009", ex, 
						objFrameworkCredit.getMerchantName(), objFrameworkCredit.getOrderNumber(), 
						objFrameworkCredit.getTransactionNumber());
					
				// throw exception
				throw new ETillAbortOperation((short) 14, (short) 25009);
			}
			
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.deleteRecord()");
		}


	/**
	* This method executes the refund credit command.
	* 
	* This method requests to go to CREDIT_REFUNDED state.  If the credit is not
	* captured it goes to CREDIT_DECLINED state.
	*
	* @param	objRefundRequest Credit refund parameters.
	* @param	objResponse response receiving the return codes.
	* @throws	ETillAbortOperation if the credit is in the wrong state.
	*/
	public void refund(RefundRequest objRefundRequest, APIResponse objResponse) throws ETillAbortOperation
		{
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.refund()");

		// check to see if credit is in the correct state before processing
		if (objFrameworkCredit.getCurrentState() != 0 &&
			objFrameworkCredit.getCurrentState() != 3 &&
			objFrameworkCredit.getCurrentState() != 4)
			{
			// trace error				
			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
				"Refund was requested but the " +
				" credit is not in CREDIT_RESET, CREDIT_DECLINED, " +
				" or CREDIT_VOID state.\n\tPRC    = " + 11 + 
				"\n\tSRC    = " + 206 + 
				"\n\tState  = " + objFrameworkCredit.getCurrentState());
								
			// throw exception			
			throw new ETillAbortOperation((short) 11, (short) 206);
			}	

		//	get the order
		LdbCardOrder objCassetteOrder;		
		// The request must also be an OrderRequest, and the order's cassette order must be an
		// LdbCardOrder. Otherwise this cast throws ClassCastException before any state changes.
		objCassetteOrder = (LdbCardOrder) ((OrderRequest) objRefundRequest).getOrder().getCassetteOrder();
		
		
		//	get the account in order to run the credit
		LdbCardAccount objAccount = objCassetteOrder.getAccount();
		
		// capture the credit
		if (objAccount.captureCredit(this))
			{
			// set the state to refunded
			objFrameworkCredit.setReferenceNumber(objApprovalCode);
			// The reference number takes whatever approval code this object holds after
			// captureCredit returns true. Per the trace texts in this class, state 1 is refunded,
			// 2 closed, 3 declined and 4 void. Refund accepts only 0, 3 or 4, so a declined or
			// voided credit can be refunded again. After either outcome the credit joins the
			// create list only on its first pass; the new-transaction flag is then cleared, so any
			// later refund goes to the update list.
			objFrameworkCredit.setCurrentState(1);
			
			// add the credit to a batch
			objAccount.selectBatchAndAddCredit(objFrameworkCredit);
				
			// set response values
			objResponse.setReturnCodes((short) 0, (short) 0);
			}
			
		else
			{
			// set the state to declined
			objFrameworkCredit.setCurrentState(3);
			
			// set failure return codes
			objResponse.setReturnCodes((short) 34, (short) 1041);
			
			// trace error
			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
				"Credit declined. \n\tPRC = " + 34 + 
				"\n\tSRC = " + 1041 + "\n\tReason = " + getReason());
			}
	
		// add the credit to the commit list
		if (objFrameworkCredit.isNewTransaction())
			Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkCredit);
		else
			Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);
		
		// set flags	
		objFrameworkCredit.setNewTransaction(false);
			
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.refund()");
		}


	/**
	* This method executes the refund reversal command.
	* 
	* @param	objRefundReversalRequest Credit refund reversal parameters.
	* @param	objResponse response receiving the return codes.
	* @throws	ETillAbortOperation if the credit is in the wrong state.
	*/
	public void refundReversal(RefundReversalRequest objRefundReversalRequest, APIResponse objResponse) throws ETillAbortOperation
		{
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.refundReversal()");

		// check to see if credit is in the correct state before processing
		if (objFrameworkCredit.getCurrentState() != 1)
		{
			// trace error				
			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
				"RefundReversal was requested but the " +
				" credit is not in CREDIT_REFUNDED state.\n\tPRC    = " + 11 + 
				"\n\tSRC    = " + 206 + 
				"\n\tState  = " + objFrameworkCredit.getCurrentState());
								
			// throw exception			
			throw new ETillAbortOperation((short) 11, (short) 206);
		}

		// get the order
		LdbCardOrder objCassetteOrder;		
		// Only a credit in state 1 reaches this point. A successful void takes it out of its
		// batch, sets its amount to 0 and moves it to state 4. A failed void sets state 1 again
		// and returns 34/1041. Both outcomes go to the update list, because a refunded credit
		// already has a row.
		objCassetteOrder = (LdbCardOrder) ((OrderRequest) objRefundReversalRequest).getOrder().getCassetteOrder();
		
		//	get the account in order to void the credit
		LdbCardAccount objAccount = objCassetteOrder.getAccount();
		
		// void the credit
		if (objAccount.voidCredit(this))
			{
			// remove the credit from its batch
			objAccount.retrieveBatchAndRemoveCredit(objFrameworkCredit);
		
			// set the amount to Void
			objFrameworkCredit.setAmount(0);
				
			// change transaction state
			objFrameworkCredit.setCurrentState(4);

			// set success return codes
			objResponse.setReturnCodes((short) 0, (short) 0);
			}
			
		// refund reversal failed
		else
		{
			// keep the credit in refunded state
			objFrameworkCredit.setCurrentState(1);
			
			// set failure return codes
			objResponse.setReturnCodes((short) 34, (short) 1041);
			
			// trace error
			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
				"Credit void declined. \n\tPRC = " + 34 + 
				"\n\tSRC = " + 1041 + "\n\tReason = " + getReason());
		}
	
		// add to commit list
		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);
			
		// trace function
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.refundReversal()");					
		}


	/**
	* This method closes the credit.
	*
	**/
	public void closeCredit()
		{
		// trace enter method
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCredit.closeCredit()");
		
		// check to see if credit is in the correct state before processing
		if (objFrameworkCredit.getCurrentState() != 1)
			{
			// trace error							
			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("LdbCard", "LdbCardCredit " +
				"CloseCredit was requested but the credit is not in " +
				"CREDIT_REFUNDED state.\n\tPRC    = " + 11 + 
				"\n\tSRC    = " + 206 + "\n\tState  = " + 
				objFrameworkCredit.getCurrentState());
				
			// build message parms
			Vector objParms = new Vector();
			// Unlike the database messages, 6010 has the batch number second and the current state
			// last.
			objParms.addElement(objFrameworkCredit.getMerchantName());
			objParms.addElement(objFrameworkCredit.getBatchNumber());
			objParms.addElement(objFrameworkCredit.getOrderNumber());
			objParms.addElement(objFrameworkCredit.getTransactionNumber());
			objParms.addElement(Integer.toString(objFrameworkCredit.getCurrentState()));
			
			// log error							
			ErrorLog.log("LdbCard", "6010", objParms);
			
			// throw exception			
			throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "6010", 
				objParms));
			}
		
		//	set the state of the credit to closed
		objFrameworkCredit.setCurrentState(2);
		
		// add to commit list
		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);
		
		//	trace exit method
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCredit.closeCredit()");				
		}

	
	/**
	* Returns the approval code.
	*
	* @return String approval code.
	**/
	public String getApproval()
		{
		return objApprovalCode;
		}
		
		
	/**
	* Returns the Credit object back from LdbCardCredit.
	*
	* @return Credit object.
	**/
	public Credit getFrameworkCredit()
		{
		// Returns the same framework object this instance updates. State changes made through it
		// are the ones that get committed.
		return objFrameworkCredit;
		}

	
	/**
	* Returns the reason if the credit was declined.
	*
	* @return String decline reason.
	**/
	public String getReason()
		{
		return objDeclineReason;
		}

	
	/**
	* Sets the approval code.
	*
	* @param strApproval approval code.
	**/
	public void setApproval(String strApproval)
		{
		objApprovalCode = strApproval;
		}

	
	/**
	* Sets the the reason for the decline.
	*
	* @param strReason decline reason.
	**/
	public void setReason(String strReason)
		{
		objDeclineReason = strReason;
		}
	}
