package com.ibm.etill.offlinecardcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
  * Cassette template payment object
  */
public final class OfflineCardPayment implements CassetteTransaction, OfflineCardConstants {

	//======================================================================
	// CASSETTE DEVELOPERS:
	// Below are class variables for the OfflineCardPayment object.
	//======================================================================

	private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor " +
								"(c) Copyright Sample Vendor 1997, 2001.  " +
								"All Rights Reserved.   US Government Users Restricted Rights - " +
								"Use, duplication or  disclosure restricted by " +
								"GSA ADP Schedule Contract with Sample Vendor.";

	// Implementation variable: Payment object embedded within the
	// Offline Card cassette payment structure.  Framework information
	// is stored here.
	private Payment objFrameworkPayment = null;

	//======================================================================
	// CASSETTE DEVELOPERS:
	//	 The following Cassette-specific information can be part of the base
	//	 implementation of a cassette.
	//======================================================================

	private String objAuthCode		= null;
	private String objDeclineReason = null;
	private String objAVSCode		= null;
	//======================================================================

	/**
	  * Public Constructor - Used to construct an object given a framework payment object
	  *
	  * @argFrameworkPayment The framework payment object from which this
	  *  object will be reconstructed.
	  */
	public OfflineCardPayment(Payment argFrameworkPayment, ParameterTable argProtocolData) {

		// The protocol data is accepted but not used; only the framework payment is kept.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.OfflineCardPayment()");

		// Initialize Payment Object
		this.objFrameworkPayment = argFrameworkPayment;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.OfflineCardPayment()");

	}

	/**
	  * Public Constructor - Used to construct an object given a framework payment object
	  *
	  * @argFrameworkPayment The framework payment object from which this
	  *  object will be reconstructed.
	  */
	public OfflineCardPayment(Payment argFrameworkPayment) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.OfflineCardPayment()");

		// Initialize Payment Object
		this.objFrameworkPayment = argFrameworkPayment;

