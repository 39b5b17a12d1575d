/*
 * Holds the VisaNet cassette's view of one framework batch. The extra settlement fields live in
 * the VisaNetBatch table, keyed by merchant name and batch number. A new batch takes the merchant
 * account's next batch sequence number, while the second constructor reloads an existing batch
 * from its stored row. batchClose checks the state and item count, records a pending operation and
 * commits it through logAttempt, then passes this batch to the account's settleBatch and maps the
 * returned code onto batch state, batch status and response codes. An out-of-balance result leaves
 * the batch in the form batchPurge requires, and batchDelete needs a closed, empty batch. Payments
 * and credits are reached from their keys through retrieveBatchPayment and retrieveBatchCredit,
 * which also feed the item count and amount totals.
 */
package com.ibm.etill.visanetcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements the framework's cassette batch contract for VisaNet. It holds its cassette, framework
 * batch and merchant account, plus the settlement reply and error fields that createRecord,
 * updateRecord and resurrectBatch keep in step with one database row.
 */
final public class VisaNetBatch implements CassetteBatch, VisaNetConstants, VisaNetReturnCodes
{
    private static String Copyright()
    {
        return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
    }

    private VisaNetCassette    cassette               = null;

    /**
     * The framework batch supplies the key values (merchant name, batch number, account number)
     * and the state and status codes used throughout; both constructors look up the account from
     * those keys.
     */
    private Batch              frameworkBatch         = null;
    private VisaNetAccount     cassetteAccount        = null;

    /**
     * Only resurrectBatch or setCurrencyCode assign this, so a batch built by the first
     * constructor holds null until a setter runs.
     */
    private Integer            currencyCode           = null;
    /**
     * Written by batchClose on each attempt that passes its checks, as four digits: month then
     * day, each zero-padded, using the US locale.
     */
    private String             batchTransDate         = null;

    /**
     * Sequence number taken from the account and kept as a string; both constructors ensure it is
     * set, and the restoring path also trims it.
     */
    private String             vitalBatchNumber       = null;
    /**
     * Settlement reply and error details; in this class only resurrectBatch and the setters assign
     * them, and batchClose reads batchRspCode only for its trace text.
     */
    private String             batchRspCode           = null;
    private String             batchRspText           = null;
    private String             batchErrorType         = null;
    private String             errorRecordNum         = null;
    private String             errorRecordType        = null;
    private String             errorFieldNum          = null;
    private String             errorData              = null;
    /**
     * Set true by the finally block of batchClose once settlement has been attempted; the checks
     * that throw before that block leave it unchanged. batchPurge requires it to be true.
     */
    private Boolean            closeRequested         = new Boolean( false );

    /**
     * Pending operation for a close in progress. batchClose adopts the one passed in, and
     * logAttempt creates one when this is null. The queued-retry path keeps it so the timer can
     * hand it back.
     */
    private VisaNetPendingOperation pendingOperation  = null;


    /**
     * Creates a new batch for the framework batch, taking the next batch sequence
     * number from the merchant's account and allowing close and purge.
     *
     * @param cassette - the cassette that owns this batch
     * @param frameworkBatch - the framework batch this batch belongs to
     * @param protocolData - the protocol data of the request
     */
    public VisaNetBatch( VisaNetCassette    cassette,
                         Batch frameworkBatch,
                         ParameterTable         protocolData )
    {
        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.VisaNetBatch()" );

        this.cassette             = cassette;
        this.frameworkBatch       = frameworkBatch;

        // Looks up the merchant's account by merchant name and account number; the sequence number
        // below comes from it.
        this.cassetteAccount      =  VisaNetAccount.retrieveAccount( this.frameworkBatch.getMerchantName(),
                this.frameworkBatch.getAccountNumber() );

        // Each new batch takes the account's next sequence value; the other settlement fields stay
        // null until settlement or the setters fill them.
        this.vitalBatchNumber        = String.valueOf( cassetteAccount.getNextBatchSequenceNum() );
        // A new batch starts both closable and purgeable; the successful and duplicate-batch
        // outcomes of batchClose later turn purge off.
        this.frameworkBatch.setCloseAllowed( true );
        this.frameworkBatch.setPurgeAllowed( true );

        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.VisaNetBatch()" );
    }

	/**
	 * Restores an existing batch from its database record.
	 */
	public VisaNetBatch( VisaNetCassette cassette, Batch frameworkBatch ) throws
            ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.VisaNetBatch()" );

		this.cassette             = cassette;
		this.frameworkBatch       = frameworkBatch;

