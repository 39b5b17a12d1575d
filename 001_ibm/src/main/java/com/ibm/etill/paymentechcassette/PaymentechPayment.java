/*
 * Keeps the processor-side authorization and deposit data for one framework payment, stores it in
 * a database row keyed by merchant name, order number and transaction number, and moves the
 * payment through its numeric states for each request. approve checks state and amount, draws a
 * merchant order number and calls authorize, which commits a pending-operation record through
 * logAttempt before asking the account to authorize, then branches on the returned code; an
 * approved payment may go straight on to capturePayment. approveReversal, approvalExpiration,
 * deposit, depositReversal and closePayment each check the current state first and change only
 * local records. Changes are queued on the thread's commit point from Supervisor and are committed
 * here only in logAttempt and in approve's failed-retry path. createRecord, updateRecord and
 * deleteRecord write the fields through a supplied connection, and update copies RFR results
 * looked up by merchantOrderNumber.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.PaymentTransactionRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////
public final class
    PaymentechPayment
    implements
	CassetteTransaction,
	PaymentechConstants,
	PaymentechReturnCodes
{


    private static String
	Copyright()
    {
	return " Licensed Materials - Property of IBM " +
	       "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   " +
	       "US Government Users Restricted Rights - Use, duplication or " +
	       " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }


    ////////////////////////////////////////////////////////////////////////
    // Data Members
    ////////////////////////////////////////////////////////////////////////
    private com.ibm.etill.framework.payapi.Payment	frameworkPayment = null;

    // If authResponseReason = null, that means that the field has not been set yet
    private Integer				authResponseReason = null;
    /**
     * Together with the fields below, the processor results for this payment; resetTransaction
     * returns all of them to these initial values, and the row methods write them in the same
     * fixed column order.
     */
    private String				authResponseDate   = null;
    private String				authCode           = null;
    private String				avsResultCode      = null;
    private String				cvv2ResultCode     = null;
    private String				cavvResultCode     = null;
    /**
     * Replaced with a fresh number on every approve, including retries; it is copied into the
     * payment's reference number on approval and capture, and it is the key update() uses to find
     * this payment's results in an RFR response.
     */
    private String				merchantOrderNumber= null;
    /**
     * Milliseconds in memory but whole seconds in the database: writes divide by 1000 and narrow
     * to int, reads multiply by 1000, so 1234567 ms is stored as 1234 and restored as 1234000,
     * losing the sub-second part.
     */
    private long				authResponseTime   = 0;
    /**
     * Starts as "N"; update() overwrites it with the RFR deposit flag and treats anything other
     * than "N" as deposited.
     */
    private String				paymentDeposited   = "N";
    /**
     * Set from approve's argument or created by logAttempt; cleared to null whenever authorize or
     * approve queues it for deletion, and left set only when a retry is scheduled or the retries
     * ran out.
     */
    private PaymentechPendingOperation		pendingOperation   = null;


    ////////////////////////////////////////////////////////////////////////
    // Constructor - for a new payment; the protocol data is not used.
    ////////////////////////////////////////////////////////////////////////
    public PaymentechPayment(
		com.ibm.etill.framework.payapi.Payment	frameworkPayment,
		ParameterTable protocolData)
    {
      if (Trace.isAnyoneTracing())
	  Trace.traceFunctionEntry( "Paymentech",
	      "PaymentechPayment.PaymentechPayment()");


      // protocolData is not read, so a new payment starts with no authorization data and
      // paymentDeposited "N" until approve and update fill them in.
      this.frameworkPayment = frameworkPayment;


      if (Trace.isAnyoneTracing())
	  Trace.traceFunctionExit( "Paymentech",
	      "PaymentechPayment.PaymentechPayment()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Constructor - restores an existing payment from the persistent store.
    ////////////////////////////////////////////////////////////////////////
    public PaymentechPayment(
    com.ibm.etill.framework.payapi.Payment frameworkPayment)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry( "Paymentech",
        "PaymentechPayment.PaymentechPayment()");


        this.frameworkPayment = frameworkPayment;
        // The row is loaded during construction; if it is missing or the query fails, the
        // ETillAbortOperation from resurrectPayment propagates out of the constructor.
        resurrectPayment();


        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit( "Paymentech",
        "PaymentechPayment.PaymentechPayment()");
    }


    /**
     * Only the processor fields are cleared; frameworkPayment and pendingOperation keep their
     * current values.
     */
    public void
	resetTransaction()
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.resetTransaction()");


	authResponseReason  = null;
	authResponseDate    = null;
	authResponseTime    = 0;
	authCode            = null;
	avsResultCode       = null;
	cvv2ResultCode      = null;
	cavvResultCode      = null;
	merchantOrderNumber = null;
    paymentDeposited    = "N";


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.resetTransaction()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Resurrect the state of this payment from the persistent store
    ////////////////////////////////////////////////////////////////////////
    private void
	resurrectPayment()
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.resurrectPayment()");


	// The three key values are placed directly into the SQL text rather than bound as parameters,
	// so each passes through escapeQuotes first.
	String		    sqlSelect;
	ETillArchive	    database;
	ResultSet	    rs;


	////////////
	// Select this payment's row from the PaymentechPayment table
	////////////
	sqlSelect = " SELECT * FROM "		+
	    ETillArchive.geteTillDatabaseOwner()			+
	    "."							+
	    "PaymentechPayment"							+
	    " WHERE "							+
	    "MerchantNumber"						+
	    " = '"							+
	    escapeQuotes(frameworkPayment.getMerchantName())		+ "'"		+
	    " AND "							+
	    "OrderNumber"			                +
	    " = '"							+
	    escapeQuotes(frameworkPayment.getOrderNumber())		+ "'"		+
	    " AND "							+
	    "PaymentNumber"							+
	    " = '"							+
	    escapeQuotes(frameworkPayment.getTransactionNumber())			+ "'";


	// A new archive per call; beginQuery and endQuery are paired through it, and the finally block
	// below calls endQuery on every path, including after the no-row abort.
	database = new ETillArchive();


        try
        {
	    if (Trace.isAnyoneTracing())
	        Trace.traceDatabaseRead("Paymentech", "\n" + sqlSelect);


	    rs = database.beginQuery(sqlSelect);


	    ////////////
	    // No rows returned is an error
	    ////////////
	    if (!rs.next())
	    {
		// An empty result means no row exists for this key; it is traced, logged as 5000 with
		// merchant, order and transaction, and reported as abort 14/24000, with the query still
		// closed by the finally block.
		if (Trace.isAnyoneTracing())
		    Trace.traceErrorOccurred( "Paymentech",
			"PaymentechPayment Resurrection failure.\n\tPRC = 14\n\tSRC = 24000");


		ErrorLog.logError("Paymentech", "5000", null,
		    frameworkPayment.getMerchantName(),
		    frameworkPayment.getOrderNumber(),
		    frameworkPayment.getTransactionNumber());
		throw new ETillAbortOperation((short) 14, (short) 24000);
	    }


	    ////////////
	    // Fill in the authorization and deposit information
	    ////////////
	    this.setAuthResponseReason(
		ETillArchive.readInteger(rs, "AuthResponseReason"));


	    // Only the first row is read; any further rows with the same key are ignored.
	    this.setAuthResponseDate(
		ETillArchive.readString(rs, "AuthResponseDate"));


	    // longValue() is called directly on the returned Integer, unlike authResponseReason which
	    // is stored as an Integer that may be null; a stored 1000 seconds becomes 1000000 ms.
	    this.setAuthResponseTime(
		ETillArchive.readInteger(rs, "AuthResponseTime").longValue() * 1000);


	    this.setAuthCode(
		ETillArchive.readString(rs, "AuthCode"));


	    this.setAVSResultCode(
		ETillArchive.readString(rs, "AVSResultCode"));


	    this.setCVV2ResultCode(
		ETillArchive.readString(rs, "CVV2ResultCode"));


	    this.setCAVVResultCode(
		ETillArchive.readString(rs, "CAVVResultCode"));


	    this.setMerchantOrderNumber(
		ETillArchive.readString(rs, "MerchantOrderNum"));


        // A stored null here replaces the "N" default, so update() is the only place that compares
        // this value.
        this.setPaymentDeposited(
		ETillArchive.readString(rs, "PaymentDeposited"));
	}
        catch (SQLException exception)
        {
	    // Any SQL failure while reading becomes abort 14/24001 after being logged as 5001; the
	    // finally block still closes the query.
	    if (Trace.isAnyoneTracing())
	        Trace.traceErrorOccurred( "Paymentech",
	            "PaymentechPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24001");


	    ErrorLog.logError("Paymentech", "5001", exception,
		frameworkPayment.getMerchantName(),
		frameworkPayment.getOrderNumber(),
		frameworkPayment.getTransactionNumber());
	    throw new ETillAbortOperation((short) 14, (short) 24001);
        }
	finally
	{
	    // Close the ResultSet//Statement
	    try {database.endQuery();}
	    catch (SQLException exception)
	    {
	        // A failure to close is only traced and logged as 5002, not thrown, so it neither
	        // replaces an abort raised above nor fails a load that otherwise succeeded.
	        if (Trace.isAnyoneTracing())
	        Trace.traceErrorOccurred( "Paymentech",
		"PaymentechPayment SQL Exception caught.\n\tPRC = 14\n\tSRC = 24005");


	        ErrorLog.logError("Paymentech", "5002", exception,
		    frameworkPayment.getMerchantName(),
		    frameworkPayment.getOrderNumber(),
		    frameworkPayment.getTransactionNumber());
	    }
	}


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.resurrectPayment()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Double single quotes so a value can be placed in a quoted SQL literal
    ////////////////////////////////////////////////////////////////////////
    private static String
	escapeQuotes(String value)
    {
	// A null value stays null, which the string concatenation in resurrectPayment renders as the
	// four letters null inside the quotes.
	if (value == null)
	    return null;
	// Each single quote is doubled, so ab'c becomes ab''c, which SQL reads back as ab'c inside a
	// quoted literal.
	return value.replace("'", "''");
    }


    ////////////////////////////////////////////////////////////////////////
    // Create a record in the PaymentechPayment table
    ////////////////////////////////////////////////////////////////////////
    public void
	createRecord(
	Connection connection)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.createRecord()");


	/////////////
	// Prepare the SQL insert to the PaymentechPayment table
	/////////////
	try
	{
	    String		     sqlInsert;
	    PreparedStatement pstmt;
	    int               index;


	    // Twelve columns with the three key columns first; the twelve placeholders must line up
	    // one for one with the twelve bind calls below.
	    sqlInsert =	" INSERT INTO "		+
			ETillArchive.geteTillDatabaseOwner()			+
			"."							+
			"PaymentechPayment"							+
			" ("							+
			"MerchantNumber"						+
			", "							+
			"OrderNumber"							+
			", "							+
			"PaymentNumber"							+
			", "							+
			"AuthResponseReason"						+
			", "							+
			"AuthResponseDate"						+
			", "							+
			"AuthResponseTime"						+
			", "							+
			"AuthCode"							+
			", "							+
			"AVSResultCode"							+
			", "							+
			"CVV2ResultCode"						+
			", "							+
			"CAVVResultCode"						+
			", "							+
			"MerchantOrderNum"						+
			", "							+
			"PaymentDeposited"						+
			")"							+
			" VALUES"							+
			" (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?)";


	    // The trace includes toString(), so every field value being written appears in the
	    // database-write trace.
	    if (Trace.isAnyoneTracing())
		Trace.traceDatabaseWrite("Paymentech",
		    "\n" + sqlInsert + "\n" + this.toString());


	    // The connection comes from the caller; this method closes only its own statement and
	    // neither commits nor closes the connection.
	    pstmt = connection.prepareStatement(sqlInsert);


	    ////////////
	    // Insert all values, handling null values properly
	    ////////////
	    pstmt.clearParameters();
	    // JDBC parameters are numbered from 1, and each bind below post-increments index so the
	    // order of calls alone decides the column.
	    index = 1;


	    // The key columns hold getMerchantName, getOrderNumber and getTransactionNumber, the same
	    // three values resurrectPayment, updateRecord and deleteRecord match on.
	    ETillArchive.addString(
		frameworkPayment.getMerchantName(), pstmt, index++);
	    ETillArchive.addString(
		frameworkPayment.getOrderNumber(), pstmt, index++);
	    ETillArchive.addString(
		frameworkPayment.getTransactionNumber(), pstmt, index++);
	    ETillArchive.addInteger(
		authResponseReason, pstmt, index++);
	    ETillArchive.addString(
		authResponseDate, pstmt, index++);
	    // Milliseconds to whole seconds, truncated and narrowed to int: 1234567 ms is written as
	    // 1234.
	    ETillArchive.addInteger(
		new Integer((int) (authResponseTime / 1000)), pstmt, index++);
	    ETillArchive.addString(
		authCode, pstmt, index++);
	    ETillArchive.addString(
		avsResultCode, pstmt, index++);
	    ETillArchive.addString(
		cvv2ResultCode, pstmt, index++);
	    ETillArchive.addString(
		cavvResultCode, pstmt, index++);
	    ETillArchive.addString(
		merchantOrderNumber, pstmt, index++);
        ETillArchive.addString(
        paymentDeposited, pstmt, index++);


	    // One row is inserted per call; inserting a key that already has a row is left to the
	    // database to accept or reject.
	    pstmt.executeUpdate();


	    pstmt.close();

	}
	catch (SQLException exception)
	{
	    if (Trace.isAnyoneTracing())
	        Trace.traceErrorOccurred( "Paymentech",
	            "PaymentechPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24002");


	    // Logged as 5003 with the key values in transaction, merchant, order sequence, then
	    // reported as abort 14/24002.
	    ErrorLog.logError("Paymentech", "5003", exception,
		frameworkPayment.getTransactionNumber(),
		frameworkPayment.getMerchantName(),
		frameworkPayment.getOrderNumber());


	    throw new ETillAbortOperation((short) 14, (short) 24002);
	}


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.createRecord()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Update a record in the PaymentechPayment table
    ////////////////////////////////////////////////////////////////////////
    public void
	updateRecord(
	Connection connection)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.updateRecord()");


	/////////////
	// Prepare the SQL update to the PaymentechPayment table
	/////////////
	try
	{
	    String		     sqlUpdate;
	    PreparedStatement pstmt;
	    int               index;


	    // Nine SET columns followed by three WHERE keys, twelve placeholders in all; the binds
	    // below follow the same order, so the keys go to positions 10 to 12.
	    sqlUpdate =	" UPDATE "		+
			ETillArchive.geteTillDatabaseOwner()			+
			"."							+
			"PaymentechPayment"							+
			" SET "							+
			"AuthResponseReason"						+
			"= ?, "							+
			"AuthResponseDate"						+
			"= ?, "							+
			"AuthResponseTime"						+
			"= ?, "							+
			"AuthCode"							+
			"= ?, "							+
			"AVSResultCode"							+
			"= ?, "							+
			"CVV2ResultCode"						+
			"= ?, "							+
			"CAVVResultCode"						+
			"= ?, "							+
			"MerchantOrderNum"						+
			"= ?, "							+
            "PaymentDeposited"						+
            "= ?  "							+
			" WHERE "							+
			"MerchantNumber"						+
			" = ? AND "							+
			"OrderNumber"						+
			" = ? AND "							+
			"PaymentNumber"						+
			" = ?";


	    if (Trace.isAnyoneTracing())
		Trace.traceDatabaseWrite("Paymentech",
		    "\n" + sqlUpdate + "\n" + this.toString());


	    pstmt = connection.prepareStatement(sqlUpdate);


	    ////////////
	    // Insert all values, handling null values properly
	    ////////////
	    pstmt.clearParameters();
	    index = 1;

	    ETillArchive.addInteger(
		authResponseReason, pstmt, index++);
	    ETillArchive.addString(
		authResponseDate, pstmt, index++);
	    // Same millisecond-to-second conversion as createRecord, so a restored and rewritten time
	    // keeps its value in seconds.
	    ETillArchive.addInteger(
		new Integer((int) (authResponseTime / 1000)), pstmt, index++);
	    ETillArchive.addString(
		authCode, pstmt, index++);
	    ETillArchive.addString(
		avsResultCode, pstmt, index++);
	    ETillArchive.addString(
		cvv2ResultCode, pstmt, index++);
	    ETillArchive.addString(
		cavvResultCode, pstmt, index++);
	    ETillArchive.addString(
		merchantOrderNumber, pstmt, index++);
	    ETillArchive.addString(
        paymentDeposited, pstmt, index++);
 	    // Key values are bound last to match the WHERE clause placement in the statement text.
 	    ETillArchive.addString(
		frameworkPayment.getMerchantName(), pstmt, index++);
	    ETillArchive.addString(
		frameworkPayment.getOrderNumber(), pstmt, index++);
	    ETillArchive.addString(
		frameworkPayment.getTransactionNumber(), pstmt, index++);

	    // The affected row count is not checked, so when no row matches the key nothing changes
	    // and no error is raised.
	    pstmt.executeUpdate();


	    pstmt.close();

	}
	catch (SQLException exception)
	{
	    if (Trace.isAnyoneTracing())
	        Trace.traceErrorOccurred( "Paymentech",
	            "PaymentechPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24003");


	    // Logged as 5004 and reported as abort 14/24003.
	    ErrorLog.logError("Paymentech", "5004", exception,
		frameworkPayment.getTransactionNumber(),
		frameworkPayment.getMerchantName(),
		frameworkPayment.getOrderNumber());
	    throw new ETillAbortOperation((short) 14, (short) 24003);
	}


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.updateRecord()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Delete a record in the PaymentechPayment table
    ////////////////////////////////////////////////////////////////////////
    public void
	deleteRecord(
	Connection connection)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.deleteRecord()");


	/////////////
	// Prepare the SQL delete from the PaymentechPayment table
	/////////////
	try
	{
	    String		     sqlDelete;
	    PreparedStatement pstmt;


	    sqlDelete =	" DELETE FROM "		+
			ETillArchive.geteTillDatabaseOwner()			+
			"."							+
			"PaymentechPayment"							+
			" WHERE "							+
			"MerchantNumber"						+
			" = ? AND "							+
			"OrderNumber"						+
			" = ? AND "							+
			"PaymentNumber"						+
			" = ?";


	    if (Trace.isAnyoneTracing())
		Trace.traceDatabaseWrite("Paymentech",
		    "\n" + sqlDelete + "\n" + this.toString());


	    // Unlike resurrectPayment, the key values here are bound as parameters, so no quote
	    // escaping is applied.
	    pstmt = connection.prepareStatement(sqlDelete);


	    ////////////
	    // Bind the key values
	    ////////////
	    pstmt.clearParameters();


	    // Fixed positions 1 to 3 match the three placeholders of the WHERE clause.
	    ETillArchive.addString(
		frameworkPayment.getMerchantName(), pstmt, 1);
	    ETillArchive.addString(
		frameworkPayment.getOrderNumber(), pstmt, 2);
	    ETillArchive.addString(
		frameworkPayment.getTransactionNumber(), pstmt, 3);


	    // Removes every row matching the key; matching none is not treated as an error.
	    pstmt.executeUpdate();


	    pstmt.close();

	}
	catch (SQLException exception)
	{
	    if (Trace.isAnyoneTracing())
	        Trace.traceErrorOccurred( "Paymentech",
	            "PaymentechPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24004");


	    // Logged as 5005 and reported as abort 14/24004.
	    ErrorLog.logError("Paymentech", "5005", exception,
		frameworkPayment.getTransactionNumber(),
		frameworkPayment.getMerchantName(),
		frameworkPayment.getOrderNumber());
	    throw new ETillAbortOperation((short) 14, (short) 24004);
	}


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.deleteRecord()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Approve an approve request
    ////////////////////////////////////////////////////////////////////////
    public void
	approve(com.ibm.etill.framework.cassette.ApproveRequest request,
		com.ibm.etill.framework.cassette.APIResponse response,
		PaymentechPendingOperation pendingOp)
	    throws
	ETillAbortOperation
    {
	// The cast to OrderRequest selects the private overload shared by both public approve methods;
	// autoDeposit later tells the two request kinds apart again by instanceof.
	approve((OrderRequest) request, response, pendingOp);
    }


    ////////////////////////////////////////////////////////////////////////
    // Accept payment from an account
    ////////////////////////////////////////////////////////////////////////
    public void
	approve(com.ibm.etill.framework.cassette.AcceptPaymentRequest request,
		com.ibm.etill.framework.cassette.APIResponse response,
		PaymentechPendingOperation pendingOp)
	    throws
	ETillAbortOperation
    {
	// Same path as the ApproveRequest overload; only the deposit flag lookup in autoDeposit
	// differs.
	approve((OrderRequest) request, response, pendingOp);
    }


    ////////////////////////////////////////////////////////////////////////
    // Accept payment from an account
    ////////////////////////////////////////////////////////////////////////
    private void
	approve(
	OrderRequest request,
	APIResponse response,
	PaymentechPendingOperation pendingOp)
	    throws
		ETillAbortOperation
    {
	// Order of steps: state check, amount check, new merchant order number, then authorize, which
	// commits before calling the processor; a deposit follows only if authorization left the
	// payment approved and the request asked for one.
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.approve()");


	Order			    frameworkOrder;
	PaymentechOrder	    cassetteOrder;
	PaymentechAccount	    account;
	Integer			    totalAuthAmount;
	int			    depositAmount;
	boolean			    retry;


	/////////////
	// Is the payment in the right state for the request?
	/////////////
	if ((frameworkPayment.getCurrentState() != 0)  &&
	(frameworkPayment.getCurrentState() != 4)  &&
	(frameworkPayment.getCurrentState() != 5)  &&
    (frameworkPayment.getCurrentState() != 6))
	{
	    // Approval is accepted only from states 0, 4, 5 and 6, the states named in the message; 6
	    // is the state authorize sets while a call is pending, so a retry of a pending payment
	    // passes this check.
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment Approve was requested but the payment is not in PAYMENT_RESET, PAYMENT_DECLINED, " +
		    " PAYMENT_PENDING, or PAYMENT_VOID state." +
		    "\n\tPRC    = 11" +
		    "\n\tSRC    = 205" +
		    "\n\tState  = " + frameworkPayment.getCurrentState());
	    throw new ETillAbortOperation((short) 11, (short) 205);
	}


	/////////////
	// Is this an original attempt to accept/approve the payment or is it a retry?
	/////////////
	pendingOperation = pendingOp;
	// A non-null pendingOp marks a retry and replaces whatever pendingOperation this object held,
	// so logAttempt updates that record instead of creating a new one.
	retry = false;
	if (pendingOp != null)
	    retry = true;


	/////////////
	// Get access to cassette order and account objects
	/////////////
	frameworkOrder = request.getOrder();
	// The cast requires the order's cassette order to be this cassette's order type; any other
	// type fails with ClassCastException.
	cassetteOrder = (PaymentechOrder) frameworkOrder.getCassetteOrder();
	account = cassetteOrder.getAccount();


	/////////////
	// Confirm that the amount approved is OK
	/////////////
	if (!approvalAmountOK(frameworkOrder, cassetteOrder))
	{
	    // If this was a retry, never try again because it has no chance of working
	    if (retry)
	    {
		// A retry that fails the amount check is voided as state 5 and its pending record deleted,
		// committing at once before the abort; a first attempt has no pending record and aborts
		// with the payment state unchanged.
		frameworkPayment.setCurrentState(5);
		Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
		Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
		Supervisor.getThreadCommitPoint().commit();
		pendingOperation = null;
	    }


	    // Amount too large is reported as abort 7/117 on both the first attempt and a retry.
	    throw new ETillAbortOperation((short) 7, (short) 117);
	}


	/////////////
	// Obtain a new merchant order number for this payment
	/////////////
	merchantOrderNumber = PaymentechCassetteAdmin.obtainObject().nextMerchantOrderNumber();


	/////////////
	// Approve Payment - have the Paymentech processor authorize the payment
	/////////////
	totalAuthAmount = new Integer(
	    cassetteOrder.getTotalAuthAmount() + frameworkPayment.getAmount());
	// totalAuthAmount is the order's approved total plus this payment, for example 300 already
	// approved and a 200 payment give 500; authorize stores it on the order only when the
	// processor approves.
	authorize(account, request, cassetteOrder, frameworkOrder, response, totalAuthAmount);


	/////////////
	// Did the authorization succeed and do we want it deposited?
	/////////////
	if ((frameworkPayment.getCurrentState() == 1) &&
	    autoDeposit(request))
	{
	    /////////////
	    // Deposit the approved payment
	    /////////////
	    depositAmount = depositAmount(request, frameworkPayment);
	    // Reached only when authorize ended in state 1 and the request's deposit flag is set;
	    // after a decline, void or scheduled retry the payment is left as authorize set it.
	    capturePayment(depositAmount, frameworkOrder, account, response);
	    // Queued again after capturePayment changed the state to 2, the deposit amount and the
	    // reference number.
	    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.approve()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Is this the right amount to approve?
    ////////////////////////////////////////////////////////////////////////
    private boolean
	approvalAmountOK(
	Order frameworkOrder,
	PaymentechOrder order)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.approvalAmountOK()");


	int paymentAmount;
	int approvedAmount;
	int orderAmount;
	boolean result;


	result	        = true;
	paymentAmount   = frameworkPayment.getAmount();
	approvedAmount  = order.getTotalAuthAmount();
	orderAmount     = frameworkOrder.getAmount().getAmount();


	// The approved total plus this payment must not exceed the order amount: order 1000, approved
	// 700, payment 300 passes since 1000 is not greater than 1000, while a payment of 301 fails.
	if ((paymentAmount + approvedAmount) > orderAmount)
	{
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment Approval amount too large.\n\tPRC = 7\n\tSRC = 117");
	    result = false;
	}


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.approvalAmountOK()");


	return result;
    }


    ////////////////////////////////////////////////////////////////////////
    // Change a previously approved amount; a zero amount voids the payment.
    ////////////////////////////////////////////////////////////////////////
    public void
	approveReversal(
	ApproveReversalRequest request,
	APIResponse response)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.approveReversal()");


	Order			frameworkOrder;
	PaymentechOrder	cassetteOrder;
	Amount			newAmount;
	Integer			totalAuthAmount;
	int			paymentAmount;
	int			reversalAmount;
    int         requestAmount;

	/////////////
	// Is the payment in the right state for the request?
	/////////////
	if ((frameworkPayment.getCurrentState() != 1)  &&
	    (frameworkPayment.getCurrentState() != 7))
	{
	    // Only states 1 and 7, approved and expired, may have their approved amount changed;
	    // anything else aborts with 11/205.
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment ApproveReversal was requested but the payment is not in APPROVED or EXPIRED state." +
		    "\n\tPRC    = 11" +
		    "\n\tSRC    = 205" +
		    "\n\tState  = " + frameworkPayment.getCurrentState());
	    throw new ETillAbortOperation((short) 11, (short) 205);
	}


	/////////////
	// Get access to cassette order and account objects
	/////////////
	frameworkOrder	= request.getOrder();
    cassetteOrder	= (PaymentechOrder) frameworkOrder.getCassetteOrder();
	cassetteOrder.getAccount();


	/////////////
	// Confirm that the new amount approved is OK
	/////////////
	if (!reversalAmountOK(frameworkOrder, cassetteOrder, request.getAmount().getAmount()))
	    throw new ETillAbortOperation((short) 7, (short) 117);


	/////////////
	// Remember the original payment amount
	/////////////
	paymentAmount   = frameworkPayment.getAmount();


	/////////////
	// Determine the amount left over
	/////////////
	newAmount       = request.getAmount();
 	// reversalAmount and requestAmount both read request.getAmount(), so each holds the new
 	// payment amount, not a difference.
 	reversalAmount  = newAmount.getAmount();


    /////////////
    // Set the payment to the requested amount
    /////////////
    requestAmount = request.getAmount().getAmount();
    // No processor call is made; the new amount is applied to local records only.
    frameworkPayment.setAmount(requestAmount);


	/////////////
	// Since the reversal does affect the approved amount in the order...
	// allow the order to reflect the change
	/////////////
	totalAuthAmount = new Integer(cassetteOrder.getTotalAuthAmount() - paymentAmount + requestAmount);
	// The old payment amount is swapped for the new one in the order's approved total: 900
	// approved with this payment at 400, reduced to 250, gives 900 - 400 + 250 = 750.
	cassetteOrder.setTotalAuthAmount(totalAuthAmount);


	/////////////
	// After the operation, the payment is void as long as the amount is zero
	// However, reversal of only partial amounts leaves the payment in a valid state
	/////////////
	if (reversalAmount == 0)
	    frameworkPayment.setCurrentState(5);


	////////////
	// Reversal has finished successfully...
	////////////
	response.setReturnCodes((short) 0, (short) 0);
	// A zero new amount voided the payment as state 5 above; any other amount keeps its state 1 or
	// 7. The payment is only queued here and takes effect when the commit point commits.
	Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.approveReversal()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Is this the right amount to un-approve?
    ////////////////////////////////////////////////////////////////////////
    private boolean
	reversalAmountOK(
	Order frameworkOrder,
	PaymentechOrder order,
	int newAmount)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.reversalAmountOK()");


	int paymentAmount;
	int approvedAmount;
	int orderAmount;
	boolean result;


	result	        = true;
	paymentAmount   = frameworkPayment.getAmount();
	approvedAmount  = order.getTotalAuthAmount();
	orderAmount     = frameworkOrder.getAmount().getAmount();


	// The check compares the total as it would be after the change: approved 900, this payment
	// 400, order 1000 and new amount 500 gives 900 - 400 + 500 = 1000, which passes, while 501
	// fails.
	if (((approvedAmount - paymentAmount) + newAmount) > orderAmount)
	{
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment Approval amount too large.\n\tPRC = 7\n\tSRC = 117");
	    result = false;
	}


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.reversalAmountOK()");


	return result;
    }


    ////////////////////////////////////////////////////////////////////////
    // Expire payment
    ////////////////////////////////////////////////////////////////////////
    public void
	approvalExpiration(
	ApprovalExpirationRequest request,
	APIResponse response)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.approvalExpiration()");


	Order			frameworkOrder;
	PaymentechOrder	cassetteOrder;


	/////////////
	// Is the payment in the right state for the request?
	/////////////
	if (frameworkPayment.getCurrentState() != 1)
	{
	    // Only an approved payment in state 1 can expire; the trace text uses RC where the other
	    // messages say SRC, with the same 11/205 abort.
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment ApprovalExpiration was requested but the payment is not in PAYMENT_APPROVED state." +
		    "\n\tPRC    = 11" +
		    "\n\tRC     = 205" +
		    "\n\tState  = " + frameworkPayment.getCurrentState());
	    throw new ETillAbortOperation((short) 11, (short) 205);
	}


	/////////////
	// Get access to cassette order and account objects
	/////////////
	frameworkOrder      = request.getOrder();
	// The cast still fails with ClassCastException for a foreign cassette order, even though the
	// order and account are not used further.
	cassetteOrder	= (PaymentechOrder) frameworkOrder.getCassetteOrder();
	cassetteOrder.getAccount();


	/////////////
	// Expire the payment
	/////////////
	frameworkPayment.setCurrentState(7);


	////////////
	// Expiration has finished successfully...
	////////////
	response.setReturnCodes((short) 0, (short) 0);
	// State 7 is then accepted by approveReversal but rejected by deposit and by another
	// expiration, which both require state 1.
	Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.approvalExpiration()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Deposit payment
    ////////////////////////////////////////////////////////////////////////
    public void
	deposit(
	DepositRequest request,
	APIResponse response)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.deposit()");


	Order			frameworkOrder;
	PaymentechOrder	cassetteOrder;
	PaymentechAccount	account;
	int			depositAmount;


	/////////////
	// Is the payment in the right state for the request?
	/////////////
	if (frameworkPayment.getCurrentState() != 1)
	{
	    // Deposit requires state 1; a payment already deposited (2) or expired (7) aborts with
	    // 11/205.
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment Deposit was requested but the payment is not in PAYMENT_APPROVED state." +
		    "\n\tPRC    = 11" +
		    "\n\tSRC    = 205" +
		    "\n\tState  = " + frameworkPayment.getCurrentState());
	    throw new ETillAbortOperation((short) 11, (short) 205);
	}


	/////////////
	// Get access to cassette order and account objects
	/////////////
	frameworkOrder      = request.getOrder();
	cassetteOrder	= (PaymentechOrder) frameworkOrder.getCassetteOrder();
	account	        = cassetteOrder.getAccount();


	/////////////
	// Deposit the payment
	/////////////
	depositAmount = request.getAmount().getAmount();


	/////////////
	// Is the deposit amount less than or equal to the payment amount?
	/////////////
	if (depositAmount > frameworkPayment.getAmount())
	{
	    // The deposit may equal but not exceed the payment amount: a 500 payment accepts a deposit
	    // of 500 and rejects 501 with abort 7/10016.
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment: Deposit amount that was requested is greater than the payment amount." +
		    "\n\tPRC    = 7" +
		    "\n\tSRC    = 10016");
	    throw new ETillAbortOperation((short) 7, (short) 10016);
	}


	/////////////
	// It is OK to attempt to deposit and capture the payment
	/////////////
	capturePayment(depositAmount, frameworkOrder, account, response);
	// capturePayment already queued the batch; the payment with its new state 2 and deposit amount
	// is queued here.
	Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.deposit()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Reverse the deposit and return the payment to the approved state
    ////////////////////////////////////////////////////////////////////////
    public void
	depositReversal(
	DepositReversalRequest request,
	APIResponse response)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.depositReversal()");


	Order			frameworkOrder;
	PaymentechOrder	cassetteOrder;
	PaymentechAccount	account;
	Batch			batch;


	/////////////
	// Is the payment in the right state for the request?
	/////////////
	if (frameworkPayment.getCurrentState() != 2)
	{
	    // Only a deposited payment in state 2 can have its deposit reversed.
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment DepositReversal was requested but the payment is not in PAYMENT_DEPOSITED state." +
		    "\n\tPRC    = 11" +
		    "\n\tSRC    = 205" +
		    "\n\tState  = " + frameworkPayment.getCurrentState());
	    throw new ETillAbortOperation((short) 11, (short) 205);
	}


	/////////////
	// Get access to cassette order and account objects
	/////////////
	frameworkOrder  = request.getOrder();
	cassetteOrder	= (PaymentechOrder) frameworkOrder.getCassetteOrder();
	account         = cassetteOrder.getAccount();


	/////////////
	// Remove payment from batch and its deposit amount and set its state to approved
	/////////////
	batch = account.retrieveBatch(frameworkPayment);
	// The batch the account returns for this payment loses it, the deposit amount is zeroed and
	// the state goes back to 1, so deposit can run again; merchantOrderNumber and the reference
	// number are kept.
	batch.removePayment(frameworkPayment);
	frameworkPayment.setDepositAmount(0);
	frameworkPayment.setCurrentState(1);


	////////////
	// Deposit reversal was successful
	////////////
	response.setReturnCodes((short) 0, (short) 0);
	// The batch and the payment are both queued so the removal and the state change are committed
	// together by the commit point.
	Supervisor.getThreadCommitPoint().addToUpdateList(batch);
	Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.depositReversal()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Capture payment amount
    ////////////////////////////////////////////////////////////////////////
    private void
	capturePayment(
	int amount,
	Order frameworkOrder,
	PaymentechAccount account,
	APIResponse response)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.capturePayment()");


	Batch batch;


	////////////
	// Capture payment by depositing into an account's batch
	////////////

	///////////
	// The reference number is set to be the merchant order number
	///////////
	frameworkPayment.setReferenceNumber(merchantOrderNumber);
	// No processor call is made: capture means setting state 2 and adding the payment to the batch
	// the account selects for the order, with the reference number set to the merchant order
	// number.
	frameworkPayment.setDepositAmount(amount);
	frameworkPayment.setCurrentState(2);
	batch = account.selectBatch(frameworkOrder);
	batch.addPayment(frameworkPayment);
	// Only the batch is queued here; each caller queues the payment itself after this returns.
	Supervisor.getThreadCommitPoint().addToUpdateList(batch);


	////////////
	// Capture was successful
	////////////
	response.setReturnCodes((short) 0, (short) 0);


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.capturePayment()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Close payment
    ////////////////////////////////////////////////////////////////////////
    public void
	closePayment()
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.closePayment()");


	/////////////
	// Is the payment in the right state for the request?
	/////////////
	if (frameworkPayment.getCurrentState() != 2)
	{
	    // A payment not in state 2 is logged as 5006 with merchant, batch, order, transaction and
	    // state, then rejected with ETillCassetteException, which must be unchecked since this
	    // method declares no exceptions.
	    Vector parms;


	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment ClosePayment was requested but the payment is not in PAYMENT_DEPOSITED state." +
		    "\n\tPRC    = 11" +
		    "\n\tSRC    = 205" +
		    "\n\tState  = " + frameworkPayment.getCurrentState());


	    parms = new Vector();
	    parms.addElement(frameworkPayment.getMerchantName());
	    parms.addElement(frameworkPayment.getBatchNumber());
	    parms.addElement(frameworkPayment.getOrderNumber());
	    parms.addElement(frameworkPayment.getTransactionNumber());
	    parms.addElement(Integer.toString(frameworkPayment.getCurrentState()));


	    ErrorLog.log("Paymentech", "5006", parms);
	    throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", "5006", parms));
	}


	/////////////
	// Close the payment
	/////////////
	frameworkPayment.setCurrentState(3);
	// Closing moves the payment to state 3, which none of the other requests here accept.
	Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.closePayment()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Setup the pending operation object - either add for the record
    // for the first time or update the record
    ////////////////////////////////////////////////////////////////////////
    private void
	logAttempt(
	PaymentechAccount account,
	Order frameworkOrder,
	APIRequest apiRequest)
	    throws
		ETillAbortOperation
    {


	// Everything queued here, including the payment in state 6 and the order moved to 4 by
	// authorize, is committed before authorize calls the processor, so the pending state and
	// pending-operation record are stored ahead of the call.
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.logAttempt()");


	//////////////
	// Store the pending operation in the database.
	// If we have a pending operation object, this is a retry and we should
	// update the number of attempts, etc.
	//////////////
	if (pendingOperation == null)
	{
	    // First attempt: a new pending-operation record holding the merchant number, account
	    // number, order, transaction and the original request, queued for creation.
	    pendingOperation = new PaymentechPendingOperation(
		frameworkPayment.getMerchantNumber(),
		account.getAccountNumber(),
		frameworkPayment.getOrderNumber(),
		frameworkPayment.getTransactionNumber(),
		apiRequest);
	    Supervisor.getThreadCommitPoint().addToCreateList(pendingOperation);
	}
	else
	{
	    // Retry: the existing record's retry information is updated and queued for update instead
	    // of a second record being created.
	    pendingOperation.updateRetryInfo();
	    Supervisor.getThreadCommitPoint().addToUpdateList(pendingOperation);
	}


	//////////////
	// Update the payment record, too
	//////////////
	if (frameworkPayment.isNewTransaction())
	    Supervisor.getThreadCommitPoint().addToCreateList(frameworkPayment);
	else
	    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
	// Cleared right after queueing, so a payment is queued for creation only once and every later
	// attempt updates its row.
	frameworkPayment.setNewTransaction(false);


	/////////////
	// Update the order
	/////////////
	Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);


	//////////////
	// Commit the records
	//////////////
	Supervisor.getThreadCommitPoint().commit();


	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.logAttempt()");
    }


    ////////////////////////////////////////////////////////////////////////
    // Is auto deposit set?
    ////////////////////////////////////////////////////////////////////////
    private boolean
	autoDeposit(OrderRequest orderRequest)
    {
	boolean result;


	// Defaults to false; only AcceptPaymentRequest and ApproveRequest carry a deposit flag, so any
	// other OrderRequest never deposits automatically.
	result = false;


	if (orderRequest instanceof AcceptPaymentRequest)
	    result = ((AcceptPaymentRequest) orderRequest).getDepositFlag();
	else
	{
	    if (orderRequest instanceof ApproveRequest)
		result = ((ApproveRequest) orderRequest).getDepositFlag();
	}


	return result;
    }


    ////////////////////////////////////////////////////////////////////////
    // Compute deposit amount
    ////////////////////////////////////////////////////////////////////////
    private int
	depositAmount(OrderRequest orderRequest, Payment frameworkPaymentValue)
    {
	int depositAmount;


	// A PaymentTransactionRequest supplies its own amount; any other request deposits the full
	// payment amount.
	if (orderRequest instanceof PaymentTransactionRequest)
	{
	    PaymentTransactionRequest paymentRequest = (PaymentTransactionRequest) orderRequest;
	    depositAmount = paymentRequest.getAmount().getAmount();
	}
	else
	    depositAmount = frameworkPaymentValue.getAmount();


	return depositAmount;
    }


    ////////////////////////////////////////////////////////////////////////
    // authorize
    ////////////////////////////////////////////////////////////////////////
    private void
	authorize(
	PaymentechAccount account,
	APIRequest request,
	PaymentechOrder cassetteOrder,
	Order frameworkOrder,
	APIResponse response,
	Integer totalAuthAmount)
	    throws
		ETillAbortOperation
    {
	// Sets the payment to pending, logs and commits the attempt, calls the account, then maps the
	// returned code to new payment and order states, response codes and the fate of the pending
	// record.
	short returnCode;
	int saveOrderState;


	//////////////
	// Mark the payment pending while it is authorized
	//////////////
	frameworkPayment.setCurrentState(6);


	// Save the order status
	// Prevent the order from going to bogus states
	saveOrderState = frameworkOrder.getCurrentState();
	// The order state to restore afterwards is saved; an order already in 4 is left at 4 and
	// restored to 2, otherwise it is moved to 4 and restored to its old value, so an order in 1
	// goes to 4 and back to 1.
	if (saveOrderState == 4)
	    saveOrderState = 2;
	else
	    frameworkOrder.setCurrentState(4);


	// Log the attempt
	logAttempt(account, frameworkOrder, request);


	//////////////
	// Call the processor to actually approve the payment
	//////////////
	try
	{
	    // logAttempt ran before this try, so an abort from it escapes authorize uncaught with the
	    // payment left in state 6; only aborts from the account call are caught below.
	    returnCode = account.authorizePayment(this);
	    switch (returnCode)
	    {
	        ////////////
	        // Paymentech Success
	        ////////////
	        case 0:


		    //////////////
		    // A null totalAuthAmount leaves the order's approved total unchanged
		    //////////////
		    if (totalAuthAmount != null)
		    {
			// Update the amount ONLY if the processor approved the payment
			cassetteOrder.setTotalAuthAmount(totalAuthAmount);
			// The order is queued here in addition to the finally block, which queues it again on
			// every path.
			Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
		    }
		    // Employ the reference number field in the payment to store the merchant order number...
		    frameworkPayment.setReferenceNumber(merchantOrderNumber);
		    // Approved: state 1, with the approve time and authResponseTime both taken from the
		    // millisecond clock, the latter later stored in seconds.
		    frameworkPayment.setCurrentState(1);
		    frameworkPayment.setApproveTime(System.currentTimeMillis(), false);
		    this.setAuthResponseTime(System.currentTimeMillis());


		    frameworkOrder.setCurrentState(saveOrderState); // Reset the order status to what it was before
		    response.setReturnCodes((short) 0, (short) 0);
		    // The pending record is queued for deletion and the field cleared, so a later approve
		    // on this object logs a fresh attempt.
		    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
		    pendingOperation = null;


		    break;


	        ////////////
	        // Declined
	        ////////////
	        case 1041:


		    // Declined payments go to state 4, which approve accepts again, and the response
		    // carries 34/1041.
		    frameworkPayment.setCurrentState(4);   // Mark decline
		    frameworkOrder.setCurrentState(saveOrderState);	    // Reset the order status to what it was before
		    response.setReturnCodes((short) 34, (short) 1041);
		    if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred( "Paymentech",
			    "PaymentechPayment Payment authorization declined. \n" +
			    "AuthResponseReason = " + authResponseReason + "\n\tPRC = 34" +
			    "\n\tSRC = 1041");


		    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
		    pendingOperation = null;


		    //////////////
		    // Don't add to the timers for a declined payment
		    //////////////

		    break;


	        ////////////
	        // Communication errors = Retry if attempts remain
	        ////////////
	        case 30000:
	        case 30002:
	        case 30003:
	        case 30005:
	        case 30006:
	        case 30007:
	        case 30008:
	        {
		    // True means another attempt was queued: the payment stays in 6, the order stays in 4,
		    // pendingOperation is kept and the response carries 1/205.
		    boolean retry = pendingOperation.addOperationToTimerQueue();
		    if (retry)
		    {
			response.setReturnCodes((short) 1, (short) 205);
			if (Trace.isAnyoneTracing())
			    Trace.traceErrorOccurred( "Paymentech",
				"PaymentechPayment:  Payment Auhtorization communication error occurred. The operation will be retried later.  " +
				"\n\tPRC = 1" +
				"\n\tSRC = 205" +
				"\n\tPaymentechNetworkException returnCode = " + returnCode);
		    }
		    else
		    {
			// No attempts left: the payment is voided, the order restored and the response carries
			// 12 with the processor's own code as secondary; on this path the pending record is
			// not queued for deletion and the field keeps its value.
			response.setReturnCodes((short) 12, returnCode);
			frameworkPayment.setCurrentState(5);
			frameworkOrder.setCurrentState(saveOrderState);   // Reset the order status to what it was before
			if (Trace.isAnyoneTracing())
			    Trace.traceErrorOccurred( "Paymentech",
				"PaymentechPayment Payment authorization communication error occurred. " +
				"\n\tPRC = 12" +
				"\n\tSRC = " + returnCode);
		    }


		    break;
	        }


	        ////////////
	        // Connection failure = fatal, no retry
	        ////////////
	        case 30001:


		    // A connection failure is not retried: void, order restored, response 12/30001 and the
		    // pending record deleted.
		    frameworkPayment.setCurrentState(5);
		    frameworkOrder.setCurrentState(saveOrderState);   // Reset the order status to what it was before
		    response.setReturnCodes((short) 12, (short) 30001);
		    if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred( "Paymentech",
			    "PaymentechPayment Payment authorization connection failure. \n" +
			    "\tPRC = 12" +
			    "\n\tSRC = 30001");


		    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
		    pendingOperation = null;

		    break;


	        ////////////
	        // Message format error = fatal, no retry
	        ////////////
	        case 30010:


		    // A message format error is not retried either: void, order restored, response
		    // 15/30010 and the pending record deleted.
		    frameworkPayment.setCurrentState(5);
		    frameworkOrder.setCurrentState(saveOrderState);   // Reset the order status to what it was before
		    response.setReturnCodes((short) 15, (short) 30010);
		    if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred( "Paymentech",
			    "PaymentechPayment Payment authorization message format error. \n" +
			    "\tPRC = 15" +
			    "\n\tSRC = 30010");


		    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
		    pendingOperation = null;

		    break;


	        ////////////
	        // Anything else is unexpected
	        ////////////
	        default:
		    // Any code not listed above, including non-zero ones, voids the payment with response
		    // 15/4.
		    frameworkPayment.setCurrentState(5);
		    frameworkOrder.setCurrentState(saveOrderState);   // Reset the order status to what it was before
		    response.setReturnCodes((short) 15, (short) 4);
		    if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred( "Paymentech",
			    "PaymentechPayment Payment authorization received an unexpected return code. " +
			    "\n\tPRC = 15" +
			    "\n\tSRC = 4");


		    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
		    pendingOperation = null;


		    break;
	    }
	}
	catch (ETillAbortOperation e)
	{
	    // An abort from the account call voids the payment and copies the abort's own codes into
	    // the response instead of rethrowing, so authorize returns normally.
	    frameworkPayment.setCurrentState(5);
	    frameworkOrder.setCurrentState(saveOrderState);	    // Reset the order status to what it was before
	    response.setReturnCodes(e.getPrimaryRC(), e.getSecondaryRC());
	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment Payment authorization received an unexpected return code. " +
		    "\n\tPRC = " + e.getPrimaryRC() +
		    "\n\tSRC = " + e.getSecondaryRC() );


	    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
	    pendingOperation = null;


	    // This return still runs the finally block below before leaving the method.
	    return;
	}
	finally
	{
	    // Update the payment and order because they got changed...
	    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
	    // Runs on every path, including the return from the catch, so the payment and order are
	    // always queued for update; nothing here commits them.
	    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
	}
    }


    ////////////////////////////////////////////////////////////////////////
    // After a response is received via RFR communications with the processor
    // we need to update the results into this payment object
    ////////////////////////////////////////////////////////////////////////
    public boolean
	update(PaymentechRFRResponse rfrResponse)
	    throws
		ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry( "Paymentech",
		"PaymentechPayment.update()");


	// Every value read from the response is looked up by this payment's merchantOrderNumber.
	boolean result = true;


	////////////////
	// Determine if the payment is deposited
	////////////////
	paymentDeposited = rfrResponse.getDepositFlag(merchantOrderNumber);
	// A null flag would throw from equals here; any value other than "N" takes the deposited
	// branch.
	if (paymentDeposited.equals("N"))
	{
	    String	reasonCode;
	    Vector	parms;
	    result	= false;


	    // PaymentDeposited = 'N'
	    reasonCode = rfrResponse.getResponseReasonCode(merchantOrderNumber);


	    ////////////////
	    // Log the "not deposited" information
	    ////////////////
	    parms = new Vector();
	    // Logged as 5007 with the reason code, merchant, batch, order, transaction and merchant
	    // order number; the processor fields keep their old values and the method returns false.
	    parms.addElement(reasonCode);
	    parms.addElement(frameworkPayment.getMerchantName());
	    parms.addElement(frameworkPayment.getBatchNumber());
	    parms.addElement(frameworkPayment.getOrderNumber());
	    parms.addElement(frameworkPayment.getTransactionNumber());
	    parms.addElement(merchantOrderNumber);
	    ErrorLog.log("Paymentech", "5007", parms);

	    if (Trace.isAnyoneTracing())
		Trace.traceErrorOccurred( "Paymentech",
		    "PaymentechPayment: RFR indicates that the following Payment was not deposited:" +
		    "\n\tReasonCode  = " + reasonCode +
		    "\n\tMerchantNum = " + frameworkPayment.getMerchantName() +
		    "\n\tBatchNum    = " + frameworkPayment.getBatchNumber() +
		    "\n\tOrderNum    = " + frameworkPayment.getOrderNumber() +
		    "\n\tPaymentNum  = " + frameworkPayment.getTransactionNumber() +
		    "\n\tMerOrderNum = " + merchantOrderNumber);

	}
	else
	{
	    // Payment was deposited
	    authCode        = rfrResponse.getAuthCode(merchantOrderNumber);
	    // new Integer parses the reason code text and throws NumberFormatException for empty or
	    // non-numeric text, before the fields below are set.
	    authResponseReason   = new Integer(rfrResponse.getResponseReasonCode(merchantOrderNumber));
	    authResponseDate   = rfrResponse.getResponseDate(merchantOrderNumber);
	    avsResultCode   = rfrResponse.getAVSResponseCode(merchantOrderNumber);
	    cvv2ResultCode  = rfrResponse.getCardSecResponseCode(merchantOrderNumber);
	    cavvResultCode  = rfrResponse.getCAVVResponseCode(merchantOrderNumber);
	}


	// The payment is queued on both branches; the result is true only when the response marked it
	// deposited.
	Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit( "Paymentech",
		"PaymentechPayment.update()");


	return result;
    }


    ////////////////////////////////////////////////////////////////////////
    // Get functions
    ////////////////////////////////////////////////////////////////////////
    public com.ibm.etill.framework.payapi.Payment
	getFrameworkPayment()
    {
	return frameworkPayment;
    }


    public Integer
	getAuthResponseReason()
    {
	return authResponseReason;
    }


    public String
	getAuthResponseDate()
    {
	return authResponseDate;
    }


    public long
	getAuthResponseTime()
    {
	// Milliseconds, not the seconds value stored in the database.
	return authResponseTime;
    }


    public String
	getAuthCode()
    {
	return authCode;
    }


    public String
	getAVSResultCode()
    {
	return avsResultCode;
    }


    public String
	getCVV2ResultCode()
    {
	return cvv2ResultCode;
    }


    public String
	getACVVResultCode()
    {
	return cavvResultCode;
    }


    public String
	getMerchantOrderNumber()
    {
	return merchantOrderNumber;
    }


    public String
	getPaymentDepsoited()
    {
	return paymentDeposited;
    }


    ////////////////////////////////////////////////////////////////////////
    // Set functions
    ////////////////////////////////////////////////////////////////////////
    public void
	setAuthResponseReason(Integer value)
    {
	authResponseReason = value;
    }


    public void
	setAuthResponseReason(String value)
    {
	// Null or empty text gives null, meaning not set; otherwise the text is parsed, so "042"
	// becomes 42 and "12a" throws NumberFormatException.
	if ((value != null) && (value.length() > 0))
	    authResponseReason = new Integer(value);
	else
	    authResponseReason = null;
    }


    public void
	setAuthResponseDate (String value)
    {
	authResponseDate = value;
    }


    public void
	setAuthResponseTime(long value)
    {
	// Expects milliseconds; resurrectPayment and authorize both pass milliseconds, and the row
	// methods divide by 1000.
	authResponseTime = value;
    }


    public void
	setAuthCode(String value)
    {
	authCode = value;
    }


    public void
	setAVSResultCode(String value)
    {
	avsResultCode = value;
    }


    public void
	setCVV2ResultCode(String value)
    {
	cvv2ResultCode = value;
    }


    public void
	setCAVVResultCode(String value)
    {
	cavvResultCode = value;
    }


    public void
	setMerchantOrderNumber(String value)
    {
	merchantOrderNumber = value;
    }


    public void
	setPaymentDeposited(String value)
    {
	paymentDeposited = value;
    }


    ////////////////////////////////////////////////////////////////////////
    // toString
    ////////////////////////////////////////////////////////////////////////
    public String
	toString()
    {
	// Used in the database-write traces of createRecord, updateRecord and deleteRecord; it calls
	// frameworkPayment's getters, so frameworkPayment must not be null.
	return
	    "MerchantName      = " + frameworkPayment.getMerchantName() + "\n" +
	    "OrderNumber       = " + frameworkPayment.getOrderNumber() +  "\n" +
	    "TransactionNumber = " + frameworkPayment.getTransactionNumber() + "\n" +
	    "authResponseReason= " + authResponseReason  + "\n" +
	    "authResponseDate  = " + authResponseDate + "\n" +
	    "authResponseTime  = " + authResponseTime + "\n" +
	    "authCode          = " + authCode + "\n" +
	    "avsResultCode     = " + avsResultCode + "\n" +
	    "cvv2ResultCode    = " + cvv2ResultCode + "\n" +
	    "cavvResultCode    = " + cavvResultCode + "\n" +
	    "merchantOrderNum  = " + merchantOrderNumber + "\n" +
        "paymentDeposited  = " + paymentDeposited + "\n";
    }
}