		// Reads the cassette row at once, so this constructor throws when the row is missing or
		// the read fails; the two-argument form skips the read and leaves all cassette fields
		// null.
		this.resurrectPayment();

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.OfflineCardPayment()");

	}

	/**
	  * Public Method - OfflineCardPayment.resetTransaction
	  */
	public void resetTransaction() {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.resetTransaction()");

		// Clears the cassette fields only; the framework payment and its state are left as they
		// are.
		this.objAuthCode		= null;
		this.objDeclineReason   = null;
		this.objAVSCode			= null;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.resetTransaction()");

	}

	//----------------------------------------------------------------------
	// Private method: Reads the cassette record of the framework payment
	// from the data store.
	//----------------------------------------------------------------------

	private void resurrectPayment() throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.resurrectPayment()");

		// Constuct the SQL Statement
		StringBuffer varSelect = new StringBuffer(" SELECT * FROM ");
				varSelect.append(ETillArchive.geteTillDatabaseOwner());
				varSelect.append(".");
				varSelect.append("OFFLINECARDPAYMENT");
				varSelect.append(" WHERE ");
				varSelect.append("MerchantNumber");
				varSelect.append(" = '");
				// The key values are spliced into the literal text, so each passes through
				// quoteValue first; a value containing a quote, such as O'Neil, becomes O''Neil
				// and stays inside the literal.
				varSelect.append(quoteValue(this.objFrameworkPayment.getMerchantName()));
				varSelect.append("' AND ");
				varSelect.append("OrderNumber");
				varSelect.append(" = '");
				varSelect.append(quoteValue(this.objFrameworkPayment.getOrderNumber()));
				varSelect.append("' AND ");
				varSelect.append("PaymentNumber");
				varSelect.append(" = '");
				varSelect.append(quoteValue(this.objFrameworkPayment.getTransactionNumber()));
				varSelect.append("'");

		// Exectue the SQL statement and get the result set to parse through
		ETillArchive varDatabase = new ETillArchive();

		try {

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseRead("OfflineCard", "\n" + varSelect.toString());

			ResultSet		   varResult = varDatabase.beginQuery(varSelect.toString());

			// Get the record
			if (varResult.next()) {

				// Get the cassette information out of the response and
				// store it here
				this.setAuthCode(ETillArchive.readString(varResult,
														 "AuthCode"));
				// AuthCode, DeclineReason and AVSCode are read back from the stored row.
				this.setReason(ETillArchive.readString(varResult,
													   "DeclineReason"));
				this.setAVSCode(ETillArchive.readString(varResult,
														"AVSCode"));
			} else {

				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Resurrection failure.\n\tPRC = 14" +
											 "\n\tRC = 24001");

				// No matching row is treated as fatal: the error is logged with the three key
				// values and the caller gets primary code 14, secondary 24001 rather than an empty
				// object.
				ErrorLog.logError("OfflineCard", "5001", null, this.objFrameworkPayment.getMerchantName(),
								  this.objFrameworkPayment.getOrderNumber(),
								  this.objFrameworkPayment.getTransactionNumber());

				// Thrown inside the try block, but ETillAbortOperation is not an SQLException, so
				// the catch below does not replace it; the finally block still closes the query.
				throw new ETillAbortOperation((short)14, (short)24001);
			}
		} catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment SQLException caught.\n\t" +
										 "PRC = 14" +
										 "\n\tRC = 24002");

			ErrorLog.logError("OfflineCard", "5002", varException, this.objFrameworkPayment.getMerchantName(),
							  this.objFrameworkPayment.getOrderNumber(),
							  this.objFrameworkPayment.getTransactionNumber());
			// Every SQL failure while reading is mapped to 14/24002; the original exception is
			// kept only in the error log, not in the thrown operation.
			throw new ETillAbortOperation((short)14, (short)24002);
		} finally {

			try {
				// Runs on success and on both failure paths. A failure to close is logged as 5003
				// but not rethrown, so it never hides the result or the exception already in
				// flight.
				varDatabase.endQuery();
			} catch (SQLException varException) {

				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment SQL Exception caught.\n\t" +
											 "PRC = 14" +
											 "\n\tRC = 24003");
				ErrorLog.logError("OfflineCard", "5003", varException, this.objFrameworkPayment.getMerchantName(),
								  this.objFrameworkPayment.getOrderNumber(),
								  this.objFrameworkPayment.getTransactionNumber());
			}
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.resurrectPayment()");

	}

	// Escapes single quotes so a value can be embedded in a quoted SQL literal
	private static String quoteValue(Object argValue) {
		// String.valueOf turns a null key into the four letters null, so a missing key matches a
		// row keyed "null" instead of failing.
		return String.valueOf(argValue).replace("'", "''");
	}

	
	/**
	 * Inserts one row keyed by merchant, order and payment number. The caller owns the connection
	 * and its commit; an SQL failure becomes 14/24005.
	 */
	public void createRecord(Connection argConnection) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.createRecord()");

		try {
			// Construct the SQL Statement using the framework payment object
			// Extract the cassette information from the payment
			StringBuffer varInsert = new StringBuffer(" INSERT INTO ");
				varInsert.append(ETillArchive.geteTillDatabaseOwner());
				varInsert.append(".");
				varInsert.append("OFFLINECARDPAYMENT");
				varInsert.append(" (");
				varInsert.append("MerchantNumber").append(", ");
				varInsert.append("OrderNumber").append(", ");
				varInsert.append("PaymentNumber").append(", ");
				varInsert.append("AuthCode").append(", ");
				varInsert.append("DeclineReason").append(", ");
				varInsert.append("AVSCode");
				varInsert.append(") VALUES (?, ?, ?, ?, ?, ?)");

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("OfflineCard", "\n" + varInsert.toString() + "\n" +
										 "MerchantNumber" + " = " +
										 this.objFrameworkPayment.getMerchantName() + "\n" +
										 "OrderNumber" + " = " +
										 this.objFrameworkPayment.getOrderNumber() + "\n" +
										 "PaymentNumber" + " = " +
										 this.objFrameworkPayment.getTransactionNumber() + "\n" +
										 "AuthCode" + " = " + this.getAuthCode() + "\n" +
										 "DeclineReason" + " = " + this.getReason() + "\n" +
										 "AVSCode" + " = " +
										 this.getAVSCode() + "\n");

			// Open statement
			PreparedStatement varStatement = argConnection.prepareStatement(varInsert.toString());

			// Insert data
			varStatement.clearParameters();
			// Parameter order must follow the column list above: the three keys at positions 1 to
			// 3, then AuthCode, DeclineReason and AVSCode at 4 to 6.
			ETillArchive.addString(this.objFrameworkPayment.getMerchantName(),
								   varStatement, 1);
			ETillArchive.addString(this.objFrameworkPayment.getOrderNumber(),
								   varStatement, 2);
			ETillArchive.addString(this.objFrameworkPayment.getTransactionNumber(),
								   varStatement, 3);
			ETillArchive.addString(this.getAuthCode(), varStatement, 4);
			ETillArchive.addString(this.getReason(), varStatement, 5);
			ETillArchive.addString(this.getAVSCode(), varStatement, 6);

			// The statement is closed only when the update succeeds; on an SQLException control
			// goes straight to the catch.
			varStatement.executeUpdate();

			// Close statement
			varStatement.close();
		} catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment SQLException caught.\n\t" +
										 "PRC = 14" +
										 "\n\tRC = 24005");

			ErrorLog.logError("OfflineCard", "5005", varException, this.objFrameworkPayment.getMerchantName(),
							  this.objFrameworkPayment.getOrderNumber(),
							  this.objFrameworkPayment.getTransactionNumber());
			throw new ETillAbortOperation((short)14, (short)24005);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.createRecord()");
	}

	/**
	 * Rewrites the three cassette fields of the row with the same key; an SQL failure becomes
	 * 14/24007. No row count is checked, so a missing row is not reported.
	 */
	public void updateRecord(Connection argConnection) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.updateRecord()");

		try {
			// Construct the SQL Statement using the framework payment object
			// to find the cassette record.  Extract the cassette information
			// from the framework object.
			StringBuffer varUpdate = new StringBuffer(" UPDATE ");
				varUpdate.append(ETillArchive.geteTillDatabaseOwner());
				varUpdate.append(".");
				varUpdate.append("OFFLINECARDPAYMENT");
				varUpdate.append(" SET ");
				varUpdate.append("AuthCode").append("= ?, ");
				varUpdate.append("DeclineReason").append("= ?, ");
				varUpdate.append("AVSCode").append("= ?  ");
				varUpdate.append(" WHERE ");
				varUpdate.append("MerchantNumber").append(" = ? AND ");
				varUpdate.append("OrderNumber").append(" = ? AND ");
				varUpdate.append("PaymentNumber").append(" = ?");

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("OfflineCard", "\n" + varUpdate.toString() + "\n" +
										 "AuthCode" + " = " + this.getAuthCode() + "\n" +
										 "DeclineReason" + " = " + this.getReason() + "\n" +
										 "AVSCode" + " = " + this.getAVSCode() + "\n" +
										 "MerchantNumber" + " = " +
										 this.objFrameworkPayment.getMerchantName() + "\n" +
										 "OrderNumber" + " = " +
										 this.objFrameworkPayment.getOrderNumber() + "\n" +
										 "PaymentNumber" + " = " +
										 this.objFrameworkPayment.getTransactionNumber() + "\n");

			// Open statement
			PreparedStatement varStatement = argConnection.prepareStatement(varUpdate.toString());

			// Update data
			varStatement.clearParameters();
			// The SET values take positions 1 to 3 and the WHERE keys 4 to 6, matching the order
			// of the placeholders in the text above.
			ETillArchive.addString(this.getAuthCode(), varStatement, 1);
			ETillArchive.addString(this.getReason(), varStatement, 2);
			ETillArchive.addString(this.getAVSCode(), varStatement, 3);
			ETillArchive.addString(this.objFrameworkPayment.getMerchantName(),
								   varStatement, 4);
			ETillArchive.addString(this.objFrameworkPayment.getOrderNumber(),
								   varStatement, 5);
			ETillArchive.addString(this.objFrameworkPayment.getTransactionNumber(),
								   varStatement, 6);
			varStatement.executeUpdate();

			// Close statement
			varStatement.close();
		} catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment SQLException caught.\n\t" +
										 "PRC = 14" +
										 "\n\tRC = 24007");

			ErrorLog.logError("OfflineCard", "5007", varException, this.objFrameworkPayment.getMerchantName(),
							  this.objFrameworkPayment.getOrderNumber(),
							  this.objFrameworkPayment.getTransactionNumber());
			throw new ETillAbortOperation((short)14, (short)24007);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.updateRecord()");
	}

	/**
	 * Removes the row with the same key; an SQL failure becomes 14/24009, and a missing row is not
	 * reported.
	 */
	public void deleteRecord(Connection argConnection) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.deleteRecord()");

		try {
			// Construct the SQL Statement using the framework payment object
			// to find the cassette record.
			StringBuffer varDelete = new StringBuffer(" DELETE FROM ");
				varDelete.append(ETillArchive.geteTillDatabaseOwner());
				varDelete.append(".");
				varDelete.append("OFFLINECARDPAYMENT");
				varDelete.append(" WHERE ");
				varDelete.append("MerchantNumber").append(" = ? AND ");
				varDelete.append("OrderNumber").append(" = ? AND ");
				varDelete.append("PaymentNumber").append(" = ?");

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("OfflineCard", "\n" + varDelete.toString() + "\n" +
										 "MerchantNumber" + " = " +
										 this.objFrameworkPayment.getMerchantName() + "\n" +
										 "OrderNumber" + " = " +
										 this.objFrameworkPayment.getOrderNumber() + "\n" +
										 "PaymentNumber" + " = " +
										 this.objFrameworkPayment.getTransactionNumber() + "\n");

			// Open statement
			PreparedStatement varStatement = argConnection.prepareStatement(varDelete.toString());

			// Delete data
			varStatement.clearParameters();
			ETillArchive.addString(this.objFrameworkPayment.getMerchantName(),
								   varStatement, 1);
			ETillArchive.addString(this.objFrameworkPayment.getOrderNumber(),
								   varStatement, 2);
			ETillArchive.addString(this.objFrameworkPayment.getTransactionNumber(),
								   varStatement, 3);
			varStatement.executeUpdate();

			// Close statement
			varStatement.close();
		} catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment SQLException caught.\n\t" +
										 "PRC = 14" +
										 "\n\tRC = 24009");

			ErrorLog.logError("OfflineCard", "5009", varException, this.objFrameworkPayment.getMerchantName(),
							  this.objFrameworkPayment.getOrderNumber(),
							  this.objFrameworkPayment.getTransactionNumber());
			throw new ETillAbortOperation((short)14, (short)24009);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.deleteRecord()");
	}

	//----------------------------------------------------------------------
	// Approve: Perform online authorization processing for the offline card
	// cassette
	//----------------------------------------------------------------------
	public void approve(ApproveRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.approve()");

		// It is an APPROVE request.  Assume no problems, then set error codes
		// if there is an exception to this, below

		// Verify object's state (reset, declined or void)
		if (this.objFrameworkPayment.getCurrentState() != 0 &&
			this.objFrameworkPayment.getCurrentState() != 4 &&
			this.objFrameworkPayment.getCurrentState() != 5) {
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Approve was requested but the payment is not in " +
										 "PAYMENT_RESET, PAYMENT_DECLINED,  or PAYMENT_VOID state.\n\tPRC" +
										 "    = 11" +
										 "\n\tRC    = 205\n\tState  = " +
										 this.objFrameworkPayment.getCurrentState());
			throw new ETillAbortOperation((short)11, (short)205);
		}

		// Check the protocol data first.  An auth code and a decline reason
		// on the same request is an invalid request.
		ParameterTable varParameters = argRequest.getProtocolData();
		// Auth code and decline reason are exclusive on one request; both present is rejected as
		// 32/1098 before any amount check or state change.
		if (varParameters.get("$AUTHCODE") != null &&
			varParameters.get("$DECLINEREASON") != null) {
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Payment authorization declined. \n\tPRC = 32" +
										 "\n\tRC = 1098" +
										 "\n\tReason = Both cannot be specified on the same request.");
			throw new ETillAbortOperation((short)32, (short)1098);
		}

		// Get all needed information and update the current request quantity
		Order			   varFrameworkOrder = argRequest.getOrder();
		OfflineCardOrder	   varCassetteOrder = (OfflineCardOrder) varFrameworkOrder.getCassetteOrder();
		OfflineCardAccount  varAccount		= varCassetteOrder.getAccount();

		// Ensure proper request amounts
		this.checkApprovalAmount(varFrameworkOrder, varCassetteOrder);

		// Load protocol data
		if (varParameters.get("$AUTHCODE") != null)
			this.setAuthCode((String) varParameters.get("$AUTHCODE"));
		if (varParameters.get("$DECLINEREASON") != null)
			this.setReason((String) varParameters.get("$DECLINEREASON"));
		if (varParameters.get("$AVSCODE") != null)
			this.setAVSCode((String) varParameters.get("$AVSCODE"));

		//Approve the payment for the amount
		if (varAccount.authorizePayment(this)) {

			//Set the Accumalated amount that has been approved
			varCassetteOrder.setAmount(varCassetteOrder.getAmount() + this.objFrameworkPayment.getAmount());
			//Add the cassettes new objerct to the update section
			Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);

			//Update the Payment Object (approved)
			this.objFrameworkPayment.setReferenceNumber(objAuthCode);
			this.objFrameworkPayment.setCurrentState(1);
			this.objFrameworkPayment.setApproveTime(System.currentTimeMillis(), false);

			argResponse.setReturnCodes((short)0, (short)0);
		} else {

			// An error has occurred.  Update what is needed (declined).
			this.objFrameworkPayment.setCurrentState(4);
			argResponse.setReturnCodes((short)34, (short)1041);
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Payment authorization declined. " +
										 "\n\tPRC = 34" +
										 "\n\tRC = 1041" +
										 "\n\tReason = " + getReason());
		}

		// Update the database
		if (this.objFrameworkPayment.isNewTransaction())
			Supervisor.getThreadCommitPoint().addToCreateList(this.objFrameworkPayment);
		else
			Supervisor.getThreadCommitPoint().addToUpdateList(this.objFrameworkPayment);
		this.objFrameworkPayment.setNewTransaction(false);

		//Check for a deposit
		if (this.objFrameworkPayment.getCurrentState() == 1 &&
			argRequest.getDepositFlag() == true) {

			int varAmount = argRequest.getAmount().getAmount();
			if (varAccount.capturePayment(this, varAmount, varFrameworkOrder)) {

				//Update the Payment Object (deposited)
				this.objFrameworkPayment.setReferenceNumber(objAuthCode);
				this.objFrameworkPayment.setDepositAmount(varAmount);
				this.objFrameworkPayment.setCurrentState(2);
				// A captured payment joins the batch chosen by the cassette, and the batch is
				// queued for update along with the payment.
				Batch varBatch = OfflineCardCassette.selectBatch(this.objFrameworkPayment);
				varBatch.addPayment(this.objFrameworkPayment);

				//Update the Batch if needed
				Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);
				argResponse.setReturnCodes((short)0, (short)0);
			} else {

				//The deposit has been declined
				this.objFrameworkPayment.setCurrentState(1);
				argResponse.setReturnCodes((short)34, (short)1040);
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Payment capture declined. " +
											 "\n\tPRC = 34" +
											 "\n\tRC = 1040" +
											 "\n\tReason = " + getReason());
			}

			//Change the payment status in the Supervisor
			Supervisor.getThreadCommitPoint().addToUpdateList(this.objFrameworkPayment);
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.approve()");

	}

	/**
	 * Rejects an approval with 7/117 when this payment plus the amount already approved exceeds
	 * the order; for example 400 already approved plus a 700 payment on a 1000 order fails.
	 */
	private void checkApprovalAmount(Order argFrameworkOrder, OfflineCardOrder argOrder) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.checkApprovalAmount()");

		// Obtain all needed variables
		int  varPaymentAmount  = this.objFrameworkPayment.getAmount();
		int  varApprovedAmount = argOrder.getAmount();
		int  varOrderAmount	   = argFrameworkOrder.getAmount().getAmount();

		// Ensure request results do not exceed order amount
		if ((varPaymentAmount + varApprovedAmount) > varOrderAmount) {
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Approval amount too large.\n\tPRC = 7" +
										 "\n\tRC = 117");
			throw new ETillAbortOperation((short)7, (short)117);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.checkApprovalAmount()");
	}

	//----------------------------------------------------------------------
	// ApproveReversal: Perform void processing for the offline card
	// cassette.  If the value is 0, we have effectively reversed.  Else,
	// attempt to reauthorize the payment.
	//----------------------------------------------------------------------
	public void approveReversal(ApproveReversalRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.approveReversal()");

		// It is an APPROVE REVERSAL request.  Assume no problems, then set error
		// codes if there is an exception to this, below

		// Verify object's state (approved or approval expired)
		if (this.objFrameworkPayment.getCurrentState() != 1 &&
			this.objFrameworkPayment.getCurrentState() != 7) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment ApproveReversal was requested but the payment is not in " +
										 "PAYMENT_APPROVED state.\n\tPRC" +
										 "    = 11" +
										 "\n\tRC    = 205\n\tState  = " +
										 this.objFrameworkPayment.getCurrentState());
			throw new ETillAbortOperation((short)11, (short)205);
		}

		// Get all needed information and update the current request quantity
		Order			   varFrameworkOrder = argRequest.getOrder();
		OfflineCardOrder	   varCassetteOrder = (OfflineCardOrder) varFrameworkOrder.getCassetteOrder();
		OfflineCardAccount  varAccount		= varCassetteOrder.getAccount();

		// Ensure proper request amounts
		this.checkReversalAmount(varFrameworkOrder, varCassetteOrder,
								 argRequest.getAmount().getAmount());

		// Void the payment by the previous approved amount
		if (varAccount.voidPayment(this,this.objFrameworkPayment.getAmount())) {

			// Update the payment with the new amount; the old amount is the part still counted in
			// the approved total (none once an expiration removed it)
			int varOldAmount = this.objFrameworkPayment.getCurrentState() == 7 ? 0 : this.objFrameworkPayment.getAmount();
			// The payment takes the new amount before reauthorizing, so authorizePayment sees the
			// new value.
			this.objFrameworkPayment.setAmount(argRequest.getAmount().getAmount());

			// If the amount is 0, we have effectively reversed
			if (argRequest.getAmount().getAmount() == 0) {

				// A new amount of zero removes the old amount from the approved total and leaves
				// the payment voided.
				varCassetteOrder.setAmount(varCassetteOrder.getAmount() - varOldAmount);
				Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
				this.objFrameworkPayment.setReferenceNumber(objAuthCode);
				this.objFrameworkPayment.setCurrentState(5);
				argResponse.setReturnCodes((short)0, (short)0);
			} else {

				// Otherwise, we need to try and reauthorize the change based on the new amount

				//Approve the payment for the amount
				if (varAccount.authorizePayment(this)) {

					//Set the Accumalated amount that has been approved
					varCassetteOrder.setAmount(varCassetteOrder.getAmount() - varOldAmount + argRequest.getAmount().getAmount());
					//Add the cassettes new objerct to the update section
					Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);

					//Update the Payment Object
					this.objFrameworkPayment.setReferenceNumber(objAuthCode);
					this.objFrameworkPayment.setCurrentState(1);
					argResponse.setReturnCodes((short)0, (short)0);
				} else {

					// An error has occurred.  Update what is needed.
					varCassetteOrder.setAmount(varCassetteOrder.getAmount() - varOldAmount);
					Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
					this.objFrameworkPayment.setCurrentState(4);
					argResponse.setReturnCodes((short)34, (short)1041);
				}
			}
		} else {

			// An error has occurred.  Update what is needed.
			this.objFrameworkPayment.setCurrentState(1);
			argResponse.setReturnCodes((short)34, (short)1041);
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Payment void declined. " +
										 "\n\tPRC = 34" +
										 "\n\tRC = 1041" +
										 "\n\tReason = " + getReason());
		}

		// Update the database
		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.approveReversal()");

	}

	private void checkReversalAmount(Order argFrameworkOrder, OfflineCardOrder argOrder, int argNewAmount) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.checkReversalAmount()");

		// Obtain all needed variables
		int  varPaymentAmount  = this.objFrameworkPayment.getCurrentState() == 7 ? 0 : this.objFrameworkPayment.getAmount();
		int  varApprovedAmount = argOrder.getAmount();
		int  varOrderAmount	   = argFrameworkOrder.getAmount().getAmount();

		// Ensure request results do not exceed order amount
		if ((varApprovedAmount - varPaymentAmount + argNewAmount) > varOrderAmount) {
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Approval amount too large.\n\tPRC = 7" +
										 "\n\tRC = 117");
			throw new ETillAbortOperation((short)7, (short)117);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.checkReversalAmount()");
	}

	//----------------------------------------------------------------------
	// Deposit: Perform capture processing for the offline card
	// cassette.
	//----------------------------------------------------------------------
	public void deposit(DepositRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.deposit()");

		// It is a DEPOSIT request.  Assume no problems, then set error
		// codes if there is an exception to this, below

		// Verify object's state (approved)
		if (this.objFrameworkPayment.getCurrentState() != 1) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Deposit was requested but the payment is not in " +
										 "PAYMENT_APPROVED state.\n\tPRC" +
										 "    = 11" +
										 "\n\tRC    = 205\n\tState  = " +
										 this.objFrameworkPayment.getCurrentState());
			throw new ETillAbortOperation((short)11, (short)205);
		}

		Order			   varFrameworkOrder = argRequest.getOrder();
		OfflineCardOrder	   varCassetteOrder = (OfflineCardOrder) varFrameworkOrder.getCassetteOrder();
		OfflineCardAccount  varAccount		= varCassetteOrder.getAccount();

		//Deposit the payment for the given amount
		int varAmount = argRequest.getAmount().getAmount();
		// The requested amount may differ from the approved one; it is stored as the deposit
		// amount only when capture succeeds.
		if (varAccount.capturePayment(this, varAmount, varFrameworkOrder)) {

			//Update the Payment Object
			this.objFrameworkPayment.setReferenceNumber(objAuthCode);
			this.objFrameworkPayment.setDepositAmount(varAmount);
			this.objFrameworkPayment.setCurrentState(2);
			Batch varBatch = OfflineCardCassette.selectBatch(this.objFrameworkPayment);
			varBatch.addPayment(this.objFrameworkPayment);

			//Update the Batch if needed
			Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);
			argResponse.setReturnCodes((short)0, (short)0);
		} else {

			//The deposit has been declined
			this.objFrameworkPayment.setCurrentState(1);
			argResponse.setReturnCodes((short)34, (short)1040);
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Payment capture declined. " +
										 "\n\tPRC = 34" +
										 "\n\tRC = 1040" +
										 "\n\tReason = " + getReason());
		}

		//Change the payment status in the Supervisor
		Supervisor.getThreadCommitPoint().addToUpdateList(this.objFrameworkPayment);
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.deposit()");

	}

	//----------------------------------------------------------------------
	// DepositReversal: Perform void processing for the offline card
	// cassette.  Validate the payment state, void the deposit and
	// re-authorize the payment.
	//----------------------------------------------------------------------
	public void depositReversal(DepositReversalRequest argRequest, APIResponse argResponse) throws ETillAbortOperation  {
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.depositReversal()");

		// It is a DEPOSIT REVERSAL request.  Assume no problems, then set error
		// codes if there is an exception to this, below

		// Verify object's state (deposited)
		if (this.objFrameworkPayment.getCurrentState() != 2) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment DepositReversal was requested but the payment is not in " +
										 "PAYMENT_DEPOSITED state.\n\tPRC" +
										 "    = 11" +
										 "\n\tRC    = 205\n\tState  = " +
										 this.objFrameworkPayment.getCurrentState());
			throw new ETillAbortOperation((short)11, (short)205);
		}

		// Get all needed information
		Order			   varFrameworkOrder = argRequest.getOrder();
		OfflineCardOrder	   varCassetteOrder = (OfflineCardOrder) varFrameworkOrder.getCassetteOrder();
		OfflineCardAccount  varAccount		= varCassetteOrder.getAccount();

		// Void the payment
		if (varAccount.voidPayment(this,this.objFrameworkPayment.getDepositAmount())) {

			Batch varBatch = OfflineCardCassette.selectBatch(this.objFrameworkPayment);
			varBatch.removePayment(this.objFrameworkPayment);
			this.objFrameworkPayment.setDepositAmount(0);
			Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);

			//Deposit has been reversed, now re-authorize the payment
			if (varAccount.authorizePayment(this)) {

				//Update the Payment Object
				this.objFrameworkPayment.setReferenceNumber(objAuthCode);
				this.objFrameworkPayment.setCurrentState(1);
				argResponse.setReturnCodes((short)0, (short)0);
			} else {

				// An error has occurred.  Update what is needed.
				varCassetteOrder.setAmount(varCassetteOrder.getAmount() - this.objFrameworkPayment.getAmount());
				Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
				this.objFrameworkPayment.setCurrentState(4);
				argResponse.setReturnCodes((short)34, (short)1041);
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Payment authorization declined. " +
											 "\n\tPRC = 34" +
											 "\n\tRC = 1041" +
											 "\n\tReason = " + getReason());
			}
		} else {

			// An error has occurred.  Update what is needed.
			this.objFrameworkPayment.setCurrentState(2);
			argResponse.setReturnCodes((short)34, (short)1041);
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Payment void declined. " +
										 "\n\tPRC = 34" +
										 "\n\tRC = 1041" +
										 "\n\tReason = " + getReason());
		}

		// Update the database
		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.depositReversal()");

	}

	//----------------------------------------------------------------------
	// ClosePayment: Final state of payment for any payment that has had a
	// successful capture.
	//----------------------------------------------------------------------
	public void closePayment()  {
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.closePayment()");

		// Only a deposited payment may be closed. Otherwise this throws an ETillCassetteException
		// built from message 5010 with merchant, batch, order, payment number and state, not an
		// ETillAbortOperation.
		if (this.objFrameworkPayment.getCurrentState() != 2) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment ClosePayment was requested but the payment is not in " +
										 "PAYMENT_DEPOSITED state.\n\tPRC" +
										 "    = 11" +
										 "\n\tRC    = 205\n\tState  = " +
										 this.objFrameworkPayment.getCurrentState());

			Vector varVector = new Vector();
			varVector.addElement(this.objFrameworkPayment.getMerchantName());
			varVector.addElement(this.objFrameworkPayment.getBatchNumber());
			varVector.addElement(this.objFrameworkPayment.getOrderNumber());
			varVector.addElement(this.objFrameworkPayment.getTransactionNumber());
			varVector.addElement(Integer.toString(this.objFrameworkPayment.getCurrentState()));
			ErrorLog.log("OfflineCard", "5010", varVector);
			
			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "5010", varVector));
		}

		// Set the current state to closed
		this.objFrameworkPayment.setCurrentState(3);

		// Update the database
		Supervisor.getThreadCommitPoint().addToUpdateList(this.objFrameworkPayment);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.closePayment()");

	}

	/**
	  * Public Method - OfflineCardPayment.getAuthCode
	  *
	  * @return objAuthCode
	  */
	public String getAuthCode() {
		return objAuthCode;
	}


	//----------------------------------------------------------------------
	// ApprovalExpiration: Expire the approval of a payment for the offline
	// card cassette.
	//----------------------------------------------------------------------
	public void approvalExpiration(ApprovalExpirationRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardPayment.approvalExpiration()");

		// It is an APPROVAL EXPIRATION request.  Assume no problems, then set error
		// codes if there is an exception to this, below

		// Verify object's state (approved)
		if (this.objFrameworkPayment.getCurrentState() != 1) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment ApprovalExpiration was requested but the payment is not in " +
										 "PAYMENT_APPROVED state.\n\tPRC" +
										 "    = 11" +
										 "\n\tRC     = 205\n\tState  = " +
										 this.objFrameworkPayment.getCurrentState());
			throw new ETillAbortOperation((short)11, (short)205);
		}

		// Get all needed information and update the current request quantity
		Order			   varFrameworkOrder = argRequest.getOrder();
		OfflineCardOrder	   varCassetteOrder = (OfflineCardOrder) varFrameworkOrder.getCassetteOrder();
		OfflineCardAccount  varAccount		= varCassetteOrder.getAccount();

		// Expire the approval
		if (varAccount.expireApproval()) {

			// Remove the payment amount from the approved order total
			int varOldAmount = this.objFrameworkPayment.getAmount();
			varCassetteOrder.setAmount(varCassetteOrder.getAmount() - varOldAmount);
			Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);

			// Need to set the payment state
			this.objFrameworkPayment.setCurrentState(7);

			argResponse.setReturnCodes((short)0, (short)0);
		} else {

			// An error has occurred.  Update what is needed.
			this.objFrameworkPayment.setCurrentState(1);
			argResponse.setReturnCodes((short)34, (short)1041);
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardPayment Payment approvalExpiration declined. " +
										 "\n\tPRC = 34" +
										 "\n\tRC = 1041");
		}

		// Update the database
		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardPayment.approvalExpiration()");

	}


	/**
	  * Public Method - OfflineCardPayment.getFrameworkPayment
	  *
	  * @return objFrameworkPayment
	  */
	public Payment getFrameworkPayment() {
		return objFrameworkPayment;
	}

	/**
	  * Public Method - OfflineCardPayment.getReason
	  *
	  * @return objDeclineReason
	  */
	public String getReason() {
		return objDeclineReason;
	}

	/**
	  * Public Method - OfflineCardPayment.getAVSCode
	  *
	  * @return AVS code
	  */
	public String getAVSCode() {
		return objAVSCode;
	}


	/**
	  * Public Method - OfflineCardPayment.setAuthCode
	  *
	  * @param argAuthCode  Auth Code
	  */
	public void setAuthCode(String argAuthCode) {
		this.objAuthCode = argAuthCode;
	}

	/**
	  * Public Method - OfflineCardPayment.setReason
	  *
	  * @param argDeclineReason Decline Reason
	  */
	public void setReason(String argDeclineReason) {
		this.objDeclineReason = argDeclineReason;
	}

	/**
	  * Public Method - OfflineCardPayment.setAVSCode
	  *
	  * @param argAVSCode The AVS Code
	  */
	public void setAVSCode(String argAVSCode) {
		this.objAVSCode = argAVSCode;
	}

}