		// The account is loaded before resurrectBatch runs because that method draws a fresh
		// sequence number from it when the stored one is null.
		this.cassetteAccount      =  VisaNetAccount.retrieveAccount( this.frameworkBatch.getMerchantName(),
																	 this.frameworkBatch.getAccountNumber() );
        resurrectBatch();

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.VisaNetBatch()" );
	}

	/**
	 * Returns the cassette given to the constructor.
	 */
	public Cassette cassette()
	{
		return this.cassette;
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal.
	private static String escapeQuotes( String value )
	{
		// Null passes through unchanged. For example, a'b becomes a''b, so the value stays a
		// single SQL string literal inside resurrectBatch's query.
		return value == null ? null : value.replace( "'", "''" );
	}

    /**
     * Loads the stored settlement fields for this merchant and batch number into this object. No
     * matching row gives 14/22001 and a query failure gives 14/22002, each logged before it is
     * thrown.
     */
    private void resurrectBatch() throws ETillAbortOperation
    {
        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.resurrectBatch()" );

        // The query is built by concatenation, so both key values pass through escapeQuotes first.
        String sqlSelect =
            " SELECT * FROM "       + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetBatch" +
            " WHERE "               + "MerchantNumber"                     + " = "   + "'" + escapeQuotes( frameworkBatch.getMerchantName() )       + "'" +
            " AND "                 + "BatchNumber"                        + " = "   + "'" + escapeQuotes( frameworkBatch.getBatchNumber() )        + "'";


        try
        {
            ETillArchive database = new ETillArchive();

            try
            {
                if ( Trace.isAnyoneTracing() )
                    Trace.traceDatabaseRead( "VisaNet", "\n" + sqlSelect );

                ResultSet rs = database.beginQuery( sqlSelect );

                // Only the first matching row is read; any further rows are ignored.
                if ( rs.next() )
                {
                    currencyCode         = ETillArchive.readInteger( rs, "CurrencyCode"   );
                    batchTransDate       = ETillArchive.readString ( rs, "BatchTransDate" );
                    vitalBatchNumber     = ETillArchive.readString( rs, "VitalBatchNumber" );
					closeRequested       = ETillArchive.readBoolean( rs, "CloseRequested" );
					batchRspCode         = ETillArchive.readString( rs, "BatchRspCode" );
					batchRspText         = ETillArchive.readString( rs, "BatchRspText" );
					batchErrorType       = ETillArchive.readString( rs, "BatchErrorType" );
					errorRecordNum       = ETillArchive.readString( rs, "ErrorRecordNum" );
					errorRecordType      = ETillArchive.readString( rs, "ErrorRecordType" );
					errorFieldNum        = ETillArchive.readString( rs, "ErrorFieldNum" );
					errorData            = ETillArchive.readString( rs, "ErrorData" );

                    // A row with no stored sequence number takes a fresh one from the account.
                    // This keeps vitalBatchNumber non-null, so the trim below always has a value
                    // to work on.
                    if ( this.vitalBatchNumber == null )
				    {
						this.vitalBatchNumber = String.valueOf( cassetteAccount.getNextBatchSequenceNum() );
				    }
					// always trim the batch number
					vitalBatchNumber = vitalBatchNumber.trim();

                }  // end if
                else
                {
					if ( Trace.isAnyoneTracing() )
						Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Batch resurrection failed.\n\tPRC = 14\n\tSRC = 22001" );

					ErrorLog.logError( "VisaNet", "3000",
									   null, frameworkBatch.getMerchantName(),
									   frameworkBatch.getBatchNumber() );

					// This throw sits inside the outer try, but that try catches only
					// SQLException, so it reaches the caller as 14/22001 after endQuery has run.
					throw new ETillAbortOperation( ( short ) 14,
												   ( short ) 22001 );
				}
			}
			finally
			{
				// Runs on every path, including the not-found throw, so the query is always ended.
				database.endQuery();
			}
		}
		catch ( SQLException exception )
		{
			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch SQLException caught.\n\tPRC = 14\n\tSRC = 22002" );

			ErrorLog.logError( "VisaNet", "3001",
							   exception, frameworkBatch.getMerchantName(),
							   frameworkBatch.getBatchNumber() );

			throw new ETillAbortOperation( ( short ) 14,
										   ( short ) 22002 );
		}

        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.resurrectBatch()" );
    }

    /**
     * Thirteen columns and thirteen placeholders. createRecord binds them in exactly this order,
     * so adding a column means changing both lists and the binding code together.
     */
    private static String sqlInsert =
	    " INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetBatch" +
	    " (" + "MerchantNumber"     + ", " +
	    "BatchNumber"               + ", " +
	    "CurrencyCode"              + ", " +
	    "BatchTransDate"            + ", " +
	    "VitalBatchNumber"          + ", " +
	    "CloseRequested"            + ", " +
	    "BatchRspCode"              + ", " +
	    "BatchRspText"              + ", " +
	    "BatchErrorType"            + ", " +
	    "ErrorRecordNum"            + ", " +
	    "ErrorRecordType"           + ", " +
	    "ErrorFieldNum"             + ", " +
		"ErrorData" +
		") " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

	/**
	 * Inserts this batch as a new row on the caller's connection without committing. A SQL failure
	 * is logged as 3002 and rethrown as 14/22003.
	 */
	public void createRecord( Connection connection ) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.createRecord()" );

		try
		{
            if ( Trace.isAnyoneTracing() )
                Trace.traceDatabaseWrite( "VisaNet", "\n" + sqlInsert + "\n" + toString() );

			PreparedStatement statement = connection.prepareStatement( sqlInsert );

			statement.clearParameters();

			int index = 1;

			// The merchant name fills the MerchantNumber column, matching the key that
			// resurrectBatch, updateRecord and deleteRecord search on.
			ETillArchive.addString( frameworkBatch.getMerchantName(), statement, index++ );
			ETillArchive.addString( frameworkBatch.getBatchNumber(), statement, index++ );

			// The shared index counter keeps each value on its own placeholder; fields still null
			// are handed to the ETillArchive helpers as they are.
			ETillArchive.addInteger( this.currencyCode , statement, index++ );
	    	ETillArchive.addString( batchTransDate, statement, index++ );
	    	ETillArchive.addString( this.vitalBatchNumber , statement, index++ );

	    	ETillArchive.addBoolean( this.closeRequested , statement, index++ );
	    	ETillArchive.addString( this.batchRspCode , statement, index++ );
	    	ETillArchive.addString( this.batchRspText , statement, index++ );
	    	ETillArchive.addString( this.batchErrorType , statement, index++ );
	    	ETillArchive.addString( this.errorRecordNum , statement, index++ );
	    	ETillArchive.addString( this.errorRecordType , statement, index++ );
	    	ETillArchive.addString( this.errorFieldNum , statement, index++ );
	    	ETillArchive.addString( this.errorData , statement, index++ );

			statement.executeUpdate();
			statement.close();
		}
		catch ( SQLException exception )
		{
			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VitalBatch SQLException caught.\n\tPRC = 14\n\tSRC = 22003" );

			ErrorLog.logError( "VisaNet", "3002",
							   exception, frameworkBatch.getMerchantName(),
							   frameworkBatch.getBatchNumber() );

			throw new ETillAbortOperation( ( short ) 14,
										   ( short ) 22003 );
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.createRecord()" );
	}

    /**
     * The eleven SET placeholders come first and the two key placeholders last, which is the order
     * updateRecord binds them in.
     */
    private static String sqlUpdate =
	    " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetBatch" +
	    " SET " + "CurrencyCode"        + "= ?, " +
	    "BatchTransDate"            + "= ?, " +
	    "VitalBatchNumber"          + "= ?, " +
	    "CloseRequested"            + "= ?, " +
	    "BatchRspCode"              + "= ?, " +
	    "BatchRspText"              + "= ?, " +
	    "BatchErrorType"            + "= ?, " +
	    "ErrorRecordNum"            + "= ?, " +
	    "ErrorRecordType"           + "= ?, " +
	    "ErrorFieldNum"             + "= ?, " +
		"ErrorData"                 + "= ? " +
		" WHERE " + "MerchantNumber" + " = ? AND " +
		"BatchNumber"      + " = ?";

	/**
	 * Rewrites every settlement field of the row keyed by merchant name and batch number. A
	 * failure is logged as 3003 and becomes 14/22004.
	 */
	public void updateRecord( Connection connection ) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.updateRecord()" );

		try
		{
            if ( Trace.isAnyoneTracing() )
                Trace.traceDatabaseWrite( "VisaNet", "\n" + sqlUpdate + "\n" + toString() );

			PreparedStatement statement = connection.prepareStatement( sqlUpdate );

			statement.clearParameters();

			int index = 1;

	    	ETillArchive.addInteger( currencyCode , statement, index++ );
	    	ETillArchive.addString( batchTransDate, statement, index++ );
	    	ETillArchive.addString( vitalBatchNumber , statement, index++ );

	    	ETillArchive.addBoolean( closeRequested , statement, index++ );
	    	ETillArchive.addString( batchRspCode , statement, index++ );
	    	ETillArchive.addString( batchRspText , statement, index++ );
	    	ETillArchive.addString( batchErrorType , statement, index++ );
	    	ETillArchive.addString( errorRecordNum , statement, index++ );
	    	ETillArchive.addString( errorRecordType , statement, index++ );
	    	ETillArchive.addString( errorFieldNum , statement, index++ );
	    	ETillArchive.addString( errorData , statement, index++ );

			// The key values are bound last, as parameters 12 and 13, to match the WHERE clause.
			ETillArchive.addString( frameworkBatch.getMerchantName(), statement, index++ );
			ETillArchive.addString( frameworkBatch.getBatchNumber(), statement, index++ );

			statement.executeUpdate();
			statement.close();
		}
		catch ( SQLException exception )
		{
			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch SQLException caught.\n\tPRC = 14\n\tSRC = 22004" );

			ErrorLog.logError( "VisaNet", "3003",
							   exception, frameworkBatch.getMerchantName(),
							   frameworkBatch.getBatchNumber() );

			throw new ETillAbortOperation( ( short ) 14,
										   ( short ) 22004 );
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.updateRecord()" );
	}

    private static String sqlDelete =
		" DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetBatch" +
		" WHERE " + "MerchantNumber" + " = ? AND " +
		"BatchNumber" + " = ?";

	/**
	 * Removes the row keyed by merchant name and batch number. A failure is logged as 3004 and
	 * becomes 14/22005.
	 */
	public void deleteRecord( Connection connection ) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.deleteRecord()" );

		try
		{
            if ( Trace.isAnyoneTracing() )
                Trace.traceDatabaseWrite( "VisaNet", "\n" + sqlDelete + "\n" + toString() );

			PreparedStatement statement = connection.prepareStatement( sqlDelete );

			statement.clearParameters();

			ETillArchive.addString( frameworkBatch.getMerchantName(), statement, 1 );
			ETillArchive.addString( frameworkBatch.getBatchNumber(), statement, 2 );

			statement.executeUpdate();
			statement.close();
		}
		catch ( SQLException exception )
		{
			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch SQLException caught.\n\tPRC = 14\n\tSRC = 22005" );

			ErrorLog.logError( "VisaNet", "3004",
							   exception, frameworkBatch.getMerchantName(),
							   frameworkBatch.getBatchNumber() );

			throw new ETillAbortOperation( ( short ) 14,
										   ( short ) 22005 );

		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.deleteRecord()" );
	}

	/**
	 * Always throws 55/0 without touching the batch, so opening a batch through this cassette is
	 * refused.
	 */
	public void batchOpen( BatchOpenRequest batchOpenRequest, APIResponse apiResponse ) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.batchOpen()" );

		//--------- Batch open isn't supported by the VisaNet cassette.
		if ( Trace.isAnyoneTracing() )
			Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch BatchOpen not allowed.\n\tPRC = 55\n\tSRC = 0" );

		throw new ETillAbortOperation( ( short ) 55, ( short ) 0 );
	}

	/**
	 * Settles the batch through the account. A closed batch (state 4), or a closing batch (state
	 * 3) with no pending operation passed in, gives 11/207, and an empty batch gives 15/207. A
	 * retry passes in its pending operation, which lets a batch still in state 3 be closed again.
	 */
	public void batchClose( BatchCloseRequest batchCloseRequest, APIResponse apiResponse, VisaNetPendingOperation pendingOp ) throws
            ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.batchClose()" );

		if ( this.frameworkBatch.getCurrentState() == 4 )
		{
			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch BatchClose was requested but the  batch is already closed\n\tPRC    = 11\n\tSRC    = 207"
										  + "\n\tState  = " + this.frameworkBatch.getCurrentState() );

			throw new ETillAbortOperation( ( short ) 11, ( short ) 207 );
		}

		if ( ( this.frameworkBatch.getCurrentState() == 3 ) && ( pendingOp == null ) )
		{
			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch BatchClose was requested but the  batch is already in the process of being closed\n\tPRC    = 11\n\tSRC    = 207"
										  + "\n\tState  = " + this.frameworkBatch.getCurrentState() );

			throw new ETillAbortOperation( ( short ) 11, ( short ) 207 );
		}

		// numberOfItems retrieves every payment and credit, so a key whose order or transaction
		// cannot be found throws here, before any state changes.
		if ( numberOfItems() == 0 )
		{
			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch BatchClose was requested but the  batch is empty\n\tPRC    = 15\n\tSRC    = 207" );

			throw new ETillAbortOperation( ( short ) 15, ( short ) 207 );
		}

		// Adopting the caller's pending operation makes logAttempt update its retry info instead
		// of creating a second one.
		this.pendingOperation = pendingOp;

		SimpleDateFormat sdf = new SimpleDateFormat( "MMdd" , Locale.US);
		this.batchTransDate = sdf.format( new Date() );

		// Mark the batch as undergoing close and record the attempt before settling
		this.frameworkBatch.setCurrentState( 3 );
		// State 3 and status 0 are queued and committed by logAttempt, together with the pending
		// operation, before settleBatch runs.
		this.frameworkBatch.setBatchStatus( ( short ) 0 );
		logAttempt( cassetteAccount, this.frameworkBatch, batchCloseRequest );


		try
		{
			// The account receives this batch itself and returns a short code, which the switch
			// below maps onto the batch and the response.
			short retVal = this.cassetteAccount.settleBatch( batchCloseRequest, this );

			switch ( retVal )
			{

				case 0:

					// On success the batch is closed, purge is turned off, status becomes 1, the
					// close time is stamped and the batch leaves the Supervisor's active list.
					// Every payment and credit is then closed through its order before 0/0 is
					// returned.
					this.frameworkBatch.setCurrentState( 4 );
					this.frameworkBatch.setPurgeAllowed( false );
					this.frameworkBatch.setBatchStatus( ( short ) 1 );
					this.frameworkBatch.setTimeClosed( Supervisor.getTimestamp( System.currentTimeMillis() ) );
					Supervisor.removeBatch( this.frameworkBatch );


					// These calls run after the state change. An error thrown here is caught below
					// and becomes the response, and the batch stays in state 4 because the catch
					// reverts only state 3.
					closePayments();
					closeCredits();

					apiResponse.setReturnCodes( ( short )  0, ( short ) 0 );

					// The finished pending operation is queued for deletion on the thread's commit
					// point and released.
					Supervisor.getThreadCommitPoint().addToDeleteList( this.pendingOperation );
					this.pendingOperation = null;

					break;

				// batch settlement failed due to out of balance
				case 1021:

					if ( Trace.isAnyoneTracing() )
						Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Batch settlement failed.\n\tPRC    = 33\n\tSRC    = 1021"
												  + "\n\tbatchRspCode = " + this.batchRspCode);

					// Out of balance: status 2 with state 1, together with closeRequested set in
					// the finally block, is exactly what batchPurge requires.
					this.frameworkBatch.setBatchStatus( ( short ) 2 );
					this.frameworkBatch.setCurrentState( 1 );
					apiResponse.setReturnCodes( ( short )  33, ( short ) 1021 );

					Supervisor.getThreadCommitPoint().addToDeleteList( this.pendingOperation );
					this.pendingOperation = null;

					break;

				// batch settlement failed due to Duplicate Batch Sequence Number
				case 22013:
					if ( Trace.isAnyoneTracing() )
						Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Batch settlement failed due to duplicate batch.\n\tPRC    = 33\n\tSRC    = 1021"
												  + "\n\tbatchRspCode = " + this.batchRspCode);


					// Duplicate sequence number: the batch is marked closed with status 1 and
					// purge turned off, and 33/22013 is returned. Unlike case 0, removeBatch is
					// not called and the payments and credits are not closed.
					this.frameworkBatch.setCurrentState( 4 );
					this.frameworkBatch.setPurgeAllowed( false );
					this.frameworkBatch.setBatchStatus( ( short ) 1 );
					this.frameworkBatch.setTimeClosed( Supervisor.getTimestamp( System.currentTimeMillis() ) );

					apiResponse.setReturnCodes( ( short )  33, ( short ) 22013 );

					Supervisor.getThreadCommitPoint().addToDeleteList( this.pendingOperation );
					this.pendingOperation = null;

					break;

				// network error encountered
				case 30000:
				case 30002:
				case 30003:
				case 30004:
				case 30005:
				case 30006:
				case 30007:
				case 30008:
				case 30009:
				case 30013:
				case 30014:
				{

					// For communication failures, addOperationToTimerQueue decides whether another
					// attempt is scheduled. If one is, the response is 1/207, state stays 3 and
					// the pending operation is kept so the retry can pass it back into batchClose.
					boolean retrying = this.pendingOperation.addOperationToTimerQueue();

					if ( retrying )
					{
						apiResponse.setReturnCodes( ( short )  1, ( short )  207 );

						if ( Trace.isAnyoneTracing() )
							Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch:  Batch settlement communication error occurred. The operation will be retried later.  "
													  + "\n\tPRC = 1"
													  + "\n\tSRC = 207"
													  + "\n\tVisaNetNetworkException returnCode = " + retVal );
					}
					else
					{
						// With no retry scheduled, the batch is closed with status 0 and purge
						// off, and 12 plus the network code is returned.
						apiResponse.setReturnCodes( ( short )  12, retVal );
						this.frameworkBatch.setCurrentState( 4 );
						this.frameworkBatch.setPurgeAllowed( false );
						this.frameworkBatch.setBatchStatus( ( short ) 0 );
						this.frameworkBatch.setTimeClosed( Supervisor.getTimestamp( System.currentTimeMillis() ) );



						this.pendingOperation = null;

						if ( Trace.isAnyoneTracing() )
							Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch:  Batch settlement communication error occurred. "
													  + "\n\tPRC = 12"
													  + "\n\tSRC = " + retVal );
					}
				}

				break;

				// connection failure.
				case 30001:
				{
					// A connection failure reopens the batch (state 1) and returns 12/30001
					// without scheduling a retry.
					this.frameworkBatch.setCurrentState( 1 );

					apiResponse.setReturnCodes( ( short )  12, ( short )  30001 );

					if ( Trace.isAnyoneTracing() )
						Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch:  Batch settlement connection failure. "
												  + "\n\tPRC = 12"
												  + "\n\tSRC = 30001" );

					Supervisor.getThreadCommitPoint().addToDeleteList( this.pendingOperation );
					this.pendingOperation = null;
				}

				break;

				// errors for which no retry is attempted
				case 30010:
				case 30020:
				case 30021:
				case 30023:
				{
					// These codes reopen the batch and return 15 with the original code, and no
					// retry is attempted.
					this.frameworkBatch.setCurrentState( 1 );

					apiResponse.setReturnCodes( ( short ) 15, retVal );

					if ( Trace.isAnyoneTracing() )
						Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch:  Batch settlement error. Retry will not be attempted. "
												  + "\n\tPRC = 15"
												  + "\n\tSRC = " + retVal );

					Supervisor.getThreadCommitPoint().addToDeleteList( this.pendingOperation );
					this.pendingOperation = null;
				}

				break;

				default:

					// Any code not listed above reopens the batch and returns 15/4.
					this.frameworkBatch.setCurrentState( 1 );

					apiResponse.setReturnCodes( ( short ) 15, ( short ) 4 );

					if ( Trace.isAnyoneTracing() )
						Trace.traceErrorOccurred( "VisaNet", "VisaNetPayment Payment authorization received an unexpected return code. "
												  + "\n\tPRC = 15"
												  + "\n\tSRC = 4" );

			}

		}
		catch ( ETillAbortOperation exception )
		{
			// Errors thrown by settleBatch, or by the close steps in case 0, land here and their
			// codes become the response. Only a batch still in state 3 is put back to state 1.
			apiResponse.setReturnCodes(  exception.getPrimaryRC(),  exception.getSecondaryRC() );

			if ( this.frameworkBatch.getCurrentState() == 3 )
				this.frameworkBatch.setCurrentState( 1 );

			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch:  Batch Close received an unexpected return code. "
										  + "\n\tPRC = " + exception.getPrimaryRC()
										  + "\n\tSRC = " + exception.getSecondaryRC() );

			Supervisor.getThreadCommitPoint().addToDeleteList( this.pendingOperation );
			this.pendingOperation = null;
		}
		finally
		{
			// Runs on every exit from the try, including a queued retry, so closeRequested is true
			// after any settlement attempt. The framework batch is queued for update on the same
			// commit point.
			setCloseRequested( true );
			Supervisor.getThreadCommitPoint().addToUpdateList( this.frameworkBatch );
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.batchClose()" );
	}

	/**
	 * Closes every payment of this batch through its cassette order.
	 */
	private void closePayments() throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.closePayments()" );

		Enumeration keyList = this.frameworkBatch.getPaymentList();

		while ( keyList.hasMoreElements() )
		{
		    TransactionKey     pKey =  ( TransactionKey ) keyList.nextElement();
    	    // retrieveBatchPayment checks the order, the payment and the batch number, so any
    	    // mismatch stops the loop with an exception and leaves the later payments unclosed.
    	    Payment payment       =  retrieveBatchPayment( pKey );
            Order order          =  payment.getOrder();

            // The cast expects every order in this batch to carry a VisaNetOrder as its cassette
            // order.
            VisaNetOrder cassetteOrder =  ( VisaNetOrder ) order.getCassetteOrder();

            cassetteOrder.closePayment( payment );
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.closePayments()" );
	}

	/**
	 * Closes every credit of this batch through its cassette order.
	 */
	private void closeCredits() throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.closeCredits()" );

		Enumeration keyList = this.frameworkBatch.getCreditList();

		while ( keyList.hasMoreElements() )
		{
		    TransactionKey     cKey =  ( TransactionKey ) keyList.nextElement();
    	    // Same checks as for payments: a bad key stops the loop and leaves the remaining
    	    // credits unclosed.
    	    Credit     credit    =  retrieveBatchCredit( cKey );
            Order      order     =  credit.getOrder();

            VisaNetOrder cassetteOrder =  ( VisaNetOrder ) order.getCassetteOrder();

            cassetteOrder.closeCredit( credit );
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.closeCredits()" );
	}

	/**
		Purge all payments and credits of an open batch whose close was requested
		and which is out of balance.

		@param batchPurgeRequest The BatchPurge request
		@exception ETillAbortOperation Thrown if the batch is not in a purgeable state
	 */
	public void batchPurge( BatchPurgeRequest batchPurgeRequest, APIResponse apiResponse ) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.batchPurge()" );


		// All three conditions are required: state 1, close requested and status 2. A status other
		// than 2 gives 15/22014 whatever the state; status 2 with the wrong state or no close
		// request gives 11/207.
		if ( ( this.frameworkBatch.getCurrentState() == 1 ) && closeRequested() &&
				( this.frameworkBatch.getBatchStatus() == 2 ) )
		{
			// Both helpers run even if the first reports a failure, so every purgeable item is
			// handled; either failure turns the result into 0/22012 rather than an exception.
			boolean incompletePayment = purgePayments( batchPurgeRequest, apiResponse );

			boolean incompleteCredit = purgeCredits( batchPurgeRequest, apiResponse );

			Supervisor.getThreadCommitPoint().addToUpdateList( this.frameworkBatch );
			short rc = 0;
			if ( incompletePayment || incompleteCredit )
				rc = 22012;

			// This overwrites the per-item 0/0 codes that the helpers set.
			apiResponse.setReturnCodes( ( short )  0 , rc );

            if ( Trace.isAnyoneTracing() )
                Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.batchPurge()" );

            return;
		}
		else if ( this.frameworkBatch.getBatchStatus() != 2 )
        {
            if ( Trace.isAnyoneTracing() )
                Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch BatchPurge was requested but the  batch status is != BATCH_OUT_OF_BALANCE.\n\tPRC    = 15\n\tSRC    = 22014"
                                        + "\n\tState  = " + this.frameworkBatch.getCurrentState() );

            throw new ETillAbortOperation( ( short ) 15, ( short ) 22014 );
        }
        else
		{
            if ( Trace.isAnyoneTracing() )
                Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch BatchPurge was requested but the  batch is not in BATCH_OPEN state\n\tPRC    = 11\n\tSRC    = 207"
                                            + "\n\tState  = " + this.frameworkBatch.getCurrentState() );

            throw new ETillAbortOperation( ( short ) 11, ( short ) 207 );
        }

	}

	/**
	 * Purges the payments of this batch.
	 *
	 * @param apiRequest the BatchPurge request
	 * @param apiResponse the response to fill in
	 * @return true if a payment could not be purged
	 */
	private boolean purgePayments( BatchPurgeRequest  apiRequest, APIResponse apiResponse )
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.purgePayments()" );

		boolean incompletePurge = false;

		// Each key is handled in its own try, so one bad payment is logged and counted while the
		// rest are still purged.
		Enumeration payments = this.frameworkBatch.getPaymentList();

		while ( payments.hasMoreElements() )
		{
		    TransactionKey     pKey =  ( TransactionKey ) payments.nextElement();

			try
			{
    	        Payment payment       =  retrieveBatchPayment( pKey );
                Order order          =  payment.getOrder();

                VisaNetOrder cassetteOrder =  (VisaNetOrder ) order.getCassetteOrder();

                // Only payments in state 2, which the trace text calls PAYMENT_DEPOSITED, are
                // purged; any other state throws 11/205 into the catch below.
                if ( payment.getCurrentState() != 2 )
                {
                    if ( Trace.isAnyoneTracing() )
                        Trace.traceErrorOccurred( "VisaNet", "Cannot purge a payment from a batch that is not in PAYMENT_DEPOSITED state.\n\tPRC    = 11\n\tSRC    = 205"
												  + "\n\tState  = " + payment.getCurrentState() );

        			throw new ETillAbortOperation( ( short ) 11, ( short ) 205 );
                }

				//
				// Remove the payment from the batch and clear its deposit amount
				//
        		this.frameworkBatch.removePayment( payment );
        		// The deposit amount goes to zero and the payment returns to state 1 after leaving
        		// the batch. The batch and the payment are only queued for update on the commit
        		// point, not written here.
        		payment.setDepositAmount( 0 );
        		Supervisor.getThreadCommitPoint().addToUpdateList( this.frameworkBatch );

				// Lastly, set the payment state to be normal again
				//
				payment.setCurrentState( 1 );

				apiResponse.setReturnCodes( ( short )  0 , ( short ) 0 );
				Supervisor.getThreadCommitPoint().addToUpdateList( payment );

			}
            catch ( ETillAbortOperation exception )
            {
            	// Marks the purge incomplete and logs the merchant, account number, order number,
            	// transaction number and both return codes as message 3014.
            	incompletePurge = true;


                if ( Trace.isAnyoneTracing() )
                    Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch: Supervisor could not retrieve order.\n\tPRC = " + exception.getPrimaryRC() +
	  										  "\n\tSRC = " + exception.getSecondaryRC() );

                Vector arguments = new Vector();
		  		arguments.addElement( frameworkBatch.getMerchantName() );
				arguments.addElement( frameworkBatch.getAccountNumber() );
				arguments.addElement( pKey.getOrderNumber() );
				arguments.addElement( pKey.getTransactionNumber() );
                arguments.addElement( String.valueOf( exception.getPrimaryRC() ) );
                arguments.addElement( String.valueOf( exception.getSecondaryRC() ) );

		  		ErrorLog.log( "VisaNet", "3014", arguments );
		  		ErrorLog.printStackTrace( exception );
            }
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.purgePayments()" );

       return incompletePurge;
	}

	/**
	 * Purges the credits of this batch.
	 *
	 * @param apiRequest the BatchPurge request
	 * @param apiResponse the response to fill in
	 * @return true if a credit could not be purged
	 */
	private boolean purgeCredits( BatchPurgeRequest  apiRequest, APIResponse apiResponse )
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.purgeCredits()" );

		boolean incompletePurge = false;

		Enumeration credits = this.frameworkBatch.getCreditList();

		while ( credits.hasMoreElements() )
		{
		  	TransactionKey cKey = ( TransactionKey )credits.nextElement();

			try
			{
				Credit credit   = retrieveBatchCredit( cKey );
				Order order     = credit.getOrder();
				VisaNetOrder cassetteOrder =  ( VisaNetOrder ) order.getCassetteOrder();

				// Only credits in state 1, which the trace text calls CREDIT_REFUNDED, are purged;
				// any other state throws 11/206 into the catch below.
				if ( credit.getCurrentState() != 1 )
				{
					if ( Trace.isAnyoneTracing() )
						Trace.traceErrorOccurred( "VisaNet", "Cannot purge a Credit from a batch that is not in "
												  + "CREDIT_REFUNDED state.\n\tPRC    = 11\n\tSRC    = 206"
												  + "\n\tState  = " + credit.getCurrentState() );

					throw new ETillAbortOperation( ( short ) 11,
												   ( short ) 206 );
				}

				//
				// Remove the credit from the batch and clear its amount
				//
				credit.setCurrentState( 4 );
				// Unlike a payment, a credit is moved to state 4 before it leaves the batch, and
				// its amount, not a deposit amount, is zeroed.
				this.frameworkBatch.removeCredit( credit );
				credit.setAmount( 0 );
        		Supervisor.getThreadCommitPoint().addToUpdateList( this.frameworkBatch );

				apiResponse.setReturnCodes( ( short )  0 , ( short ) 0 );
				Supervisor.getThreadCommitPoint().addToUpdateList( credit );

			}
            catch ( ETillAbortOperation exception )
            {
            	// Logged as message 3013 with the same six arguments used for payment failures.
            	incompletePurge = true;

                if ( Trace.isAnyoneTracing() )
                    Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Supervisor could not retrieve order.\n\tPRC = " + exception.getPrimaryRC() +
	  										  "\n\tSRC = " + exception.getSecondaryRC() );

                Vector arguments = new Vector();
		  		arguments.addElement( frameworkBatch.getMerchantName() );
				arguments.addElement( frameworkBatch.getAccountNumber() );
				arguments.addElement( cKey.getOrderNumber() );
				arguments.addElement( cKey.getTransactionNumber() );
                arguments.addElement( String.valueOf( exception.getPrimaryRC() ) );
                arguments.addElement( String.valueOf( exception.getSecondaryRC() ) );

		  		ErrorLog.log( "VisaNet", "3013", arguments );
		  		ErrorLog.printStackTrace( exception );
            }
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.purgeCredits()" );

        return incompletePurge;
	}

	public Batch getFrameworkBatch()
	{
		return this.frameworkBatch;
	}

	/**
	 * Get a payment of this batch.
	 *
	 * @return an value of type 'Payment'
	 */
	public Payment retrieveBatchPayment( TransactionKey pKey ) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.retrieveBatchPayment()" );

		Payment payment =  null;
		// The order is looked up by merchant name and the key's order number. A missing order is
		// logged as 3005 and thrown as a cassette exception whose text is the looked-up message.
		Order  order  =  Supervisor.retrieveOrder( this.frameworkBatch.getMerchantName(), pKey.getOrderNumber() );

		if ( order == null )
		{
	  		if ( Trace.isAnyoneTracing() )
          		Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Payment's order cannot be retrieved.\n\tPRC = 15\n\tSRC = 22006" );

	  		Vector  arguments = new Vector();
			arguments.addElement( this.frameworkBatch.getMerchantName() );
			arguments.addElement( this.frameworkBatch.getBatchNumber() );
			arguments.addElement( pKey.getOrderNumber() );
			arguments.addElement( pKey.getTransactionNumber() );

       		ErrorLog.log( "VisaNet", "3005", arguments );

       		throw new ETillCassetteException(
				ErrorLog.lookupMessage( "VisaNet", "3005", arguments ) );
		}

	   	// The payment is then found within that order by transaction number; a missing payment
	   	// gives 3006.
	   	payment    = order.getPayment( pKey.getTransactionNumber() );

		if ( payment == null )
		{

	  		if ( Trace.isAnyoneTracing() )
          		Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Payment cannot be retrieved.\n\tPRC = 15\n\tSRC = 22007" );

	  		Vector  arguments = new Vector();
			arguments.addElement( this.frameworkBatch.getMerchantName() );
			arguments.addElement( this.frameworkBatch.getBatchNumber() );
			arguments.addElement( pKey.getOrderNumber() );
			arguments.addElement( pKey.getTransactionNumber() );

       		ErrorLog.log( "VisaNet", "3006", arguments );

       		throw new ETillCassetteException(
				ErrorLog.lookupMessage( "VisaNet", "3006", arguments ) );
		}

	  	// The payment must also carry this batch's number; a payment filed under any other batch
	  	// number gives 3007.
	  	if ( payment.getBatchNumber().equals( this.frameworkBatch.getBatchNumber() ) == false )
		{
			if ( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Payment contains different batch number.\n\tPRC = 15\n\tSRC = 22008" );

	  		Vector  arguments = new Vector();
			arguments.addElement( this.frameworkBatch.getMerchantName() );
			arguments.addElement( this.frameworkBatch.getBatchNumber() );
			arguments.addElement( pKey.getOrderNumber() );
			arguments.addElement( pKey.getTransactionNumber() );

       		ErrorLog.log( "VisaNet", "3007", arguments );

       		throw new ETillCassetteException(
				ErrorLog.lookupMessage( "VisaNet", "3007", arguments ) );
	  	}


		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.retrieveBatchPayment()" );

		return payment;
	}

	/**
	 * Get a credit of this batch.
	 * @return an value of type 'Credit'
	 */
	public Credit retrieveBatchCredit( TransactionKey cKey ) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.retrieveBatchCredit()" );

		// Runs the same three checks as retrieveBatchPayment, with a missing order, a missing
		// credit and a different batch number logged as 3008, 3009 and 3010.
		Order   order =  Supervisor.retrieveOrder( this.frameworkBatch.getMerchantName(), cKey.getOrderNumber() );
		Credit  credit = null;

		if ( order == null )
		{
			if ( Trace.isAnyoneTracing() )
           		Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Credit's order cannot be retrieved.\n\tPRC = 15\n\tSRC = 22009" );

			Vector  arguments = new Vector();
			arguments.addElement( this.frameworkBatch.getMerchantName() );
			arguments.addElement( this.frameworkBatch.getBatchNumber() );
			arguments.addElement( cKey.getOrderNumber() );
			arguments.addElement( cKey.getTransactionNumber() );

       		ErrorLog.log( "VisaNet", "3008", arguments );

       		throw new ETillCassetteException(
				ErrorLog.lookupMessage( "VisaNet", "3008", arguments ) );
		}

		credit   = order.getCredit( cKey.getTransactionNumber() );

		if ( credit == null )
		{
       		if ( Trace.isAnyoneTracing() )
           		Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Credit cannot be retrieved.\n\tPRC = 15\n\tSRC = 22010" );

       		Vector  arguments = new Vector();
			arguments.addElement( this.frameworkBatch.getMerchantName() );
			arguments.addElement( this.frameworkBatch.getBatchNumber() );
			arguments.addElement( cKey.getOrderNumber() );
			arguments.addElement( cKey.getTransactionNumber() );

       		ErrorLog.log( "VisaNet", "3009", arguments );

       		throw new ETillCassetteException(
				ErrorLog.lookupMessage( "VisaNet", "3009", arguments ) );

		}

		if ( credit.getBatchNumber().equals( this.frameworkBatch.getBatchNumber() ) == false )
		{
       		if ( Trace.isAnyoneTracing() )
           		Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch Credit contains different batch number.\n\tPRC = 15\n\tSRC = 22011" );


			Vector  arguments = new Vector();
			arguments.addElement( this.frameworkBatch.getMerchantName() );
			arguments.addElement( this.frameworkBatch.getBatchNumber() );
			arguments.addElement( cKey.getOrderNumber() );
			arguments.addElement( cKey.getTransactionNumber() );

       		ErrorLog.log( "VisaNet", "3010", arguments );

       		throw new ETillCassetteException(
				ErrorLog.lookupMessage( "VisaNet", "3010", arguments ) );

        }

        if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.retrieveBatchCredit()" );

        return credit;

	}

    /**
     * Deletes a closed batch that no longer holds payments or credits.
     * @param batchDelete a DeleteBatchRequest
     * @exception ETillAbortOperation if the batch is not closed or still holds payments or credits
     */
    public void batchDelete( DeleteBatchRequest batchDelete, APIResponse apiResponse ) throws ETillAbortOperation
    {
        if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.deleteBatch()" );

		// Is the BatchClose state correct
		//
        if ( this.frameworkBatch.getCurrentState() != 4 )
        {
            if ( Trace.isAnyoneTracing() )
                Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch BatchDelete was requested but the  batch is not in BATCH_CLOSED state\n\tPRC    = 11\n\tSRC    = 207"
                                        + "\n\tState  = " + this.frameworkBatch.getCurrentState() );

            throw new ETillAbortOperation( ( short ) 11, ( short ) 207 );
        }

		// Only an empty closed batch is deleted: it leaves the Supervisor's active list and is
		// queued for deletion on the commit point. A batch still holding items falls through to
		// 59/207.
		if ( isDeleteBatchAllowed() )
        {
            // The batch is not associated with any payments or credits. Let's remove it from the list of active batches and
			// delete it from the database.
            //
            Supervisor.removeBatch( this.frameworkBatch );

			Supervisor.getThreadCommitPoint().addToDeleteList( this.frameworkBatch );

            apiResponse.setReturnCodes( ( short ) 0 , ( short ) 0 );
            if ( Trace.isAnyoneTracing() )
                Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.deleteBatch()" );

            return;

        }
        if ( Trace.isAnyoneTracing() )
            Trace.traceErrorOccurred( "VisaNet", "VisaNetBatch BatchDelete was requested but it  still contains payments or credits.\n\tPRC    = 59\n\tSRC    = 207"
									  + "\n\tState  = " + this.frameworkBatch.getCurrentState() );

        throw new ETillAbortOperation( ( short ) 59, ( short ) 207 );
    }

	/**
	 * Deleting a batch is only allowed if the batch contains no payments and no credits.
	 *
	 * @return a value of type 'boolean'
	 */
	private boolean isDeleteBatchAllowed()
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.isDeleteBatchAllowed()" );

		// This is the default...until proven wrong
		//
		boolean yesYouDo = true;

		Enumeration payments = this.frameworkBatch.getPaymentList();
		Enumeration credits  = this.frameworkBatch.getCreditList();

		// Payments are checked first, and credits matter only when there are no payments; an entry
		// in either list gives false.
		if ( payments.hasMoreElements() ) yesYouDo = false;
		else if ( credits.hasMoreElements() ) yesYouDo = false;

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.isDeleteBatchAllowed()" );

		return yesYouDo;
	}

	/**
	    Returns the number of items (payments and credits) in this batch.

	    @return int The number of transactions in this batch
	    @exception ETillAbortOperation Thrown if a transaction cannot be retrieved
	 */
	public int numberOfItems() throws ETillAbortOperation
	{
		// Builds both cassette lists, so every key is fully retrieved and checked; for example, 2
		// payments and 1 credit give 3.
		Vector payments = getBatchPayments();
		Vector credits  = getBatchCredits();

		return payments.size() + credits.size();
	}

	/**
	 * Get the batch hash total, which is the sum of all payment deposit amounts
	 * and all credit amounts.
	 *
	 * @return a value of type 'long'
	 * @exception ETillAbortOperation if something goes wrong
	 */
	public long getBatchHashTotal() throws ETillAbortOperation
	{
		// Credits are added, not subtracted. For example, deposits of 1500 and 2500 with one
		// credit of 700 give 4000 + 700 = 4700.
		return ( totalPaymentAmount() + totalCreditAmount() );
	}

	/**
	    The net deposit: the absolute value of the total payment deposit amounts
	    minus the total credit amounts.

	    @return long     The net deposit amount of the entire batch
		@exception ETillAbortOperation Thrown if anything goes wrong
	 */
	public long getBatchNetDeposit() throws ETillAbortOperation
	{
		// With the same figures, |4000 - 700| = 3300. If credits of 800 outweigh deposits of 500,
		// the result is 300, because the sign is dropped.
		return Math.abs( totalPaymentAmount() - totalCreditAmount() );
	}

	/**
	    Returns the total deposit amount of the payments in this batch.

	    @return long  the total payment amount
	    @exception ETillAbortOperation Thrown if anything goes wrong
	 */
	private long totalPaymentAmount() throws ETillAbortOperation
	{
		Vector payments = getBatchPayments();
		long total = 0;

		for ( int i = 0; i < payments.size(); i++ )
		{
			// Sums deposit amounts read from each cassette payment's framework payment; an empty
			// batch gives 0.
			VisaNetPayment temp = ( VisaNetPayment ) payments.elementAt( i ) ;
			Payment fwPayment    = temp.getFrameworkPayment();
			total += fwPayment.getDepositAmount();
		}

		return total;
	}

	/**
	    Returns the total amount of the credits in this batch.

	    @return long  the total credit amount
	    @exception ETillAbortOperation Thrown if anything goes wrong
	 */
	private long totalCreditAmount() throws ETillAbortOperation

	{

		Vector credits = getBatchCredits();
		long total = 0;

		for ( int i = 0; i < credits.size(); i++ )
		{

			// Sums each credit's amount from its framework credit; an empty batch gives 0.
			VisaNetCredit temp = ( VisaNetCredit ) credits.elementAt( i ) ;
			Credit fwCredit    = temp.getFrameworkCredit();
			total += fwCredit.getAmount();
		}

		return total;
	}

    /**
	    Returns the cassette payments of this batch.

	    @return java.util.Vector  of VisaNetPayment objects
	 */
	public Vector getBatchPayments() throws ETillAbortOperation
	{
		Enumeration payments = this.frameworkBatch.getPaymentList();
		Vector      paymentList = new Vector();

		// A null enumeration counts as empty. Every key goes through retrieveBatchPayment, so one
		// bad key throws and no partial list is returned.
		while ( payments != null && payments.hasMoreElements() )
		{

			TransactionKey       tempKey      = ( TransactionKey ) payments.nextElement();
			Payment              tempPayment  = retrieveBatchPayment( tempKey );
			// The cast expects each payment's cassette transaction to be a VisaNetPayment.
			VisaNetPayment       temp         = ( VisaNetPayment ) tempPayment.getCassetteTransaction();

			paymentList.addElement( temp );
		}

		return paymentList;
	}

	/**
	    Returns the cassette credits of this batch.

	    @return java.util.Vector  of VisaNetCredit objects
	 */
	public Vector getBatchCredits() throws ETillAbortOperation
	{

		Enumeration credits = this.frameworkBatch.getCreditList();
        Vector      creditList = new Vector();

		// A null enumeration counts as empty, and each key is checked by retrieveBatchCredit,
		// whose cassette transaction is cast to VisaNetCredit.
		while ( credits != null && credits.hasMoreElements() )
		{
		    TransactionKey tempKey = ( TransactionKey ) credits.nextElement();
			Credit tempCredit        = retrieveBatchCredit( tempKey );
        	VisaNetCredit temp   = ( VisaNetCredit ) tempCredit.getCassetteTransaction();

			creditList.addElement( temp );
		}

		return creditList;
	}

	/**
	 * Records a close attempt. The first time it creates a pending operation and queues it for
	 * creation; later it updates the existing operation's retry info. In both cases it then queues
	 * the framework batch and commits.
	 */
	private void logAttempt( VisaNetAccount  account,
							 Batch      framworkBatch,
							 APIRequest        apiRequest ) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "VisaNet", "VisaNetBatch.logAttempt()" );

		if ( this.pendingOperation == null )
		{
			this.pendingOperation = new VisaNetPendingOperation( framworkBatch.getMerchantNumber(),
					account.getAccountNumber(), framworkBatch.getBatchNumber(), apiRequest );
			Supervisor.getThreadCommitPoint().addToCreateList( this.pendingOperation );
		}
		else
		{
			this.pendingOperation.updateRetryInfo();
			Supervisor.getThreadCommitPoint().addToUpdateList( this.pendingOperation );
		}

		Supervisor.getThreadCommitPoint().addToUpdateList( this.frameworkBatch );
		// Committing here stores state 3 and the pending operation before settleBatch is called;
		// without it they would only sit in the queued lists.
		Supervisor.getThreadCommitPoint().commit();

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "VisaNet", "VisaNetBatch.logAttempt()" );
	}

    public String toString()
	{

		// Multi-line dump of the keys and settlement fields, included in the trace of each
		// database write.
		return "Merchant   =  " + this.frameworkBatch.getMerchantName() + "\n"  +
			   "Framework Batch Number  =  " + this.frameworkBatch.getBatchNumber() + "\n"  +
	    	   "Account Number  =  " + this.cassetteAccount.getAccountNumber() +  "\n"  +
    	   "Vital BatchNumber =  " + this.vitalBatchNumber + "\n"  +
    	   "currencyCode =  "   + this.currencyCode + "\n"  +
    	   "closeRequested =  "   + this.closeRequested + "\n"  +
    	   "batchTransDate =  "   + this.batchTransDate + "\n"  +
    	   "batchRspCode =  "   + this.batchRspCode + "\n"  +
    	   "batchRspText =  "   + this.batchRspText + "\n"  +
    	   "BatchErrorType = "   + this.batchErrorType + "\n" +
           "ErrorRecordNum = "   + this.errorRecordNum + "\n" +
           "ErrorRecordType = "   + this.errorRecordType + "\n" +
           "ErrorFieldNum = "   + this.errorFieldNum + "\n" +
           "ErrorData = "   + this.errorData + "\n";
	}

    //
    // Accessors and Mutators
    //
      public  Integer    getCurrencyCode( )     { return this.currencyCode;    }
      public  String    getVitalBatchNumber( )   { return this.vitalBatchNumber;  }
      public  String    getBatchTransDate( )   { return this.batchTransDate;  }
      public  String    getBatchRspCode( )   { return this.batchRspCode;  }
      public  String    getBatchRspText( )   { return this.batchRspText;  }
      public  String    getBatchErrorType( )   { return this.batchErrorType;  }
      public  String    getErrorRecordNum( )   { return this.errorRecordNum;  }
      public  String    getErrorRecordType( )   { return this.errorRecordType;  }
      public  String    getErrorFieldNum( )   { return this.errorFieldNum;  }
      public  String    getErrorData( )   { return this.errorData;  }

      /**
       * Unboxes the stored flag; batchPurge reads it as one of its three conditions.
       */
      public  boolean    closeRequested( )     { return  closeRequested.booleanValue();    }

      public  void       setCurrencyCode(       Integer     value )     { this.currencyCode = value;    }
	  public  void       setBatchTransDate(     String     value )     { this.batchTransDate = value;    }
	  public  void       setVitalBatchNumber(     String     value )     { this.vitalBatchNumber = value;   }
	  public  void       setBatchRspCode(     String     value )     { this.batchRspCode = value;   }
	  public  void       setBatchRspText(     String     value )     { this.batchRspText = value;   }
	  public  void       setBatchErrorType(     String     value )     { this.batchErrorType = value;   }
	  public  void       setErrorRecordNum(     String     value )     { this.errorRecordNum = value;   }
	  public  void       setErrorRecordType(     String     value )     { this.errorRecordType = value;   }
	  public  void       setErrorFieldNum(     String     value )     { this.errorFieldNum = value;   }
	  public  void       setErrorData(     String     value )     { this.errorData = value;   }
      /**
       * Stores a new Boolean wrapper; batchClose calls this with true in its finally block.
       */
      public  void       setCloseRequested(     boolean     value )     { this.closeRequested   = new Boolean( value );   }

}
