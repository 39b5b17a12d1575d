package com.ibm.etill.customofflinecassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

//************************************************************************************
// CLASS DESCRIPTION
//************************************************************************************
	// This class handles all of the API for Credit in this cassette. It is
	// responsible for updating the API's database as well as acting as an
	// interface to the  protocol layer.
	//
	// Main Entry Points
	//		Constructors
	//
	// Instance Methods
	//		public void resetTransaction()
	//		public void createRecord(Connection)
	//		public void updateRecord(Connection)
	//		public void deleteRecord(Connection)
	//		public void refund(RefundRequest, APIResponse)
	//		public void refundReversal(RefundReversalRequest, APIResponse)
	//		public void closeCredit()
	//		public String getAuthCode()
	//		public Credit getFrameworkCredit()
	//		public String getReason()
	//		public void setAuthCode(String)
	//		public void setReason(String)
//************************************************************************************

public final class CustomOfflineCredit
	implements CassetteTransaction, CustomOfflineConstants
	{

	private static final String COPYRIGHT					= " Licensed Materials - Property of Example Corp. (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	//The framework credit represented by this cassette credit.
	private Credit objFrameworkCredit = null;

	//The auth code for the credit.
	private String objAuthCode = null;

	//The decline reason for the credit.
	private String objDeclineReason = null;

	//########################################################################
	// CONSTRUCTORS
	//########################################################################

	//====================================================================================
	// Function: CustomOfflineCredit
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		There are 2 constructors for this class.  This constructor receives in
	//	its arguments the framework credit and the protocol data.
	//
	//  How it works:
	//		Sets the instance variable objFrameworkCredit from its arguments.
	//
	// INPUTS
	//		[Credit]				- the credit to be wrapped by this class.
	//
	//		[ParameterTable]	- the protocol data object
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		none
	//
	//------------------------------------------------------------------------------------

	public CustomOfflineCredit(
		Credit				argFrameworkCredit,
		ParameterTable	argProtocolData)
		{
		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCredit.CustomOfflineCredit()");

		//Set instance variables.
		objFrameworkCredit	= argFrameworkCredit;

		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCredit.CustomOfflineCredit()");
		}

	//====================================================================================
	// Function: CustomOfflineCredit
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		There are 2 constructors for this class.  This constructor is called
	//	when resurrecting a credit from the database.  It receives the framework
	//	Credit object.
	//
	//  How it works:
	//		Calls resurrectCredit, which reads the information about this credit
	//	from the CUSTOMCREDIT table.
	//
	// INPUTS
	//		[Credit]			- the credit to be wrapped by this class.
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		ETillAbortOperation	- if anything goes wrong here.
	//
	//------------------------------------------------------------------------------------

	public CustomOfflineCredit(Credit	argFrameworkCredit)
		throws ETillAbortOperation
		{
		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCredit.CustomOfflineCredit()");

		//Set the framework credit.
		objFrameworkCredit = argFrameworkCredit;

		//Resurrect the credit.
		resurrectCredit();

		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCredit.CustomOfflineCredit()");
		}


	//########################################################################
	// INSTANCE METHODS
	//########################################################################

	//====================================================================================
	// Function: resetTransaction
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method clears the auth code and the decline reason of the credit.
	//
	// INPUTS
	//		[none]
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		none
	//
	//------------------------------------------------------------------------------------

	public void resetTransaction()
		{
		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline", "CustomOfflineCredit.resetTransaction()");

		//Set the auth code to null.
		objAuthCode = null;

		//Set the decline reason to null.
		objDeclineReason = null;

		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline", "CustomOfflineCredit.resetTransaction()");
		}


	//====================================================================================
	// Function: resurrectCredit
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method reads the auth code and the decline reason of this credit
	//	from the database.
	//
	//  How it works:
	//		Prepares a SQL query which will retrieve information about this
	//	credit from the CUSTOMCREDIT table, runs it and stores the result in
	//	the instance variables.
	//
	// INPUTS
	//		none
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		ETillAbortOperation	- if the credit is not found or the query fails.
	//
	//------------------------------------------------------------------------------------

	private void resurrectCredit()
		throws ETillAbortOperation
		{
		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline", "CustomOfflineCredit.resurrectCredit()");

		//Prepare the query string.
		String varSelect =
			" SELECT *" +
			" FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMCREDIT" +
			" WHERE " + "MerchantNumber" + " = '" + escapeSqlLiteral(objFrameworkCredit.getMerchantName()) + "'" +
			" AND " + "OrderNumber" + " = '" + escapeSqlLiteral(objFrameworkCredit.getOrderNumber()) + "'" +
			" AND " + "CreditNumber" + " = '" + escapeSqlLiteral(objFrameworkCredit.getTransactionNumber()) + "'";

		//Execute the query.
		ETillArchive varDatabase = new ETillArchive();
		// The finally block below always ends the query, whether the row was found, missing, or
		// the read failed.
		try
			{
			// Query the database.
			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseRead(
					"CustomOffline",
					"\n" + varSelect);

			// The key values are written straight into the SQL text, so escapeSqlLiteral must wrap
			// each of them to keep a quote in a value from ending the literal.
			ResultSet varResult = varDatabase.beginQuery(varSelect);

			// Transfer the data into the instance variables.
			if (varResult.next() == false)
				{
				// When no CUSTOMCREDIT row matches merchant, order and credit number, the credit
				// cannot be rebuilt and construction fails with 14/25001.
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred(
						"CustomOffline",
						"CustomOfflineCredit Credit resurrection failed.\n" +
						"\tPRC = 14\n" +
						"\tRC = 25001");

				//Write to the error log.
				ErrorLog.logError(
					"CustomOffline",
					"6001",
					null,
					objFrameworkCredit.getMerchantName(),
					objFrameworkCredit.getOrderNumber(),
					objFrameworkCredit.getTransactionNumber());

				// This exception is not a SQLException, so the catch below does not rewrap it and
				// it reaches the caller unchanged.
				throw new ETillAbortOperation(
					(short) 14,
					(short) 25001);
				}

			// Set the data if there is any.
			setAuthCode(ETillArchive.readUTF8String(varResult, "AuthCode"));
			// Only the first matching row is read. Either column may come back null, which leaves
			// the field unset.
			setReason(ETillArchive.readUTF8String(varResult, "DeclineReason"));
			}
		catch (SQLException varException)
			{
			// Write to the error log.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit SQLException caught.\n" +
					"\tPRC = 14\n" +
					"\tRC = 25002");

			//Log the error.
			ErrorLog.logError(
				"CustomOffline",
				"6002",
				varException,
				objFrameworkCredit.getMerchantNumber(),
				objFrameworkCredit.getOrderNumber(),
				objFrameworkCredit.getTransactionNumber());

			// Every SQL failure during the read is reported as 14/25002, whatever the underlying
			// cause.
			throw new ETillAbortOperation(
				(short) 14,
				(short) 25002);
			}
		finally
			{
			// A failure to end the query is only traced and logged. It is not thrown, so it cannot
			// hide an exception already leaving the try block.
			try
				{
				// Ending the query releases what beginQuery opened. It runs on every path,
				// including after the exceptions thrown above.
				varDatabase.endQuery();
				}
			catch (SQLException varException)
				{
				// Write to the error log.
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred(
						"CustomOffline",
						"CustomOfflinePayment SQL Exception caught.\n" +
						"\tPRC = 14\n" +
						"\tRC = 25003");

				//Log the error.
				ErrorLog.logError(
					"CustomOffline",
					"6003",
					varException,
					objFrameworkCredit.getMerchantNumber(),
					objFrameworkCredit.getOrderNumber(),
					objFrameworkCredit.getTransactionNumber());
				}
			}

		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline", "CustomOfflineCredit.resurrectCredit()");
		}

	//Doubles single quotes so that a value can be placed inside a quoted SQL literal.
	private static String escapeSqlLiteral(String argValue)
		{
		// Doubling quotes turns O'Neil into O''Neil, which the database reads back as O'Neil
		// inside a quoted literal. A null input is returned unchanged.
		return (argValue == null) ? null : argValue.replace("'", "''");
		}

	//====================================================================================
	// Function: createRecord()
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method writes this credit into the database.
	//
	//  How it works:
	//		Runs an INSERT INTO statement to place the attributes of the credit into the
	//	CUSTOMCREDIT table.
	//
	// INPUTS
	//		[Connection]	- the database connection.
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		ETillAbortOperation
	//
	//------------------------------------------------------------------------------------

	public void	createRecord(Connection	argConnection)
		throws ETillAbortOperation
		{
		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline", "CustomOfflineCredit.createRecord()");
		// The caller supplies the connection and keeps ownership of it; only the statement is
		// created and closed here.
		try
			{
			//Prepare the insert statement.
			String varInsert =
				" INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMCREDIT" + " (" +
					"MerchantNumber" + ", " +
					"OrderNumber" + ", " +
					"CreditNumber" + ", " +
					"AuthCode" + ", " +
					"DeclineReason" +
				")" +
				" VALUES (?, ?, ?, ?, ?)";

			// The trace lists the bound values in the same order as the placeholders.
			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite(
					"CustomOffline",
					"\n" + varInsert 												+ "\n" +
					"MerchantNumber" + " = " + objFrameworkCredit.getMerchantName()			+ "\n" +
					"OrderNumber" + " = " + objFrameworkCredit.getOrderNumber()			+ "\n" +
					"CreditNumber" + " = " +	objFrameworkCredit.getTransactionNumber()	+ "\n" +
					"AuthCode" + " = " + getAuthCode()						+ "\n" +
					"DeclineReason" + " = " + getReason()						+ "\n"
					);

			//Set the parameters.
			PreparedStatement varStatement = argConnection.prepareStatement(varInsert);
			// Parameter positions must follow the column list above: merchant, order, credit
			// number, auth code, decline reason.
			varStatement.clearParameters();

			// The key columns are bound as plain strings, while auth code and decline reason use
			// the UTF-8 helpers. This matches how resurrectCredit reads them back with
			// readUTF8String.
			ETillArchive.addString(objFrameworkCredit.getMerchantName(), varStatement, 1);
			ETillArchive.addString(objFrameworkCredit.getOrderNumber(), varStatement, 2);
			ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), varStatement, 3);
			ETillArchive.addUTF8String(getAuthCode(), varStatement, 4);
			ETillArchive.addUTF8String(getReason(), varStatement, 5);

			//Execute the update.
			varStatement.executeUpdate();

			//Close the statement.
			varStatement.close();
			}
		catch (SQLException varException)
			{
			//Trace the error.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit SQLException caught.\n" +
					"\tPRC = 14\n" +
					"\tRC = 25005");
			//Log the error.
			ErrorLog.logError(
				"CustomOffline",
				"6005",
				varException,
				objFrameworkCredit.getMerchantNumber(),
				objFrameworkCredit.getOrderNumber(),
				objFrameworkCredit.getTransactionNumber());

			// Any insert failure, such as a duplicate key, is reported as 14/25005.
			throw new ETillAbortOperation(
				(short) 14,
				(short) 25005);
			}

		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline", "CustomOfflineCredit.createRecord()");
		}


	//====================================================================================
	// Function: updateRecord()
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method writes the state of this credit into the database.
	//
	//  How it works:
	//		Runs an UPDATE statement to update the CUSTOMCREDIT table record that
	//	corresponds to this credit.
	//
	// INPUTS
	//		[Connection]	- the database connection.
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		ETillAbortOperation
	//
	//------------------------------------------------------------------------------------

	public void	updateRecord(Connection	argConnection)
		throws ETillAbortOperation
		{
		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline", "CustomOfflineCredit.updateRecord()");

		// The UPDATE changes only auth code and decline reason. The three key columns identify the
		// row and are never changed.
		try
			{
			//Prepare the statement.
			String varUpdate =
				" UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMCREDIT" +
				" SET " + "AuthCode" + "= ?, " +
					"DeclineReason" + "= ? " +
				" WHERE " + "MerchantNumber" + " = ?" +
				" AND " + "OrderNumber" + " = ?" +
				" AND " + "CreditNumber" + " = ?";

			// The trace follows placeholder order: the SET values first, then the WHERE keys.
			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite(
					"CustomOffline",
					"\n" + varUpdate 												+ "\n" +
					"AuthCode" + " = " + getAuthCode()						+ "\n" +
					"DeclineReason" + " = " + getReason()						+ "\n" +
					"MerchantNumber" + " = " + objFrameworkCredit.getMerchantName()			+ "\n" +
					"OrderNumber" + " = " + objFrameworkCredit.getOrderNumber()			+ "\n" +
					"CreditNumber" + " = " +	objFrameworkCredit.getTransactionNumber()	+ "\n"
					);

			//Set the parameters.
			PreparedStatement varStatement = argConnection.prepareStatement(varUpdate);
			// Unlike the INSERT, the SET values take positions 1 and 2 and the keys take 3 to 5.
			// Reordering the SQL means renumbering these bindings.
			varStatement.clearParameters();

			// Auth code and decline reason use the UTF-8 helpers, matching how they are stored by
			// createRecord.
			ETillArchive.addUTF8String(getAuthCode(), varStatement, 1);
			ETillArchive.addUTF8String(getReason(), varStatement, 2);
			ETillArchive.addString(objFrameworkCredit.getMerchantName(), varStatement, 3);
			ETillArchive.addString(objFrameworkCredit.getOrderNumber(), varStatement, 4);
			ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), varStatement, 5);

			//Execute the update.
			varStatement.executeUpdate();

			//Close the statement.
			varStatement.close();
			}
		catch (SQLException varException)
			{
			//Trace the error.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit SQLException caught.\n" +
					"\tPRC = 14\n" +
					"\tRC = 25007");
			//Log the error.
			ErrorLog.logError(
				"CustomOffline",
				"6007",
				varException,
				objFrameworkCredit.getMerchantName(),
				objFrameworkCredit.getOrderNumber(),
				objFrameworkCredit.getTransactionNumber());

			// Update failures are reported as 14/25007. An UPDATE that matches no row is not an
			// SQLException, so it passes without error here.
			throw new ETillAbortOperation(
				(short) 14,
				(short) 25007);
			}

		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline", "CustomOfflineCredit.updateRecord()");
		}


	//====================================================================================
	// Function: deleteRecord()
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method removes this credit from the database.
	//
	//  How it works:
	//		Runs an DELETE statement to delete the record that corresponds to this credit
	//	from the CUSTOMCREDIT table.
	//
	// INPUTS
	//		[Connection]	- the database connection.
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		ETillAbortOperation
	//
	//------------------------------------------------------------------------------------

	public void	deleteRecord(Connection	argConnection)
		throws ETillAbortOperation
		{
		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline", "CustomOfflineCredit.deleteRecord()");

		// The row is selected by the same three keys used by the insert and the update.
		try
			{
			//Prepare the statement.
			String varDelete =
				" DELETE" +
				" FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMCREDIT" +
				" WHERE " + "MerchantNumber" + " = ?" +
				" AND " + "OrderNumber" + " = ?" +
				" AND " + "CreditNumber" + " = ?";

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite(
					"CustomOffline",
					"\n" + varDelete 												+ "\n" +
					"MerchantNumber" + " = " + objFrameworkCredit.getMerchantNumber()		+ "\n" +
					"OrderNumber" + " = " + objFrameworkCredit.getOrderNumber()			+ "\n" +
					"CreditNumber" + " = " +	objFrameworkCredit.getTransactionNumber()	+ "\n"
					);

			//Set the parameters.
			PreparedStatement varStatement = argConnection.prepareStatement(varDelete);
			// Only the three WHERE placeholders are bound here.
			varStatement.clearParameters();

			ETillArchive.addString(objFrameworkCredit.getMerchantName(), varStatement, 1);
			ETillArchive.addString(objFrameworkCredit.getOrderNumber(), varStatement, 2);
			ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), varStatement, 3);

			//Execute the update.
			varStatement.executeUpdate();

			//Close the statement.
			varStatement.close();
			}
		catch (SQLException varException)
			{
			//Trace the error.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit SQLException caught.\n" +
					"\tPRC = 14\n" +
					"\tRC = 25009");
			//Log the error.
			ErrorLog.logError(
				"CustomOffline",
				"6009",
				varException,
				objFrameworkCredit.getMerchantNumber(),
				objFrameworkCredit.getOrderNumber(),
				objFrameworkCredit.getTransactionNumber());

			// Delete failures are reported as 14/25009.
			throw new ETillAbortOperation(
				(short) 14,
				(short) 25009);
			}

		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline", "CustomOfflineCredit.deleteRecord()");
		}


	//====================================================================================
	// Function: refund(RefundRequest, APIResponse)
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This is a method used to process the refund of a credit.
	//
	//  How it works:
	//		It simply calls the captureCredit method of the associated account class with
	//	with the credit and amount.
	//
	// INPUTS
	//		[RefundRequest]			- the request.
	//
	//		[APIResponse]	- the response.
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		ETillAbortOperation
	//
	//------------------------------------------------------------------------------------

	public void refund(
		RefundRequest		argRequest,
		APIResponse	argResponse)
		throws ETillAbortOperation
		{
		//Track the entry to this function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline", "CustomOfflineCredit.refund()");

		//Make sure this credit is in the correct state (reset, declined or void) to be refunded.
		if ((objFrameworkCredit.getCurrentState() != 0)
			&& (objFrameworkCredit.getCurrentState() != 3)
			&& (objFrameworkCredit.getCurrentState() != 4))
			{
			// States 0, 3 and 4 are reset, declined and void, as the trace text says. Every other
			// state, such as refunded or closed, is rejected with 11/206 before anything changes.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit Refund was requested but the "
					+ " credit is not in CREDIT_RESET, CREDIT_DECLINED, "
					+ " or CREDIT_VOID state.\n" +
				"\tPRC    = 11\n" +
				"\tRC    = 206\n" +
				"\tState  = " + objFrameworkCredit.getCurrentState());

			// Throwing here leaves the credit, its batch and the commit lists untouched.
			throw new ETillAbortOperation(
				(short) 11,
				(short) 206);
			}

		//Get the parameters from the request and check the parameters.
		ParameterTable varParameters = argRequest.getProtocolData();
		// A request may carry an auth code or a decline reason, or neither, but not both. Both
		// together are rejected with 32/1098.
		if (((String) (varParameters.get("$AUTHCODE")) != null)
			&& ((String) (varParameters.get("$DECLINEREASON")) != null))
			{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit Credit authorization declined. \n" +
					"\tPRC = 32\n" +
					"\tRC = 1098\n" +
					"\tReason = Both cannot be specified on the same request.");

			// This check runs before any field is set, so a rejected request changes nothing on
			// the credit.
			throw new ETillAbortOperation(
						(short) 32,
						(short) 1098);
			}

		//Get the FrameworkOrder and the CustomOfflineOrder from the request.
		Order varFrameworkOrder = argRequest.getOrder();
		// The cast assumes the order's cassette order belongs to this cassette.
		CustomOfflineOrder varCassetteOrder = (CustomOfflineOrder) (varFrameworkOrder.getCassetteOrder());

		//The CustomOfflineAccount.
		CustomOfflineAccount varAccount = varCassetteOrder.getAccount();

		//Get the passed in refund information and store it.
		if ((String) (varParameters.get("$AUTHCODE")) != null)
			{
			// A value in the request replaces the stored one. A key that is absent keeps whatever
			// value was stored before.
			setAuthCode((String) (varParameters.get("$AUTHCODE")));
			}
		// The decline reason given here is also the text shown in the decline trace below.
		if ((String) (varParameters.get("$DECLINEREASON")) != null)
			{
			setReason((String) (varParameters.get("$DECLINEREASON")));
			}

		//Get the Amount from the command.
		int varAmount = argRequest.getAmount().getAmount();

		// The account decides whether the refund is accepted. True moves the credit to state 1
		// (refunded); false moves it to state 3 (declined).
		if (varAccount.captureCredit(this, varAmount, varFrameworkOrder) == true)
			{
			//The credit is in the refunded state.
			objFrameworkCredit.setCurrentState(1);

			//Add the credit to its batch.
			Batch varBatch = CustomOfflineCassette.selectBatch(objFrameworkCredit);
			// Only a refunded credit is added to a batch, and the batch is saved through the
			// thread commit point.
			varBatch.addCredit(objFrameworkCredit);

			//Place the batch on the update list.
			Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);

			//There is no return data to return.
			argResponse.setReturnCodes((short) 0, (short) 0);
			}
		else
			{
			//The Credit is in the declined state.
			objFrameworkCredit.setCurrentState(3);

			//Do not add the credit to the batch.
			argResponse.setReturnCodes(
				(short) 34,
				(short) 1041);

			//Log the error.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit Credit declined. \n" +
					"\tPRC = 34\n" +
					"\tRC = 1041\n" +
					"\tReason = " + getReason());
			}

		//Update the credit's state to reflect whether the refund processed
		//successfully or not.
		if (objFrameworkCredit.isNewTransaction())
			{
			// A new credit is queued for insert and an existing one for update. Both the success
			// and the decline path reach this point, so the state is saved either way.
			Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkCredit);
			}
		else
			{
			// A retry after a decline or a void takes this branch, because the flag was cleared on
			// the earlier call.
			Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);
			}
		// Clearing the flag means a later refund of the same credit updates the stored row instead
		// of inserting a second one.
		objFrameworkCredit.setNewTransaction(false);

		//Track the exit from this function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline", "CustomOfflineCredit.refund()");
		}


	//====================================================================================
	// Function: refundReversal
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This is a method used to process the reversal of a refund.
	//
	//  How it works:
	//		This method checks the state of the credit and if it is the correct state,
	//	it voids the credit through its account and removes it from its containing
	//	batch.
	//
	// INPUTS
	//		[RefundReversalRequest]			- the request.
	//
	//		[APIResponse]	- the response.
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		ETillAbortOperation
	//
	//------------------------------------------------------------------------------------

	public void refundReversal(
		RefundReversalRequest argRequest,
		APIResponse				argResponse)
		throws ETillAbortOperation
		{
		//Track the entry to this function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline", "CustomOfflineCredit.refundReversal()");

		//Make sure this credit is in the refunded state to be refund reversed.
		if (objFrameworkCredit.getCurrentState() != 1)
			{
			// Only state 1 (refunded) can be reversed. Any other state is rejected with 11/206 and
			// nothing changes.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit RefundReversal was requested but the "
					+ " credit is not in CREDIT_REFUNDED state.\n" +
						"\tPRC    = 11\n" +
						"\tRC    = 206\n" +
						"\tState  = " + objFrameworkCredit.getCurrentState());

			// No account call is made and the credit is not queued for update when this is thrown.
			throw new ETillAbortOperation(
				(short) 11,
				(short) 206);
			}

		//Get the FrameworkOrder and the CustomOfflineOrder from the request.
		Order varFrameworkOrder = argRequest.getOrder();
		// The account is looked up through the order, the same way as in refund.
		CustomOfflineOrder varCassetteOrder = (CustomOfflineOrder) (varFrameworkOrder.getCassetteOrder());

		//The CustomOfflineAccount.
		CustomOfflineAccount varAccount = varCassetteOrder.getAccount();

		//Invoke the voidCredit method.
		if (varAccount.voidCredit(this) == true)
			{
			//The credit void succeeded.  Delete the credit from its batch.
			Batch varBatch = CustomOfflineCassette.selectBatch(objFrameworkCredit);
			// The credit leaves its batch before its amount is set to zero, so the batch removal
			// still sees the original amount.
			varBatch.removeCredit(objFrameworkCredit);

			//Clear the framework credit amount.
			objFrameworkCredit.setAmount(0);

			//The credit is in the voided state.
			objFrameworkCredit.setCurrentState(4);

			//Put the batch on the update list.
			Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);

			//There is no return data to return.
			argResponse.setReturnCodes((short) 0, (short) 0);
			}
		else
			{
			//The void was declined; the credit stays in the refunded state.
			objFrameworkCredit.setCurrentState(1);

			//Do not remove the credit from the batch.
			argResponse.setReturnCodes(
				(short) 34,
				(short) 1041);

			//Log the error.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit Credit void declined. \n" +
						"\tPRC = 34\n" +
						"\tRC = 1041\n" +
						"\tReason = " + getReason());
			}

		//Update the credit's state to reflect whether the refund reversal
		//processed successfully or not.
		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);

		//Track the exit from this function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline", "CustomOfflineCredit.refundReversal()");
		}


	//====================================================================================
	// Function: closeCredit
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This is a method used to set the state of the credit to CREDIT_CLOSED.
	//
	//  How it works:
	//		This method checks the state of the credit and if it is the correct state,
	//	it updates the state of the credit.
	//
	// INPUTS
	//		[none]
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		ETillCassetteException	- if the credit is not in the refunded state.
	//
	//------------------------------------------------------------------------------------

	public void closeCredit()
		{
		//Track the entry to this function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCredit.closeCredit()");

		// Make sure the credit is in the REFUNDED state
		if (objFrameworkCredit.getCurrentState() != 1)
			{
			// Closing is allowed only from state 1 (refunded). Closing twice, or closing a
			// declined or void credit, takes this branch.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCredit CloseCredit was requested but the credit is not in CREDIT_REFUNDED state.\n" +
						"\tPRC    = 11\n" +
					"\tRC    = 206\n" +
					"\tState  = " + objFrameworkCredit.getCurrentState());

			//Report the error to the log using the error log template.
			Vector varVector = new Vector();
			// The order of these values must match the placeholders of the 6010 log template:
			// merchant, batch, order, credit number, state.
			varVector.addElement(objFrameworkCredit.getMerchantName());
			varVector.addElement(objFrameworkCredit.getBatchNumber());
			varVector.addElement(objFrameworkCredit.getOrderNumber());
			varVector.addElement(objFrameworkCredit.getTransactionNumber());
			varVector.addElement(Integer.toString(objFrameworkCredit.getCurrentState()));
			// The same vector is used both for the log entry and for the exception message, so the
			// two always match.
			ErrorLog.log("CustomOffline", "6010", varVector);
			// Throw an exception.
			throw new ETillCassetteException(ErrorLog.lookupMessage(
								"CustomOffline", "6010", varVector));
			}
		else
			{
			// Set the credit to the closed state and put it on the
			// supervisor update list.
			objFrameworkCredit.setCurrentState(2);
			// State 2 is closed. Once closed, the credit fails both the refund and the reversal
			// state checks.
			Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);
			}

		// Trace function exit.
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit(
							"CustomOffline", "CustomOfflineCredit.closeCredit()");

		return;
		}

	//====================================================================================
	// Function: getAuthCode
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method returns the auth code associated with the credit or null if none
	//	is set.
	//
	//  How it works:
	//		This method returns the objAuthCode variable.
	//
	// INPUTS
	//		[none]
	//
	// OUTPUTS
	//		String  - the auth code
	//
	// ERRORS THROWN
	//		none
	//
	//------------------------------------------------------------------------------------

	public String getAuthCode()
		{
		return(objAuthCode);
		}

	//====================================================================================
	// Function: getFrameworkCredit
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method returns the Framework Credit associated with the
	//	CustomOfflineCredit.
	//
	//  How it works:
	//		This method returns the objFrameworkCredit variable.
	//
	// INPUTS
	//		[none]
	//
	// OUTPUTS
	//		Credit	- the Framework Credit
	//
	// ERRORS THROWN
	//		none
	//
	//------------------------------------------------------------------------------------

	public Credit getFrameworkCredit()
		{
		return(objFrameworkCredit);
		}

	//====================================================================================
	// Function: getReason
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method returns the decline reason set on the credit or null if none is
	//	set.
	//
	//  How it works:
	//		This method returns the objDeclineReason variable.
	//
	// INPUTS
	//		[none]
	//
	// OUTPUTS
	//		String  - the decline reason
	//
	// ERRORS THROWN
	//		none
	//
	//------------------------------------------------------------------------------------

	public String getReason()
		{
		return(objDeclineReason);
		}


	//====================================================================================
	// Function: setAuthCode
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method allows you to set the auth code on the credit.
	//
	//  How it works:
	//		This method sets the objAuthCode variable.
	//
	// INPUTS
	//		[String]  - the auth code
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		none
	//
	//------------------------------------------------------------------------------------

	public void setAuthCode(String	argAuthCode)
		{
		// A null argument clears the auth code, which is then stored as null by createRecord and
		// updateRecord.
		objAuthCode = argAuthCode;
		return;
		}


	//====================================================================================
	// Function: setReason
	//------------------------------------------------------------------------------------
	// RESPONSIBILITIES
	//------------------------------------------------------------------------------------
	//  Purpose of this Method:
	//		This method allows you to set the decline reason on the credit.
	//
	//  How it works:
	//		This method sets the objDeclineReason variable.
	//
	// INPUTS
	//		[String]  - the decline reason
	//
	// OUTPUTS
	//		none
	//
	// ERRORS THROWN
	//		none
	//
	//------------------------------------------------------------------------------------

	public void setReason(String	argDeclineReason)
		{
		// A null argument clears the reason, which is then stored as null by createRecord and
		// updateRecord.
		objDeclineReason = argDeclineReason;
		return;
		}

	} // End CustomOfflineCredit
