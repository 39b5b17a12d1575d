/*
 * Links a framework batch to this cassette's settlement flow: it holds the cassette's own batch
 * attributes, stores them in a batch table, and drives closing, response-file (RFR) handling and
 * deletion. The first constructor sets up a new batch, and the second reloads the stored
 * attributes for an existing one. batchClose checks the batch, then settles offline, force-closes,
 * queues an RFR re-issue, or sends the settlement through the account and records a pending
 * operation. After a successful send, the RFR callbacks move the batch either back to open or on
 * to closed. All of these share state through the framework batch, the account's closing flag and
 * the Supervisor thread commit point, whose queued creates, updates and deletes are written only
 * when commit() runs.
 */
package com.ibm.etill.paymentechcassette;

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
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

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

  The Paymentech Cassette Implementation of the CassetteBatch interface

**/

final public class PaymentechBatch
    implements CassetteBatch, PaymentechConstants, PaymentechReturnCodes
{
    /**
     * Values for closeRequested. 0 means no close yet, 1 is set in the finally block of a regular
     * settlement attempt in batchClose, and 2 is set by scheduleAutoClose.
     * isBatchClosedToNewTransactions treats both 1 and 2 as closed to new transactions.
     */
    public static final int BATCH_CLOSE_NOT_REQUESTED = 0;
    public static final int BATCH_CLOSE_REQUESTED = 1;
    public static final int AUTOMATIC_BATCH_CLOSE_REQUESTED = 2;




    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which fits easily in the int product before widening. It is
     * added to each payment's authorization response time to decide whether that authorization is
     * old enough for settlement.
     */
    private final static long THIRTY_MINUTES_IN_MILLISECS = 1000 * 60 * 30;

     private static String Copyright()
    {
        return " Licensed Materials - Property of Northwind (c) Copyright Northwind Software 1997, 2001." +
               "  All Rights Reserved.  " +
               " US Government Users Restricted Rights - Use, duplication or  disclosure restricted " +
               "by GSA ADP Schedule Contract with Northwind Software.";
    }
    /**
     * The owning cassette, returned by cassette() and handed to the time-of-day and auto-close
     * work items when they are built.
     */
    private PaymentechCassette cassette = null;

    /** references to other object(s) **/

    private Batch frameworkBatch = null;
    /**
     * Looked up by merchant name in both constructors. It carries the per-account closing flag
     * that batchClose and the RFR callbacks set and clear, the batch close time used for
     * time-of-day scheduling, and the settleBatch call that sends the settlement.
     */
    private PaymentechAccount cassetteAccount = null;

    /** batch atributes **/

    private String creationDate = null;
    /**
     * Kept as an Integer and compared with 1 for offline settlement. It stays null on a new batch
     * until setSettlementMode runs, and batchClose unboxes it, so it must be set before any close.
     */
    private Integer settlementMode = null;


    /**
     * Stored in the CloseRequested column and restored by resurrectBatch, so a reloaded batch
     * keeps refusing new transactions after a settlement attempt or a scheduled auto close.
     */
    private short closeRequested = BATCH_CLOSE_NOT_REQUESTED;
    /**
     * Values assigned in this class: 0 or 8 by setSettlementMode, 8 by offline settlement, 1 or 6
     * when an RFR retry is queued, 2 or 7 when retries are exhausted or skipped, 3 or 4 after a
     * format error, and 5 once a response is processed. A REISSUERFR close is accepted only for 2,
     * 3, 4 and 7.
     */
    private short rfrStatus  = 0;

    /**
    Pending settlement and RFR operations of this batch.
    **/

    private PaymentechPendingOperation pendingOperation = null;
    /**
     * Created by logRFRAttempt after a successful send, or set through setPendingRFROperation. The
     * RFR callbacks dereference it whenever isPendingWorkItem is true, so it must be non-null in
     * that case.
     */
    private PaymentechPendingOperation pendingRFROperation = null;

    /**
     * Assigned by scheduleTimeOfDayCloseIfRequired. removeTimeOfDayWorkItem reads it to take its
     * timeable transaction off the Supervisor timer queue.
     */
    private TimeOfDayWorkItem timeOfDayWorkItem = null;

    /**
     * Assigned by scheduleAutoClose each time an auto close is scheduled; the new work item
     * replaces the previous reference.
     */
    private AutoCloseWorkItem autoCloseWorkItem = null;

    /**
     * Constructor for a batch that has no stored row yet. It reads nothing from the database, so
     * creationDate and settlementMode stay null until the setters run. createRecord writes
     * whatever values are set at that point.
     */
    public PaymentechBatch( PaymentechCassette cassette,
                            Batch frameworkBatch,
                            ParameterTable protocolData)

    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.PaymentechBatch()");
        }

        this.cassette = cassette;
        this.frameworkBatch = frameworkBatch;

        // The account is found by the framework batch's merchant name. Both constructors do this
        // lookup before anything else reads cassetteAccount.
        this.cassetteAccount = PaymentechAccount.retrieveAccount(
                                                    this.frameworkBatch.getMerchantName() );

        // Close and force are enabled and purge is disabled, which matches batchPurge always
        // throwing.
        frameworkBatch.setCloseAllowed( true ) ;
        frameworkBatch.setPurgeAllowed( false ) ; /** Purge is not supported **/
        frameworkBatch.setForceAllowed( true ) ;

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.PaymentechBatch()");
        }

    }

    /**
     * Constructor for a batch that already has a stored row. The cassette attributes are reloaded
     * by resurrectBatch, which throws an abort if the row is missing or the query fails, so no
     * half-built instance is returned. Unlike the other constructor, this one does not set the
     * framework batch's allow flags.
     */
    public PaymentechBatch( PaymentechCassette cassette,
                            Batch frameworkBatch) throws ETillAbortOperation

    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.PaymentechBatch()");
        }

        this.cassette = cassette;
        this.frameworkBatch = frameworkBatch;

        this.cassetteAccount = PaymentechAccount.retrieveAccount(
                                                this.frameworkBatch.getMerchantName() );

        /**
            Resurrect the batch now.
        **/

        resurrectBatch();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.PaymentechBatch()");
        }
    }

    public Cassette cassette()
    {
        return cassette;
    }


    //--------------------------------------------------------------------------
    //  CassetteBatch Methods
    //--------------------------------------------------------------------------

    /**
       Loads the cassette attributes of this batch from the database.
     */
    private void resurrectBatch() throws ETillAbortOperation
    {
        // Reads the row keyed by merchant name and batch number and uses only the first row
        // returned. If there is no row, message 3000 is logged and the batch aborts with 14/22001.
        // An SQL failure logs 3001 and aborts with 14/22002.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.resurrectBatch()");
        }

        /**
           select from the database
         */
        String query = new StringBuffer()
                .append(" SELECT * FROM ")
                .append( ETillArchive.geteTillDatabaseOwner() )
                .append(".")
                .append( "PaymentechBatch" )
                .append(" WHERE ")
                .append( "MerchantNumber" )
                .append(" = '")
                .append( escapeSqlLiteral(this.frameworkBatch.getMerchantName()) )
                .append ("' AND ")
                .append( "BatchNumber" )
                .append(" = '")
                .append( escapeSqlLiteral(this.frameworkBatch.getBatchNumber()) )
                .append ("'")
                .toString();

        // The query text is built by concatenation, with both key values first passed through
        // escapeSqlLiteral. For example, a batch number a'b appears as 'a''b' inside the WHERE
        // clause.
        try{
            // A new archive object is created for each call. The finally block below ends its
            // query on every path, including the missing-row abort thrown inside the try.
            ETillArchive eTillArchive = new ETillArchive();

            try {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDatabaseRead("Paymentech",
                                    new StringBuffer().append("\n")
                    .append(query)
                    .toString());
                }
                // beginQuery runs the SELECT. next() then moves to the first row, and its false
                // result means no row matched.
                ResultSet resultSet = eTillArchive.beginQuery(query);

                /** Load the PaymentechBatch table information for this batch **/

                boolean retrievalSuccessful = resultSet.next();

                // A missing row is not an SQLException, so the abort thrown here passes through
                // the outer catch unchanged and keeps its 14/22001 codes.
                if(!retrievalSuccessful) {
                    if (Trace.isAnyoneTracing()) {
                        Trace.traceErrorOccurred("Paymentech",
                                    new StringBuffer()
                                    .append("PaymentechBatch Batch resurrection failed.")
                                    .append("\n\tPRC = ")
                                    .append(14)
                                    .append("\n\tSRC = ")
                                    .append(22001)
                                    .toString());
                    }
                    ErrorLog.logError("Paymentech",
                                    "3000",
                                      null,
                                    this.frameworkBatch.getMerchantName(),
                                    this.frameworkBatch.getBatchNumber());

                    throw new ETillAbortOperation((short) 14, (short) 22001);

                }

                /** We got a row, so set the fields... **/

                this.creationDate = ETillArchive.readString(resultSet,
                                        "CreationDate");

                // The stored integers are narrowed to short with shortValue. Values outside the
                // short range would wrap, so the columns are expected to hold only the small codes
                // this class writes.
                this.rfrStatus = ETillArchive.readInteger(resultSet,
                        "RFRStatus").shortValue();

                this.closeRequested = ETillArchive.readInteger(resultSet,
                                        "CloseRequested").shortValue();
                // settlementMode is kept boxed, so the value goes straight into the field without
                // narrowing.
                this.settlementMode = ETillArchive.readInteger(resultSet,
                                        "SettlementMode");

            }
            finally {
                // endQuery runs before the outer catch, so an SQLException thrown by endQuery
                // itself is also turned into 14/22002.
                eTillArchive.endQuery();
            }
        }
        catch (SQLException f) {
            // This catch handles SQL failures from beginQuery, next, the column reads and
            // endQuery. The exception is passed to ErrorLog so its detail is kept alongside
            // message 3001.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch SQLException caught.")    
                                         .append("\n\tPRC = ")
                                         .append(14)
                                         .append("\n\tSRC = ")
                                         .append(22002)
                                         .toString());
            }
            ErrorLog.logError("Paymentech",
                              "3001",
                              f,
                              this.frameworkBatch.getMerchantName(),
                              this.frameworkBatch.getBatchNumber());

            throw new ETillAbortOperation( (short) 14, (short) 22002 );
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.resurrectBatch()");
        }
    }

    /**
       Doubles single quotes so the value can be embedded in an SQL string literal.
     */
    private static String escapeSqlLiteral(String value)
    {
        // Each single quote is doubled and null is returned unchanged. StringBuffer.append then
        // writes a null as the four letters null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Built once when the class loads, so the database owner is read only at that moment. The six
     * placeholders follow the column order MerchantNumber, BatchNumber, CreationDate, RFRStatus,
     * CloseRequested, SettlementMode, and createRecord binds in exactly that order.
     */
    private static String sqlInsert = new StringBuffer()
        .append(" INSERT INTO ")
        .append(ETillArchive.geteTillDatabaseOwner())
        .append(".")
        .append( "PaymentechBatch" )
        .append(" (")
        .append( "MerchantNumber" )
        .append(", ")
        .append( "BatchNumber" )
        .append(", ")
        .append( "CreationDate" )
        .append(", ")
        .append( "RFRStatus" )
        .append(", ")
        .append( "CloseRequested" )
        .append(", ")
        .append( "SettlementMode" )
        .append(") VALUES (?, ?, ?, ?, ?, ?)")
        .toString();

    /**
     * Inserts this batch's row on a connection the caller supplies. Nothing is committed or closed
     * on the connection here, so the transaction stays with the caller.
     */
    public void createRecord(Connection connection) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.createRecord()");
        }

        try
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("Paymentech",
                    new StringBuffer()
                    .append("\n")
                    .append(sqlInsert)
                    .append("\n")
                    .append(toString())
                    .toString());
            }

            PreparedStatement ps = connection.prepareStatement(sqlInsert);

            ps.clearParameters();
            // fieldIndex runs from 1 to 6. Changing the order of the binds below without changing
            // sqlInsert would store values in the wrong columns.
            int fieldIndex = 1;
            ETillArchive.addString(this.frameworkBatch.getMerchantName(), ps, fieldIndex++);
            ETillArchive.addString(this.frameworkBatch.getBatchNumber(), ps, fieldIndex++);
            ETillArchive.addString(this.creationDate, ps, fieldIndex++);
            // The short fields are boxed into Integer for the archive helper. settlementMode is
            // passed as it is and may still be null on a new batch.
            ETillArchive.addInteger(new Integer(this.rfrStatus), ps, fieldIndex++);
            ETillArchive.addInteger(new Integer(this.closeRequested), ps, fieldIndex++);
            ETillArchive.addInteger(this.settlementMode, ps, fieldIndex++);

            // Any SQLException from preparing, binding or executing ends up in the catch, which
            // logs 3002 and aborts with 14/22003.
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException f)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch SQLException caught.")    
                                         .append("\n\tPRC = ")
                                         .append(14)
                                         .append("\n\tSRC = ")
                                         .append(22003)
                                         .toString());
            }
            ErrorLog.logError("Paymentech",
                              "3002",
                              f,
                              this.frameworkBatch.getMerchantName(),
                              this.frameworkBatch.getBatchNumber());

            throw new ETillAbortOperation( (short) 14, (short) 22003 );
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.createRecord()");
        }
    }

    /**
     * Four SET columns come first and the two key columns last. updateRecord therefore binds the
     * key values at positions 5 and 6, after the attributes.
     */
    private static String sqlUpdate = new StringBuffer()
        .append(" UPDATE ")
        .append(ETillArchive.geteTillDatabaseOwner())
        .append(".")
        .append( "PaymentechBatch" )
        .append(" SET ")
        .append( "CreationDate" )
        .append("= ?, ")
        .append( "RFRStatus" )
        .append("= ?, ")
        .append( "CloseRequested" )
        .append("= ?, ")
        .append( "SettlementMode" )
        .append("= ?  ")
        .append(" WHERE ")
        .append( "MerchantNumber" )
        .append(" = ? AND ")
        .append( "BatchNumber" )
        .append(" = ?")
        .toString();

    /**
     * Rewrites the four attribute columns of this batch's row on the caller's connection. The row
     * count from executeUpdate is not checked, so a missing row goes unreported here.
     */
    public void updateRecord(Connection connection) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.updateRecord()");
        }

        try
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("Paymentech",
                                new StringBuffer()
                                .append("\n")
                                .append(sqlUpdate)
                                .append("\n")
                                .append(toString())
                                .toString());
            }

            PreparedStatement ps = connection.prepareStatement(sqlUpdate);

            ps.clearParameters();
            int fieldIndex = 1;
            // Attributes are bound at 1 to 4 in the SET order of sqlUpdate: creation date, RFR
            // status, close flag, settlement mode.
            ETillArchive.addString(this.creationDate, ps, fieldIndex++);
            ETillArchive.addInteger(new Integer(this.rfrStatus), ps, fieldIndex++);
            ETillArchive.addInteger(new Integer(this.closeRequested), ps, fieldIndex++);
            ETillArchive.addInteger(this.settlementMode, ps, fieldIndex++);
            // The merchant name and batch number identify the row and must stay last to match the
            // WHERE clause.
            ETillArchive.addString(this.frameworkBatch.getMerchantName(), ps, fieldIndex++);
            ETillArchive.addString(this.frameworkBatch.getBatchNumber(), ps, fieldIndex++);

            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException f)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch SQLException caught.")    
                                         .append("\n\tPRC = ")
                                         .append(14)
                                         .append("\n\tSRC = ")
                                         .append(22004)
                                         .toString());
            }
            // Logs message 3003 with the SQLException, then aborts with 14/22004.
            ErrorLog.logError("Paymentech",
                              "3003",
                              f,
                              this.frameworkBatch.getMerchantName(),
                              this.frameworkBatch.getBatchNumber());

            throw new ETillAbortOperation( (short) 14, (short) 22004 );
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.updateRecord()");
        }
    }

    /**
     * Removes the single row for the merchant and batch number. Like the other statements it is
     * fixed at class load.
     */
    private static String sqlDelete = new StringBuffer()
        .append(" DELETE FROM ")
        .append(ETillArchive.geteTillDatabaseOwner())
        .append(".")
        .append( "PaymentechBatch" )
        .append(" WHERE ")
        .append( "MerchantNumber" )
        .append(" = ? AND ")
        .append( "BatchNumber" )
        .append(" = ?")
        .toString();

    /**
        Perform a complete delete of the underlying database entries
        for this object.

        @param connection The database connection.
    **/
    public void deleteRecord(Connection connection) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.deleteRecord()");
        }

        try
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("Paymentech",
                                new StringBuffer()
                                .append("\n")
                                .append(sqlDelete)
                                .append("\n")
                                .append(toString())
                                .toString());
            }

            // Only the two key values are bound, at positions 1 and 2, in the WHERE order of
            // sqlDelete.
            PreparedStatement ps = connection.prepareStatement(sqlDelete);

            ps.clearParameters();

            ETillArchive.addString(this.frameworkBatch.getMerchantName(), ps, 1);
            ETillArchive.addString(this.frameworkBatch.getBatchNumber(), ps, 2);

            // As with updateRecord, a delete that matches no row raises no error here.
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException f)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch SQLException caught.")    
                                         .append("\n\tPRC = ")
                                         .append(14)
                                         .append("\n\tSRC = ")
                                         .append(22005)
                                         .toString());
            }
            // Logs message 3004 with the SQLException, then aborts with 14/22005.
            ErrorLog.logError("Paymentech",
                    "3004",
                    f,
                              this.frameworkBatch.getMerchantName(),
                              this.frameworkBatch.getBatchNumber());

            throw new ETillAbortOperation( (short) 14, (short) 22005 );
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.deleteRecord()");
        }
    }

    /**
     * Opening a batch through this cassette is always refused. Tracing only adds a trace entry and
     * the abort with 55/0 is thrown either way.
     */
    public void batchOpen(BatchOpenRequest frameworkRequest,
                          APIResponse frameworkResponse)
            throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.batchOpen()");
        }

        /**
        BatchOpen is not supported by this cassette.
        **/
        if (Trace.isAnyoneTracing()) {
            Trace.traceErrorOccurred("Paymentech",
                                     new StringBuffer()
                                     .append("PaymentechBatch BatchOpen not allowed.")    
                                     .append("\n\tPRC = ")
                                     .append(55)
                                     .append("\n\tSRC = ")
                                     .append(0)
                                     .toString());
        }

        throw new ETillAbortOperation((short) 55, (short) 0);
    }

  /**
   * This method handles the batch closing.
   *
   * At the beginning of this method we determine which condition applies
   * and whether we should process the batch close request. After that the
   * batch is offline settled, force closed, queued for an RFR re-issue or
   * sent for settlement.
   * 
   * @param frameworkRequest This is the standard request provided by Framework.
   * @param frameworkResponse This is the standard response structure provided by
   * the Framework.
   * @param pendingOp the pending operation of a retried close, or null
   */

    public void batchClose( BatchCloseRequest frameworkRequest,
                            APIResponse frameworkResponse,
                            PaymentechPendingOperation pendingOp )
            throws ETillAbortOperation
    {
        // The guards run in a fixed order: already closed, already closing without a retry,
        // another close in progress on the account, then an empty batch. Each guard only sets
        // return codes and returns, so the batch, the account and the commit point are left
        // untouched.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.batchClose()");
        }

        /** 
        If batch close was requested when the batch is already closed, then report
        error and return
        **/

        if( this.frameworkBatch.getCurrentState() == 4 )
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch BatchClose was requested ")
                                         .append( "but the  batch is already closed" )
                                         .append("\n\tPRC    = ")
                                         .append( 11 )
                                         .append("\n\tSRC    = ")
                                         .append( 207 )
                                         .append("\n\tState  = ")
                                         .append( this.frameworkBatch.getCurrentState())
                                         .toString());
            }

            // State 4 is the closed state. A second close is reported as 11/207 rather than
            // thrown.
            frameworkResponse.setReturnCodes( (short) 11, (short) 207 );
            return;
        }

        // State 3 means a close is in progress. A new request with pendingOp null is refused, but
        // a retried close that passes its pending operation continues past this check.
        if (this.frameworkBatch.getCurrentState() == 3 &&
                pendingOp == null)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch BatchClose was requested ")
                                         .append( "but the  batch is already in the process of being closed" )
                                         .append("\n\tPRC    = ")
                                         .append( 11 )
                                         .append("\n\tSRC    = ")
                                         .append( 207 )
                                         .append("\n\tState  = ")
                                         .append( this.frameworkBatch.getCurrentState())
                                         .toString());
            }

            frameworkResponse.setReturnCodes( (short) 11, (short) 207 );
            return;
        }


       /**
        Only one batch per account can be in the process of being closed.
        **/


        if (this.cassetteAccount.getBatchInClosingState() == true) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch: BatchClose was requested ")
                                         .append( "but there  is already a batch in the process of being closed" )
                                         .append("\n\tPRC    = ")
                                         .append( 15 )
                                         .append("\n\tSRC    = ")
                                         .append( 22022 )
                                         .toString());
            }

            // The account flag is set by the settlement and REISSUERFR paths and cleared by the
            // force path, by every failure branch and by the RFR callbacks. While it is true, any
            // close reaching this point gets 15/22022.
            frameworkResponse.setReturnCodes( (short) 15, (short) 22022 );
            return;
        }

       /**
        If the batch has no transactions, then report error and return.
        **/

        if (numberOfItems() == 0)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch BatchClose was requested ")
                                         .append( "but the  batch is empty" )
                                         .append("\n\tPRC    = ")
                                         .append( 15 )
                                         .append("\n\tSRC    = ")
                                         .append( 207 )
                                         .toString());
            }

            // numberOfItems fetches every payment and credit to count them. A missing order, a
            // missing transaction or a batch-number mismatch therefore throws a cassette exception
            // from here instead of returning codes.
            frameworkResponse.setReturnCodes( (short) 15, (short) 207 );
            return;
        }

        /**
        Offline settlement mode: the batch is closed right away.
        **/

        if(this.settlementMode.intValue() == 1 )
        {
            // Offline mode skips the FORCE and REISSUERFR checks and creates no pending operation.
            // The batch is closed on the spot and the caller gets 0/0.
            performOfflineSettelement();
            frameworkResponse.setReturnCodes((short) 0, (short) 0);
        }
        else
        {
            /**
            Online settlement mode.
            **/

            ParameterTable rootKeywords = frameworkRequest.getFrameworkKeywords();
            // FORCE is read from the framework keywords and defaults to false when it is absent.
            Boolean forceFlags = (Boolean)rootKeywords.get("FORCE",
                                                           new Boolean( false ));

            // Protocol data may be missing. In that case reissueRFRFlag keeps its default of false
            // and only FORCE decides the path.
            ParameterTable requestData = frameworkRequest.getProtocolData();
            Boolean reissueRFRFlag = new Boolean( false );

            if( requestData != null)
            {
                // The re-issue flag is looked up under the protocol keyword $REISSUERFR, with
                // false as the default.
                reissueRFRFlag = (Boolean)requestData.get("$REISSUERFR",
                                                       new Boolean( false ));
            }


           /**
            FORCE and REISSUERFR cannot be combined.
            **/
            if ( forceFlags.booleanValue() && reissueRFRFlag.booleanValue() )
            {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("Paymentech",
                                             new StringBuffer()
                                             .append("PaymentechBatch: Both FORCE flag and ReissueRFR flag were specified on BatchClose ")
                                             .append( "\n\tPRC    = ")
                                             .append( 15 )
                                             .append("\n\tSRC    = ")
                                             .append( 22023 )
                                             .toString());
                }

                    // The combination is rejected before any state check, so it gets 15/22023 even
                    // for a batch that would otherwise qualify for either path.
                    frameworkResponse.setReturnCodes( (short) 15, (short) 22023 );
                     return;
            }

           /**
            This section is for a RFR retry.
            **/

            if( reissueRFRFlag.booleanValue() )
            {
                /**
                A REISSUERFR is only allowed if no RFR response has been received.
                **/

                boolean duplicateBatchClosePermitted = this.rfrStatus == 2 ||
                                                       this.rfrStatus == 3 ||
                                                       this.rfrStatus == 4 ||
                                                       this.rfrStatus == 7;

                // A re-issue is allowed only after the RFR flow ended without a processed
                // response. For example, after rfrFormatError with requestFormatError true,
                // rfrStatus is 3 and the re-issue is accepted. After processRFRResponse sets 5, it
                // is refused with 15/22024.
                if( duplicateBatchClosePermitted )
                {
                     // The batch goes to state 3 with status 0 and the account is marked as
                     // closing, the same marks the regular settlement path sets. This branch
                     // neither queues the batch for update nor commits.
                     this.frameworkBatch.setCurrentState(3);
                     this.frameworkBatch.setBatchStatus((short) 0);
                     this.cassetteAccount.setBatchInClosingState(true);
                     // createRFRWorkItem turns any abort from building or queueing the work item
                     // into an unchecked cassette exception, so that failure escapes batchClose
                     // instead of producing return codes.
                     createRFRWorkItem( frameworkRequest );
                     frameworkResponse.setReturnCodes((short) 0, (short) 0);
                     return;
                }
                else
                {
                    if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("Paymentech",
                                             new StringBuffer()
                                             .append("PaymentechBatch: Cannot re-issue RFR")
                                             .append( "\n\tPRC    = ")
                                             .append( 15 )
                                             .append("\n\tSRC    = ")
                                             .append( 22024 )
                                             .toString());
                    }

                    frameworkResponse.setReturnCodes( (short) 15, (short) 22024 );
                    return;
                }
            }

           /**
            If FORCE was requested, the batch is closed without settlement,
            provided that it is open or its last settlement failed.
            **/

            if ( forceFlags.booleanValue() )
            {
               // A force is refused only when the batch is neither open (state 1) nor marked as
               // failed (status 2). For example, state 3 with status 2 passes, while state 3 with
               // status 0 gets 15/22021.
               if ( frameworkBatch.getCurrentState() != 1 && frameworkBatch.getBatchStatus() != 2 )
               {
                   if (Trace.isAnyoneTracing()) {
                       Trace.traceErrorOccurred("Paymentech",
                                                new StringBuffer()
                                                .append("PaymentechBatch: FORCE flag was specified on BatchClose but the batch is not in a valid state.")
                                                .append( "\n\tPRC    = ")
                                                .append( 15 )
                                                .append("\n\tSRC    = ")
                                                .append( 22021 )
                                                .append("\n\tState  = ")
                                                .append( frameworkBatch.getCurrentState())
                                                .append("\n\tStatus = ")
                                                .append( frameworkBatch.getBatchStatus())
                                                .toString());
                   }

                   frameworkResponse.setReturnCodes( (short) 15, (short) 22021 );
                   return;
               }

               /* Mark the batch closed */

               this.frameworkBatch.setCurrentState(4);
               // The account flag is cleared together with the move to state 4, so the next close
               // on this account passes the closing-flag guard.
               this.cassetteAccount.setBatchInClosingState(false);

                //Closing Payments and Credits of the batch
                 closePayments();
                 // Payments are closed before credits, and each one is fetched and checked on the
                 // way. A failure throws out of batchClose before the close time is set and before
                 // the batch is queued for update.
                 closeCredits();
               /* Mark the time of CLosing of the batch */
                 this.frameworkBatch.setTimeClosed(
                        Supervisor.getTimestamp(System.currentTimeMillis()));
                
                // The forced close queues the batch for update but does not commit, and it leaves
                // rfrStatus and closeRequested as they were.
                Supervisor.getThreadCommitPoint().addToUpdateList( this.frameworkBatch );

                frameworkResponse.setReturnCodes( (short) 0, (short) 0 );

                 return;

            } else
            {
                /**
                Last case: Regular settlement request.
                **/

                if ( closeRequested() == BATCH_CLOSE_REQUESTED && frameworkBatch.getCurrentState() != 1 )
                {
                    if (Trace.isAnyoneTracing()) {
                        Trace.traceErrorOccurred("Paymentech",
                                                 new StringBuffer()
                                                 .append("PaymentechBatch: Requesting a BatchClose without FORCE flag or reissueRFR flag, but a settlement file has already been sent.")
                                                 .append( "\n\tPRC    = ")
                                                 .append( 15 )
                                                 .append("\n\tSRC    = ")
                                                 .append( 22025 )
                                                 .toString());
                    }

                // closeRequested 1 means a settlement attempt already ran. A plain close is then
                // accepted only if the batch is open again. For example, after a failed send the
                // batch is reset to state 1 while closeRequested stays 1, so a plain retry passes.
                frameworkResponse.setReturnCodes( (short) 15, (short) 22025 );

                  return;
                }

                /**
                Settlement is refused while any authorization in the batch is less than
                30 minutes old, unless the eTill.paymentechNoAuthCheck system property is "1".
                 */

                String settlementNoAuthCheckPermitted = System.getProperty("eTill.paymentechNoAuthCheck");

                // Only the exact value "1" of the system property read above bypasses the age
                // check. A missing property or any other value runs
                // authorizationsReadyForSettlement.
                if (settlementNoAuthCheckPermitted != null && settlementNoAuthCheckPermitted.equals("1"))
                {
                    if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("Paymentech", "Bypassing 30 minute authorization check");
                    }
                }
                else if (this.authorizationsReadyForSettlement() == false)
                {
                    if (Trace.isAnyoneTracing()) {
                        Trace.traceErrorOccurred("Paymentech",
                                                 new StringBuffer()
                                                 .append("PaymentechBatch BatchClose was requested ")
                                                 .append( "but there  are authorizations less than 30 minutes old." )
                                                 .append("\n\tPRC    = ")
                                                 .append( 15 )
                                                 .append("\n\tSRC    = ")
                                                 .append( 22020 )
                                                 .toString());
                    }

                    // The batch is left open and unmarked, so the same close can be sent again
                    // once every authorization is at least 30 minutes old.
                    frameworkResponse.setReturnCodes( (short) 15, (short) 22020 );

                    return;
                }

                /**
                Attempt to send the settlement to Paymentech.
                **/

                this.pendingOperation = pendingOp;

                // The settlement pending operation is taken from the caller before this point:
                // null for a first close, non-null for a retry. The creation date is then
                // overwritten on every attempt with the current two-digit year, month and day in
                // the default time zone, six characters in total.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMdd", Locale.US);
                this.creationDate  = dateFormatter.format(new Date());

                /**
                Put the Batch into a pending state (one in which a close request has
                been received but not yet processed.
                **/
                this.frameworkBatch.setCurrentState(3);
                // State 3, status 0 and the account flag are set before logAttempt commits. The
                // in-progress marks are therefore written together with the pending operation
                // before settleBatch is called.
                this.frameworkBatch.setBatchStatus((short) 0);
                this.cassetteAccount.setBatchInClosingState(true);
                /**
                Record the request as a pending operation.
                **/
                logAttempt( this.cassetteAccount, this.frameworkBatch, frameworkRequest);

              /**
              Send the settlement request through the account.
              **/

                try {

                    // settleBatch receives the request and this batch. Its short result selects
                    // the outcome below, while an abort thrown from it goes to the catch.
                    short rc = cassetteAccount.settleBatch( frameworkRequest, this );

                    switch( rc ) {
                        case 0 :
                        {
                            // On success the batch stays in state 3 with the account flag set,
                            // waiting for one of the RFR callbacks to move it on.
                            frameworkResponse.setReturnCodes( (short) 0, (short) 0);

                            /**
                            The settlement was sent, so the pending operation can be deleted.
                            **/
                            Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                            // The delete is only queued here. It is written by the commit inside
                            // logRFRAttempt on the next line, together with the new RFR pending
                            // operation.
                            this.pendingOperation = null;

                            logRFRAttempt(this.cassetteAccount, this.frameworkBatch, frameworkRequest);

                            // logRFRAttempt has just created or updated pendingRFROperation, so it
                            // is non-null here. The boolean result of queueing is not checked on
                            // this path.
                            this.pendingRFROperation.addRFRRequestToTimerQueue(this);

                            break;
                        }

                        // These seven codes share the retry handling below. Only the 30001 and
                        // 30010 cases and the default branch are handled separately.
                        case 30000 :
                        case 30002 :
                        case 30003 :
                        case 30005 :
                        case 30006 :
                        case 30007 :
                        case 30008 :
                        {
                            // addOperationToTimerQueue reports whether the settlement operation
                            // was queued to be sent again. The pending operation is kept either
                            // way and is not put on the delete list in this branch.
                            boolean retryAllowed = this.pendingOperation.addOperationToTimerQueue();

                            /**
                            If a retry is allowed the operation will be resent later,
                            otherwise report a communications error.
                            **/
                            if( retryAllowed )
                            {
                                // 1/207 tells the caller the settlement will be retried later.
                                // When no retry is allowed the code is 12, with the network code
                                // rc passed through as the secondary code.
                                frameworkResponse.setReturnCodes( (short) 1, (short) 207 );

                                if (Trace.isAnyoneTracing()) {
                                    Trace.traceErrorOccurred("Paymentech",
                                     new StringBuffer()
                                     .append("PaymentechBatch:  Batch settlement communication error occurred. The operation will be retried later. ")
                                     .append( " \n\tPRC = " )
                                     .append( 1 )
                                     .append( "\n\tSRC = " )
                                     .append( 207 )
                                     .append( "\n\tPaymentechNetworkException returnCode = ")
                                     .append( rc )
                                     .toString());

                                }
                           }
                           else
                           {
                                frameworkResponse.setReturnCodes( (short) 12, rc );

                                if (Trace.isAnyoneTracing()) {
                                    Trace.traceErrorOccurred("Paymentech",
                                     new StringBuffer()
                                     .append("PaymentechBatch:  Batch settlement communication error occurred. " )
                                     .append( "\n\tPRC = " )
                                     .append( 12 )
                                     .append( "\n\tSRC = " )
                                     .append( rc )
                                     .toString());
                                }


                           }

                           // Both outcomes reopen the batch and clear the account flag. A later
                           // retry or manual close can then pass the state-3 and closing-flag
                           // guards.
                           this.frameworkBatch.setCurrentState(1);
                           this.cassetteAccount.setBatchInClosingState(false);

                           break;
                       }

                       case 30001 :
                       {
                            // The batch is reopened first and the caller gets 12 with the raw
                            // code. The pending operation is then queued for deletion because it
                            // will not be sent again.
                            this.frameworkBatch.setCurrentState(1);
                            this.cassetteAccount.setBatchInClosingState(false);

                            /**
                            Connection failure: the operation is discarded.
                            **/
                            frameworkResponse.setReturnCodes( (short) 12, rc );

                            if (Trace.isAnyoneTracing()) {
                                Trace.traceErrorOccurred("Paymentech",
                                     new StringBuffer()
                                 .append("PaymentechBatch:  Batch settlement connection failure. ")
                                 .append( "\n\tPRC = " )
                                 .append( 12 )
                                 .append( "\n\tSRC = " )
                                 .append( rc )
                                 .toString());
                            }

                            /**
                            The operation will not be retried, so the pending operation can be deleted.
                            **/
                            Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                            this.pendingOperation = null;

                            break;
                        }

                        case 30010 :
                        {
                            // Handled like the connection failure, except the primary code is 15
                            // rather than 12.
                            this.frameworkBatch.setCurrentState(1);
                            this.cassetteAccount.setBatchInClosingState(false);

                            /**
                            Message format error: the operation is discarded.
                            **/

                            frameworkResponse.setReturnCodes( (short) 15, rc );

                            if (Trace.isAnyoneTracing()) {
                                Trace.traceErrorOccurred("Paymentech",
                                                         new StringBuffer()
                                                         .append("PaymentechBatch:  Batch settlement message format error. ")
                                                         .append( "\n\tPRC = " )
                                                         .append( 15 )
                                                         .append( "\n\tSRC = " )
                                                         .append( rc )
                                                         .toString());
                            }

                            /**
                            The operation will not be retried, so the pending operation can be deleted.
                            **/
                            Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                            this.pendingOperation = null;

                            break;
                        }
                        
                        default: 
                        {

                            // Any code not listed above reopens the batch and reports 15/4. This
                            // branch does not queue the pending operation for deletion, so
                            // this.pendingOperation still refers to it.
                            this.frameworkBatch.setCurrentState(1);
                            this.cassetteAccount.setBatchInClosingState(false);

                            /**
                            Unexpected return code.
                            **/
                            frameworkResponse.setReturnCodes( (short) 15, (short) 4 );

                            if (Trace.isAnyoneTracing()) {
                                Trace.traceErrorOccurred("Paymentech",
                                                         new StringBuffer()
                                                         .append("PaymentechBatch: BatchClose received an unexpected return code. ")
                                                         .append( "\n\tPRC = " )
                                                         .append( 15 )
                                                         .append( "\n\tSRC = " )
                                                         .append( 4 )
                                                         .toString());
                            }

                            break;
                        }

                    }
                } catch (ETillAbortOperation e) {

                    // The abort's own codes are returned to the caller. Because logRFRAttempt and
                    // the RFR timer queueing in the success case sit inside the same try, an abort
                    // from them also lands here and reopens the batch.
                    frameworkResponse.setReturnCodes( e.getPrimaryRC(), e.getSecondaryRC());

                    this.frameworkBatch.setCurrentState(1);
                    this.cassetteAccount.setBatchInClosingState(false);

                    if (Trace.isAnyoneTracing()) {
                        Trace.traceErrorOccurred("Paymentech",
                                                 new StringBuffer()
                                                 .append("PaymentechBatch:  Batch Close received an unexpected return code. ")
                                                 .append( "\n\tPRC = " )
                                                 .append( e.getPrimaryRC())
                                                 .append( "\n\tSRC = " )
                                                 .append( e.getSecondaryRC())
                                                 .toString());
                    }

                    /**
                    The operation will not be retried, so the pending operation can be deleted.
                    **/
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                }
                finally
                {
                    /*
                     * Once a settlement attempt was made, the batch takes no new transactions.
                     */
                    setCloseRequested((short) BATCH_CLOSE_REQUESTED);
                    // The finally block runs after every branch and after the catch. It sets
                    // closeRequested to 1 even when the send failed, which blocks new
                    // transactions, and it queues the batch for update without committing.
                    Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);
                }
            }
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.batchClose()");
        }
    }

   /**
    * Performs offline settlement.
    */
    private void performOfflineSettelement() throws ETillAbortOperation
    {
        //Marking Batch as Closed
        this.frameworkBatch.setCurrentState(4);

        //Closing Payments and Credits of the batch
        closePayments();
        // State 4 is set before the transactions are closed, and status 1 and the close time are
        // set after. If closing a transaction throws, those later steps and the update queueing
        // are skipped.
        closeCredits();

        //Mark Batch Status as Closed Offline
        this.frameworkBatch.setBatchStatus((short) 1);
        /* Mark the time of CLosing of the batch */
        this.frameworkBatch.setTimeClosed(
                Supervisor.getTimestamp(System.currentTimeMillis()));
        // 8 is the same RFR status setSettlementMode gives offline batches, so an offline-closed
        // batch never matches the REISSUERFR set.
        this.rfrStatus = 8;

        //Queue the batch for update
        Supervisor.getThreadCommitPoint().addToUpdateList( this.frameworkBatch );

    }

    /**
     * Creates a PaymentechRFRWorkItem and adds it to the Supervisor's service queue.
     */
    private void createRFRWorkItem( BatchCloseRequest originator )  {

        // The method declares no checked exceptions, so an abort from building or queueing the
        // work item is rethrown as the unchecked cassette exception, with its primary and
        // secondary codes in the message.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.createRFRWorkItem");
        }

        try {

            // The work item receives the original close request and this batch. Supervisor then
            // takes it on its service queue instead of running it here.
            PaymentechRFRWorkItem workItem = new PaymentechRFRWorkItem( originator, this );
            Supervisor.addItemToServiceQueue( workItem );

        } catch (ETillAbortOperation  e) {
            throw new ETillCassetteException("PaymentechPendingWorkItem.createRFRWorkItem: " +
            "caught ETillAbortOperation prc=" + new Integer(e.getPrimaryRC()). toString() +
            ", src="+ new Integer(e.getSecondaryRC()). toString());
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.createRFRWorkItem");
        }
    }

    /**
        Closes the payments in the batch through their cassette orders.
    **/

    private void closePayments() throws ETillAbortOperation
    {
        // Goes through the framework batch's payment keys in order. Each payment is resolved and
        // checked by retrieveBatchPayment, then closed by its order's cassette order. An empty
        // list closes nothing, and the first failure stops the loop.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.closePayments()");
        }

        Payment frameworkPayment = null;
        Order frameworkOrder = null;
        PaymentechOrder cassetteOrder = null;
        TransactionKey key = null;

        Enumeration paymentIDs = frameworkBatch.getPaymentList();
        while (paymentIDs.hasMoreElements()) {

            key = (TransactionKey)(paymentIDs.nextElement());
            frameworkPayment = retrieveBatchPayment(key);
            frameworkOrder = frameworkPayment.getOrder();
            // The cast assumes every order in this batch carries this cassette's order type. Any
            // other type throws ClassCastException here.
            cassetteOrder = (PaymentechOrder)(frameworkOrder.getCassetteOrder());
            cassetteOrder.closePayment( frameworkPayment );

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.closePayments()");
        }
    }

    /**
        Closes the credits in the batch through their cassette orders.
    **/

    private void closeCredits() throws ETillAbortOperation
    {
        // The credit counterpart of closePayments. Each credit key is resolved and checked by
        // retrieveBatchCredit and closed by its order's cassette order, with the first failure
        // stopping the loop.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.closeCredits()");
        }

        Credit frameworkCredit = null;
        Order frameworkOrder = null;
        PaymentechOrder cassetteOrder = null;
        TransactionKey key = null;

        Enumeration creditIDs = frameworkBatch.getCreditList();
        while (creditIDs.hasMoreElements()) {

            key = (TransactionKey)(creditIDs.nextElement());
            frameworkCredit = retrieveBatchCredit(key);
            frameworkOrder = frameworkCredit.getOrder();
            cassetteOrder = (PaymentechOrder)(frameworkOrder.getCassetteOrder());
            cassetteOrder.closeCredit( frameworkCredit );

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.closeCredits()");
        }
    }

    /**
     * Updates the payments in the batch from the RFR response.
     * @param rfrResponse
     * @return true if every payment was deposited
     */
    private boolean processPaymentResponses(PaymentechRFRResponse rfrResponse) throws ETillAbortOperation
    {
       // Every payment is updated from the response, and the loop does not stop at the first
       // payment that was not deposited. The result is true only if every update returned true,
       // and true for a batch with no payments.
       if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.processPaymentResponses()");
        }

        Payment frameworkPayment = null;
        PaymentechPayment cassettePayment = null;
        TransactionKey key = null;

        boolean paymentDeposited = true;
        // deposited only ever moves from true to false. For example, results true, false, true
        // give false.
        boolean deposited = true;

        Enumeration paymentIDs  = frameworkBatch.getPaymentList();
        while (paymentIDs.hasMoreElements())
        {
            key = (TransactionKey)(paymentIDs.nextElement());
            frameworkPayment = retrieveBatchPayment(key);
            cassettePayment = (PaymentechPayment)(frameworkPayment.getCassetteTransaction());
            paymentDeposited = cassettePayment.update( rfrResponse);

            if( !paymentDeposited )
                deposited = false;

        }

        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionExit("Paymentech",
                                        "PaymentechBatch.processPaymentResponses()");
        }

        return deposited;
    }


    /**
        Updates the credits in the batch from the RFR response.
        @return true if every credit was deposited
    **/

    private boolean processCreditResponses(PaymentechRFRResponse rfrResponse) throws ETillAbortOperation
    {
        // Same scheme as processPaymentResponses for credits. All credits are updated, and one
        // credit that was not deposited makes the result false.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.processCreditResponses()");
        }

        Credit frameworkCredit = null;
        PaymentechCredit cassetteCredit = null;
        TransactionKey key = null;

        boolean refundDeposited = true;
        boolean deposited = true;

        Enumeration creditIDs = frameworkBatch.getCreditList();
        while (creditIDs.hasMoreElements()){

            key = (TransactionKey)(creditIDs.nextElement());
            frameworkCredit = retrieveBatchCredit(key);
            cassetteCredit = (PaymentechCredit)(frameworkCredit.getCassetteTransaction());
            refundDeposited = cassetteCredit.update( rfrResponse);

            if( !refundDeposited)
                deposited = false;

        }

        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionExit("Paymentech",
                                        "PaymentechBatch.processCreditResponses()");
        }

        return deposited;

    }

    /**
        @return boolean, true if all authorization requests within the batch can
        be processed at this time, false if not.

    **/

    private boolean authorizationsReadyForSettlement() throws ETillAbortOperation
    {
        // Checks every payment and does not stop early. Credits are not checked. A batch with no
        // payments returns true.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.authorizationsReadyForSettlement()");
        }

        boolean timeOK = true;
        PaymentechPayment cassettePayment;

        long now = System.currentTimeMillis();
        // The -1 start value is replaced on every pass and never compared.
        long timestampPlus30Mins = -1;

        Payment frameworkPayment = null;
        TransactionKey key = null;

        Enumeration paymentIDs = frameworkBatch.getPaymentList();
        while (paymentIDs.hasMoreElements()) {

            key = (TransactionKey)(paymentIDs.nextElement());
            frameworkPayment = retrieveBatchPayment(key);
            cassettePayment = (PaymentechPayment)(frameworkPayment.getCassetteTransaction());
            timestampPlus30Mins = cassettePayment.getAuthResponseTime() + THIRTY_MINUTES_IN_MILLISECS;

            // For example, an authorization answered 20 minutes ago gives time plus 1,800,000 ms,
            // which is later than now, so timeOK becomes false. At exactly 30 minutes the strict >
            // lets it pass.
            if( timestampPlus30Mins > now)
                timeOK = false;

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.authorizationsReadyForSettlement()");
        }

        return timeOK;
    }

    /**
     * Applies a received RFR response to all transactions and then closes or reopens the batch.
     * When isPendingWorkItem is true, the pending RFR operation is queued for deletion, so it must
     * be set in that case.
     */
    public void processRFRResponse(PaymentechRFRResponse rfr, boolean isPendingWorkItem)
                                                   throws ETillAbortOperation
    {

        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.processRFRResponse()");
        }

        try
        {
            // Credits are processed even if payments were not all deposited, because both results
            // are computed before they are combined.
            boolean paymentSettled = processPaymentResponses( rfr );
            boolean creditSettled = processCreditResponses( rfr );

            /** If everything works.. **/

            if( paymentSettled && creditSettled )
            {

                // All deposited: the close time is set, the batch moves to state 4 with status 1,
                // and the account flag is cleared so another batch can close.
                this.frameworkBatch.setTimeClosed(
                        Supervisor.getTimestamp(System.currentTimeMillis()));
                this.frameworkBatch.setCurrentState(4);

                this.cassetteAccount.setBatchInClosingState(false);

                this.frameworkBatch.setBatchStatus((short) 1);

                // The batch is removed from the Supervisor before its payments and credits are
                // closed. If closing one of them throws, the batch is already removed, and the
                // catch below logs and rethrows. Nothing here is committed in that case.
                Supervisor.removeBatch(this.frameworkBatch);
                closePayments();
                closeCredits();
            }
            else
            {
                // Not all deposited: the batch reopens with status 2. That status lets the FORCE
                // guard in batchClose accept a forced close later.
                this.frameworkBatch.setCurrentState(1);
                this.cassetteAccount.setBatchInClosingState(false);
                this.frameworkBatch.setBatchStatus((short) 2);
            }


            // Status 5 is set on both outcomes and is not in the REISSUERFR set, so no re-issue is
            // accepted after a processed response.
            this.rfrStatus = 5;

            if( isPendingWorkItem )
            {
                Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingRFROperation);
                this.pendingRFROperation = null;
            }

            Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);
            // commit writes everything queued on this thread's commit point, including entries
            // queued by earlier calls that did not commit.
            Supervisor.getThreadCommitPoint().commit();
        }
        catch (ETillAbortOperation e)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                     new StringBuffer()
                                     .append("PaymentechBatch: Unexpected error occurred while processing RFR Response. ")
                                     .append( "\n\tPRC = " )
                                     .append( 15 )
                                     .append( "\n\tSRC = " )
                                     .append( 4 )
                                     .toString());
            }

            ErrorLog.logError("Paymentech", "3020", null, this.frameworkBatch.getMerchantName(),
                this.frameworkBatch.getBatchNumber() );
            // The abort is logged as message 3020 and rethrown with its own codes. Because the
            // commit above is skipped, anything queued earlier in this call stays queued for the
            // thread's next commit.
            throw e;
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.processRFRResponse()");
        }

    }

    /**
     * Called when no response data came back. With isPendingWorkItem true and a retry allowed, the
     * request is requeued with the batch state left as it was. Otherwise the batch reopens with
     * status 2. The batch is committed in every case.
     */
    public void noRFRDataAvailable(boolean isPendingWorkItem)  throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.noRFRDataAvailable()");
        }

        if( isPendingWorkItem )
        {
            /**
             * Re-queue the RFR request if the retry limit allows it.
             */
            boolean retryAllowed = this.pendingRFROperation.addRFRRequestToTimerQueue(this);

            if( retryAllowed )
            {
                // Retry information is updated after a successful requeue, and the change is
                // written by the commit at the end of this method.
                this.pendingRFROperation.updateRetryInfo();
                Supervisor.getThreadCommitPoint().addToUpdateList(this.pendingRFROperation);
                this.rfrStatus = 1;

            }
            else
            {
                this.frameworkBatch.setCurrentState(1);
                this.cassetteAccount.setBatchInClosingState(false);
                this.frameworkBatch.setBatchStatus((short) 2);
                // rfrStatus 2 lets a later REISSUERFR close through, and status 2 also lets a
                // FORCE close through.
                this.rfrStatus = 2;

                Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingRFROperation);
                this.pendingRFROperation = null;
            }
        }
        else
        {
            this.frameworkBatch.setCurrentState(1);
            this.cassetteAccount.setBatchInClosingState(false);
            this.frameworkBatch.setBatchStatus((short) 2);
            // A call that is not a pending work item gets the same reset without touching
            // pendingRFROperation.
            this.rfrStatus = 2;
        }

        Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);
        Supervisor.getThreadCommitPoint().commit();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.noRFRDataAvailable()");
        }
    }

    /**
     * Records a format error in the RFR exchange, with 3 when requestFormatError is true and 4
     * otherwise. Both values are in the REISSUERFR set. There is no retry here: the batch always
     * reopens and the pending RFR operation is dropped when isPendingWorkItem is true.
     */
    public void rfrFormatError( boolean requestFormatError, boolean isPendingWorkItem )
                                                   throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.rfrFormatError()");
        }

        if( requestFormatError )
        {
                this.rfrStatus = 3;
        }
        else
        {
                this.rfrStatus = 4;
        }

        // The batch reopens with status 0 rather than 2. FORCE still passes because the state is
        // now 1.
        this.frameworkBatch.setCurrentState(1);
        this.cassetteAccount.setBatchInClosingState(false);
        this.frameworkBatch.setBatchStatus((short) 0);

        Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);
        // Message 3016 is logged after the update is queued and before the commit.
        ErrorLog.logError("Paymentech", "3016", null, this.frameworkBatch.getMerchantName(),
                this.frameworkBatch.getBatchNumber() );

        if( isPendingWorkItem )
        {
            Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingRFROperation);
            this.pendingRFROperation = null;
        }

        Supervisor.getThreadCommitPoint().commit();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.rfrFormatError()");
        }
    }

    /**
     * Handles a communications failure on the RFR request. It follows the same three-way scheme as
     * noRFRDataAvailable, but reopens with status 0. rfrStatus is 6 while retries remain and 7
     * once they run out.
     */
    public void rfrCommsFailure(boolean isPendingWorkItem) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.rfrCommsFailure()");
        }

        if( isPendingWorkItem )
        {
            /**
             * Re-queue the RFR request if the retry limit allows it.
             */
            boolean retryAllowed = this.pendingRFROperation.addRFRRequestToTimerQueue(this);

            if( retryAllowed )
            {
                this.pendingRFROperation.updateRetryInfo();
                Supervisor.getThreadCommitPoint().addToUpdateList(this.pendingRFROperation);
                // 6 is not in the REISSUERFR set, so a re-issue is refused while a retry is still
                // pending.
                this.rfrStatus = 6;
            }
            else
            {
                this.frameworkBatch.setCurrentState(1);
                this.cassetteAccount.setBatchInClosingState(false);
                this.frameworkBatch.setBatchStatus((short) 0);

                // 7 is in the REISSUERFR set, so once retries are exhausted a re-issue close is
                // accepted.
                this.rfrStatus = 7;
                Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingRFROperation);
                this.pendingRFROperation = null;
            }
        }
        else
        {
            this.frameworkBatch.setCurrentState(1);
            this.cassetteAccount.setBatchInClosingState(false);
            this.frameworkBatch.setBatchStatus((short) 0);
            // This path reopens the batch but records 6, not 7, so a later REISSUERFR is refused.
            // A plain close can still pass, because the state is now 1.
            this.rfrStatus = 6;
        }

        Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);
        Supervisor.getThreadCommitPoint().commit();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.rfrCommsFailure()");
        }
    }



    /**
        @return boolean, true if the order number provided is part of a transaction
        within the batch, false if not.
    **/

    public boolean transactionInBatch(String merchantOrderNumber) throws ETillAbortOperation
    {
        // A linear search of payments first, then credits, returning at the first transaction
        // whose merchant order number matches. Every step resolves the transaction through the
        // checking retrievers, so a broken reference throws. A null argument never matches,
        // because equals is called on the stored number.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.transactionInBatch()");
        }

        boolean inBatch = false;

        PaymentechPayment cassettePayment = null;
        PaymentechCredit cassetteCredit = null;

        Payment frameworkPayment = null;
        Credit frameworkCredit = null;
        TransactionKey key = null;

        Enumeration paymentIDs = frameworkBatch.getPaymentList();
        /** First, attempt to see if the given orderNumber matches any transactions in the batch. **/

        while (paymentIDs.hasMoreElements()) {
            key = (TransactionKey)(paymentIDs.nextElement());
            frameworkPayment = retrieveBatchPayment(key);
            cassettePayment = (PaymentechPayment)(frameworkPayment.getCassetteTransaction());
            if (cassettePayment.getMerchantOrderNumber().equals(merchantOrderNumber))
            {
                inBatch = true;
                return inBatch;
            }
        }


        Enumeration creditIDs = frameworkBatch.getCreditList();
        while (creditIDs.hasMoreElements())
        {
            key = (TransactionKey)(creditIDs.nextElement());
            frameworkCredit = retrieveBatchCredit(key);
            cassetteCredit = (PaymentechCredit)(frameworkCredit.getCassetteTransaction());
            if (cassetteCredit.getMerchantOrderNumber().equals(merchantOrderNumber))
            {
                inBatch = true;
                return inBatch;
            }
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.transactionInBatch()");
        }

        return inBatch;
    }


    /**
     * Purge is always refused with 55/0. This matches setPurgeAllowed(false) in the first
     * constructor.
     */
    public void batchPurge(BatchPurgeRequest frameworkRequest,
                           APIResponse frameworkResponse)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.batchPurge()");
        }

        /**
        BatchPurge is not supported by this cassette.
        **/

        if (Trace.isAnyoneTracing()) {
            Trace.traceErrorOccurred("Paymentech",
                                     new StringBuffer()
                                     .append("PaymentechBatch BatchPurge not allowed.")    
                                     .append("\n\tPRC = ")
                                     .append(55)
                                     .append("\n\tSRC = ")
                                     .append(0)
                                     .toString());
        }
        throw new ETillAbortOperation((short) 55, (short) 0);
    }


    public  Batch getFrameworkBatch()
    {
        return this.frameworkBatch;
    }

    /**
        Retrieves the framework payment for the key and checks that it belongs to this batch.
        @param key transaction key of the payment
        @return Payment framework payment object
    **/
    public  Payment retrieveBatchPayment( TransactionKey key)
        throws ETillAbortOperation
    {
        // Three checks, each logging a message with merchant, batch number, order number and
        // transaction number, then throwing the unchecked cassette exception: 3005 when the order
        // is missing, 3006 when the payment is missing, and 3007 when the payment belongs to
        // another batch. The 22006 to 22008 codes appear only in traces.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.retrieveBatchPayment()");
        }

        // The order is found by this batch's merchant name and the order number stored in the key.
        Order retrievedOrder = Supervisor.retrieveOrder(this.frameworkBatch.getMerchantName(),
                    key.getOrderNumber());

        if (retrievedOrder == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch Payment's order cannot be retrieved.")    
                                         .append("\n\tPRC = ")
                                         .append(15)
                                         .append("\n\tSRC = ")
                                         .append(22006)
                                         .toString());
            }

            Vector params = new Vector();

            params.addElement(this.frameworkBatch.getMerchantName());
            params.addElement(this.frameworkBatch.getBatchNumber());
            params.addElement(key.getOrderNumber());
            params.addElement(key.getTransactionNumber());
            ErrorLog.log("Paymentech",
                                "3005",
                                params);

            // lookupMessage builds the exception text from the same message number and parameters
            // that were just logged.
            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech",
                                "3005",
                                params));
        }

        Payment retrievedPayment = retrievedOrder.getPayment( key.getTransactionNumber() );

        if( retrievedPayment == null )
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch Payment cannot be retrieved.")    
                                         .append("\n\tPRC = ")
                                         .append(15)
                                         .append("\n\tSRC = ")
                                         .append(22007)
                                         .toString());
            }

            Vector params = new Vector();

            params.addElement(this.frameworkBatch.getMerchantName());
            params.addElement(this.frameworkBatch.getBatchNumber());
            params.addElement(key.getOrderNumber());
            params.addElement(key.getTransactionNumber());
            ErrorLog.log("Paymentech",
                                "3006",
                                params);

            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech",
                                "3006",
                                params));
        }

        /** Do an additional self-consistency check. **/

        String paybatch = retrievedPayment.getBatchNumber();

        // equals is called on the payment's batch number. A key that points to a payment in
        // another batch is treated as an error rather than skipped.
        if( ! paybatch.equals(this.frameworkBatch.getBatchNumber()) )
        {

            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch Payment contains different batch number.")    
                                         .append("\n\tPRC = ")
                                         .append(15)
                                         .append("\n\tSRC = ")
                                         .append(22008)
                                         .toString());
            }

            Vector params = new Vector();

            params.addElement(this.frameworkBatch.getMerchantName());
            params.addElement(this.frameworkBatch.getBatchNumber());
            params.addElement(key.getOrderNumber());
            params.addElement(key.getTransactionNumber());
            ErrorLog.log("Paymentech",
                                "3007",
                                params);

            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech",
                                "3007",
                                params));

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.retrieveBatchPayment()");
        }

        return retrievedPayment;

    }


    /**
     * The credit counterpart of retrieveBatchPayment, using messages 3008, 3009 and 3010 for a
     * missing order, a missing credit and a batch mismatch.
     */
    public  Credit retrieveBatchCredit(TransactionKey key)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.retrieveBatchCredit()");
        }

        Order retrievedOrder = Supervisor.retrieveOrder(this.frameworkBatch.getMerchantName(),
                    key.getOrderNumber());

        if (retrievedOrder == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch Credit's order cannot be retrieved.")    
                                         .append("\n\tPRC = ")
                                         .append(15)
                                         .append("\n\tSRC = ")
                                         .append(22009)
                                         .toString());
            }

            Vector params = new Vector();

            params.addElement(this.frameworkBatch.getMerchantName());
            params.addElement(this.frameworkBatch.getBatchNumber());
            params.addElement(key.getOrderNumber());
            params.addElement(key.getTransactionNumber());
            ErrorLog.log("Paymentech",
                                "3008",
                                params);

            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech",
                                "3008",
                                params));
        }

        // The credit is looked up by the transaction number from the key within the order found
        // above.
        Credit retrievedCredit = retrievedOrder.getCredit( key.getTransactionNumber() );

        if( retrievedCredit == null )
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch Credit cannot be retrieved.")    
                                         .append("\n\tPRC = ")
                                         .append(15)
                                         .append("\n\tSRC = ")
                                         .append(22010)
                                         .toString());
            }

            Vector params = new Vector();

            params.addElement(this.frameworkBatch.getMerchantName());
            params.addElement(this.frameworkBatch.getBatchNumber());
            params.addElement(key.getOrderNumber());
            params.addElement(key.getTransactionNumber());
            ErrorLog.log("Paymentech",
                                "3009",
                                params);

            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech",
                                "3009",
                                params));
        }

        /** Do an additional self-consistency check.**/

        String creditbatch = retrievedCredit.getBatchNumber();

        // The same consistency check as for payments: a credit recorded under another batch number
        // throws.
        if( ! creditbatch.equals(this.frameworkBatch.getBatchNumber()) )
        {

            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch Credit contains different batch number.")    
                                         .append("\n\tPRC = ")
                                         .append(15)
                                         .append("\n\tSRC = ")
                                         .append(22011)
                                         .toString());
            }

            Vector params = new Vector();

            params.addElement(this.frameworkBatch.getMerchantName());
            params.addElement(this.frameworkBatch.getBatchNumber());
            params.addElement(key.getOrderNumber());
            params.addElement(key.getTransactionNumber());
            ErrorLog.log("Paymentech",
                                "3010",
                                params);

            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech",
                                "3010",
                                params));

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.retrieveBatchCredit()");
        }

        return retrievedCredit;

    }


    /**
        @param frameworkRequest the BatchDelete request
        @param frameworkResponse the response to fill in

        <p>Removes a closed batch that holds no payments or credits.</p>

        @throws ETillAbortOperation
    **/

    public void batchDelete(DeleteBatchRequest frameworkRequest,
                            APIResponse frameworkResponse)
        throws ETillAbortOperation
    {
        // Unlike batchClose, refusals here throw aborts instead of setting return codes: 11/207
        // when the batch is not closed and 59/207 when it still holds transactions. Success sets
        // 0/0 and does not commit.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.deleteBatch()");
        }


        /**
            A batch delete is allowed only when the batch has been closed.
        **/


        if(this.frameworkBatch.getCurrentState() != 4 )
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch BatchDelete was requested ")
                                         .append( "but the  batch is not in BATCH_CLOSED state" )
                                         .append("\n\tPRC    = ")
                                         .append( 11 )
                                         .append("\n\tSRC    = ")
                                         .append( 207 )
                                         .append("\n\tState  = ")
                                         .append( this.frameworkBatch.getCurrentState())
                                         .toString());
            }

            throw new ETillAbortOperation((short) 11, (short) 207 );
        }


        /**
        The batch must not contain any payments or credits.
        **/

        if(  isDeleteBatchAllowed() )
        {

            // The batch leaves the Supervisor at once, while its deletion is only queued for the
            // next commit on this thread.
            Supervisor.removeBatch( this.frameworkBatch );
            Supervisor.getThreadCommitPoint().addToDeleteList( this.frameworkBatch );
            frameworkResponse.setReturnCodes((short) 0, (short) 0);

            if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionExit("Paymentech",
                                        "PaymentechBatch.deleteBatch()");
            }

            return;
        }

        /**
            Batch still contains transactions, so the delete is refused.
        **/

        if (Trace.isAnyoneTracing()) {
            Trace.traceErrorOccurred("Paymentech",
                                     new StringBuffer()
                                     .append("PaymentechBatch BatchDelete was requested ")
                                     .append( "but it  still contains payments or credits." )
                                     .append("\n\tPRC    = ")
                                     .append( 59 )
                                     .append("\n\tSRC    = ")
                                     .append( 207 )
                                     .append("\n\tState  = ")
                                     .append( this.frameworkBatch.getCurrentState())
                                     .toString());
        }

        throw new ETillAbortOperation( (short) 59, (short) 207 );
    }



    /**
        This function examines the batch and returns true if there are no credits
        or payments in the batch.

        @return boolean true if the batch can be deleted, false if not
    **/

    private boolean isDeleteBatchAllowed ()
    {
        // Looks only at whether each list has a first element and never resolves a transaction, so
        // unlike numberOfItems it does no order lookups.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.isDeleteBatchAllowed()");
        }

        boolean paysComplete = false;
        boolean credsComplete = false;

        Enumeration paymentIDs = frameworkBatch.getPaymentList();
        Enumeration creditIDs = frameworkBatch.getCreditList();

        if( paymentIDs.hasMoreElements() )
            paysComplete = false;
        else
            paysComplete = true;

        if( creditIDs.hasMoreElements() )
            credsComplete = false;
        else
            credsComplete = true;

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.isDeleteBatchAllowed()");
        }

        // True only when both lists are empty. A single leftover payment or credit blocks the
        // delete.
        return paysComplete &&  credsComplete ;
    }




    /**
        This function returns the number of payments and credits contained in
        the batch.

        @return int

    **/


    public int numberOfItems() throws ETillAbortOperation
    {
        // Both full lists are built just to count them, so every transaction is resolved and
        // checked. For example, 3 payments and 2 credits give 5.
        Vector payments = getBatchPayments();
        Vector credits =  getBatchCredits();
        return payments.size() + credits.size();
    }



    /**

        Return the sum of the payment deposit amounts and the credit amounts in the batch.

        @return long

    **/

    public long getBatchAmountTotal() throws ETillAbortOperation
    {
        // Credits are added, not subtracted. For example, payment deposits of 1000 and credits of
        // 250 give 1250, both already scaled by getAmountInExp2.
        return totalPaymentAmount() + totalCreditAmount();
    }

    /**
        
        @return long the total deposit amount of the payments in the batch

    **/

    public long totalPaymentAmount() throws ETillAbortOperation
    {
        // Adds each payment's deposit amount after scaling it by its order's currency exponent. An
        // empty batch totals 0.
        Payment framework = null;
        PaymentechPayment payment = null;
        int depositAmount = 0;
        long total = 0;

        Vector payments = getBatchPayments();

        for( int i = 0; i < payments.size(); i++ )
        {
            payment = (PaymentechPayment)payments.elementAt(i);
            framework = payment.getFrameworkPayment();
            // The exponent comes from the order amount. For example, exponent -1 and a deposit of
            // 1234 give 12340.
            depositAmount = getAmountInExp2( framework.getOrder().getAmount().getAmountExp10(),
                                                framework.getDepositAmount() );
            total += depositAmount;

        }

        return total;

    }


    /**
        @return long the total amount of the credits in the batch

    **/

    public long totalCreditAmount() throws ETillAbortOperation
    {
        // The same summing scheme as totalPaymentAmount, using each credit's amount.
        PaymentechCredit credit = null;
        Credit framework = null;
        int creditAmount = 0;
        long total = 0;

        Vector credits = getBatchCredits();

        for( int i = 0; i < credits.size(); i++ )
        {
            credit = (PaymentechCredit)credits.elementAt(i);
            framework = credit.getFrameworkCredit();
            // The credit amount is scaled with its own order's exponent, so credits from orders
            // with different exponents end up on one scale.
            creditAmount = getAmountInExp2( framework.getOrder().getAmount().getAmountExp10(),
                                            framework.getAmount() );
            total += creditAmount;
        }

        return total;

    }


    /**
     * Brings an amount to two decimal places of scale: exponent -1 multiplies by 10 and exponent 0
     * by 100. For example, 5 at exponent 0 becomes 500. Any other exponent, including -2, returns
     * the amount unchanged.
     */
    private int getAmountInExp2( int exponent, int amount)
    {
        int newAmount = amount;

        switch ( exponent )
        {
            case -1: newAmount = amount * 10;
                        break;
            case  0: newAmount = amount * 100;
                        break;
            default:
        }

        return newAmount;
    }


    /**
        This function returns a list of the payments contained in this batch. If the
        batch has no payments in it, the list is empty.

        @return Vector containing PaymentechPayment cassette payments

        @throws ETillAbortOperation
    **/


    public Vector getBatchPayments()  throws ETillAbortOperation
    {
        // A null enumeration is covered by the loop condition and yields an empty Vector.
        Enumeration payments = frameworkBatch.getPaymentList();

        Vector paymentList = new Vector();

        Payment frameworkPayment = null;
        PaymentechPayment cassettePayment = null;
        TransactionKey key = null;

        while( payments != null && payments.hasMoreElements())
        {
            key = (TransactionKey)payments.nextElement();
                // Each key goes through retrieveBatchPayment, so a bad reference throws before the
                // list is complete. The Vector holds the cassette payments, not the framework
                // ones.
                frameworkPayment = retrieveBatchPayment( key );
            cassettePayment = (PaymentechPayment)(frameworkPayment.getCassetteTransaction());
            paymentList.addElement( cassettePayment );

        }

        return paymentList;
    }




    /**
        This function returns a list of the credits contained in this batch. If the
        batch has no credits in it, the list is empty.

        @return Vector containing PaymentechCredit cassette credits

        @throws ETillAbortOperation
    **/


    public Vector getBatchCredits()
        throws ETillAbortOperation
    {
        // The credit counterpart of getBatchPayments. A null enumeration gives an empty Vector,
        // and each credit is resolved and checked.
        Enumeration credits = frameworkBatch.getCreditList();

        Vector creditList = new Vector();

        Credit frameworkCredit = null;
        PaymentechCredit cassetteCredit = null;
        TransactionKey key = null;

        while( credits != null && credits.hasMoreElements())
        {
            key = (TransactionKey)credits.nextElement();
            frameworkCredit = retrieveBatchCredit( key );
            cassetteCredit = (PaymentechCredit)(frameworkCredit.getCassetteTransaction());
            creditList.addElement( cassetteCredit );

        }

        return creditList;
    }

    /**
        <p>
        Records the settlement attempt as a pending operation and commits it
        together with the batch.
        </p>
        @param account the cassette account
        @param frameworkBatch the framework batch
        @param apiRequest the originating request
     */

    private void logAttempt( PaymentechAccount account,
                             Batch frameworkBatch,
                             APIRequest apiRequest)
                                 throws ETillAbortOperation
    {
        // The first attempt creates the settlement pending operation (flag false, where
        // logRFRAttempt passes true). A retry updates the existing operation's retry information
        // instead. In both cases the batch is queued and everything is committed.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.logAttempt()");
        }

        /**
        For the first attempt, i.e., no pending operation has been created yet.
        **/
        if( this.pendingOperation == null)
        {

            this.pendingOperation = new PaymentechPendingOperation( frameworkBatch.getMerchantNumber(),
                                                                    account.getAccountNumber(),
                                                                    frameworkBatch.getBatchNumber(),
                                                                    false, apiRequest);
            // The new operation is queued for creation. It exists in storage only after the commit
            // at the end of this method.
            Supervisor.getThreadCommitPoint().addToCreateList(this.pendingOperation);
        }
        else
        {
            this.pendingOperation.updateRetryInfo();
            Supervisor.getThreadCommitPoint().addToUpdateList(this.pendingOperation);
        }
        Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);

        // This commit also writes whatever was queued earlier on the thread, including the batch's
        // state 3 set just before this call.
        Supervisor.getThreadCommitPoint().commit();


        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionExit("Paymentech",
                                        "PaymentechBatch.logAttempt()");
        }
    }

    /**
        See logAttempt comments.
    **/
    private void logRFRAttempt( PaymentechAccount account,
                             Batch frameworkBatch,
                             APIRequest apiRequest)
                                 throws ETillAbortOperation
    {
        // Same scheme as logAttempt for the RFR pending operation, with true as the fourth
        // constructor argument. The first call creates it and later calls update its retry
        // information.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.logAttempt()");
        }

        /**
        For the first attempt, i.e., no pending operation has been created yet.
        **/
        if( this.pendingRFROperation == null)
        {

            this.pendingRFROperation = new PaymentechPendingOperation( frameworkBatch.getMerchantNumber(),
                                                                    account.getAccountNumber(),
                                                                    frameworkBatch.getBatchNumber(),
                                                                    true, apiRequest);
            Supervisor.getThreadCommitPoint().addToCreateList(this.pendingRFROperation);
        }
        else
        {
            this.pendingRFROperation.updateRetryInfo();
            Supervisor.getThreadCommitPoint().addToUpdateList(this.pendingRFROperation);
        }
        Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);

        // In the successful settlement path, this commit also writes the queued deletion of the
        // settlement pending operation.
        Supervisor.getThreadCommitPoint().commit();


        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionExit("Paymentech",
                                        "PaymentechBatch.logAttempt()");
        }
    }

    /**
        Schedules the automatic or time-of-day close of an open batch.
    **/
    public void initializeServiceThreadsIfNecessary()
    {
        // Only open batches (state 1) schedule anything. closeRequested 2 reschedules the auto
        // close and 0 schedules a time-of-day close. With 1, isBatchClosedToNewTransactions is
        // true, so nothing is scheduled.
        if (Trace.isAnyoneTracing()) {
                Trace.traceFunctionEntry("Paymentech",
                                         "PaymentechBatch.initializeServiceThreadsIfNecessary()");
        }

        if(this.frameworkBatch.getCurrentState() == 1)
        {
            /**
            Auto Close takes precedence over time-of-day close.
             */
            if( this.closeRequested == AUTOMATIC_BATCH_CLOSE_REQUESTED )
            {
                scheduleAutoClose();
            }
            else if (isBatchClosedToNewTransactions() == false)
            {
                scheduleTimeOfDayCloseIfRequired();
            }
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.initializeServiceThreadsIfNecessary()");
        }
    }

    /**
     * If a TimeOfDayWorkItem is scheduled, it removes its
     * transaction from the timer queue.
     */
    public void removeTimeOfDayWorkItem()
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.removeTimeOfDayWorkItem");
        }

        if (this.timeOfDayWorkItem != null)
        {
            // The field is not cleared after removal, so a second call asks the timer queue to
            // remove the same transaction again.
            Supervisor.removeItemFromTimerQueue(this.timeOfDayWorkItem.getTimeableTransaction());
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.removeTimeOfDayWorkItem");
        }
    }

    /**
     * Builds a time-of-day work item only when the account has a batch close time. If building the
     * close request fails, message 3018 is logged with merchant, batch and account number, and the
     * failure is swallowed.
     */
    private void scheduleTimeOfDayCloseIfRequired()
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.scheduleTimeOfDayCloseIfRequired()");
        }

        if( this.cassetteAccount.getBatchCloseTime() != null )
        {
            /**
            A time of day close is defined, so schedule it.
            **/

            try
            {
                this.timeOfDayWorkItem =
                    new TimeOfDayWorkItem( buildBatchCloseRequest(), cassette());
            }
            catch (ETillAbortOperation e)
            {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("Paymentech",
                                             new StringBuffer()
                                             .append("PaymentechBatch Unable to schedule an automatic BatchClose command.")
                                             .append("\n\tPRC = ")
                                             .append(15)
                                             .append("\n\tSRC = ")
                                             .append(22018)
                                             .toString());
                }
                ErrorLog.logError("Paymentech",
                                  "3018",
                                  e, this.frameworkBatch.getMerchantName(),
                                  this.frameworkBatch.getBatchNumber(), this.frameworkBatch.getAccountNumber());
            }
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.scheduleTimeOfDayCloseIfRequired()");
        }
    }

    /**
     * Marks the batch for automatic close and builds the auto-close work item. closeRequested is
     * set to 2 before the request is built, so it stays 2 in memory even if building fails. The
     * batch is queued for update only on success.
     */
    public void scheduleAutoClose()
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.scheduleAutoClose()");
        }

        try
        {
            // Setting 2 here makes the batch closed to new transactions right away and makes
            // initializeServiceThreadsIfNecessary choose auto close later.
            this.closeRequested = AUTOMATIC_BATCH_CLOSE_REQUESTED;
            this.autoCloseWorkItem =
                new AutoCloseWorkItem( buildBatchCloseRequest(), cassette() );
            Supervisor.getThreadCommitPoint().
                addToUpdateList( this.frameworkBatch );
        }
        catch (ETillAbortOperation e)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                                         new StringBuffer()
                                         .append("PaymentechBatch Unable to schedule an automatic BatchClose command.")
                                         .append("\n\tPRC = ")
                                         .append(15)
                                         .append("\n\tSRC = ")
                                         .append(22019)
                                         .toString());
            }
            ErrorLog.logError("Paymentech",
                              "3019",
                              e, this.frameworkBatch.getMerchantName(),
                              this.frameworkBatch.getBatchNumber(), this.frameworkBatch.getAccountNumber());
        }

        if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("Paymentech",
                                "PaymentechBatch.scheduleAutoClose()");
        }
    }

    /**
     * Builds the framework keywords a manual close would carry. FORCE is set to false explicitly,
     * and no protocol data goes into the parameter table.
     */
    private BatchCloseRequest buildBatchCloseRequest() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechBatch.buildBatchCloseRequest()");
        }

        BatchCloseRequest batchCloseRequest = null;

        ParameterTable parms = new ParameterTable();

        parms.put("COMMAND","BATCHCLOSE");
        parms.put("MERCHANTNUMBER",this.frameworkBatch.getMerchantName());
        parms.put( "BATCHNUMBER",
                this.frameworkBatch.getBatchNumber());
        parms.put("FORCE",new Boolean(false));
        // The request is built from the keyword table and the framework batch. Its first and last
        // constructor arguments are null.
        batchCloseRequest = new BatchCloseRequest(null, this.frameworkBatch, parms, null );

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechBatch.buildBatchCloseRequest()");
        }

        return batchCloseRequest;
    }

    /**
     * Determines if the BatchClose has been issued either manually or automatically.
     * It prevents any new transactions from entering this batch.
     * @return true if the batch no longer accept new transactions
     */
    public boolean isBatchClosedToNewTransactions()
    {
        // Any non-zero value counts. For example, both 1 after a settlement attempt and 2 after
        // scheduling an auto close return true.
        boolean result = false;

        if (this.closeRequested != BATCH_CLOSE_NOT_REQUESTED)
        {
            result = true;
        }

        return result;
    }

    /**
     * Used in the database write traces. It reads the framework batch and the account, so both
     * must be set.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();

        buff.append("Merchant =  ").append(this.frameworkBatch.getMerchantName()).append("\n");
        buff.append("Framework Batch Number =  ").append(this.frameworkBatch.getBatchNumber()).append("\n");
        buff.append("Account Number =  ").append(this.cassetteAccount.getAccountNumber()).append("\n");
        buff.append("closeRequested =  ").append(this.closeRequested).append("\n");
        buff.append("settlementMode =  ").append(this.settlementMode).append("\n");
        buff.append("creationDate =  ").append(this.creationDate).append("\n");
        buff.append("rfrStatus =  ").append(this.rfrStatus).append("\n");

        return buff.toString();

    }

    public String getCreationDate()   {
        return this.creationDate;
    }
    public PaymentechAccount getCassetteAccount()   {
        return this.cassetteAccount;
    }

    /**
     * Read by the regular-settlement guard in batchClose.
     */
    public short closeRequested()   {
        return this.closeRequested;
    }
    public Integer settlementMode()   {
        return this.settlementMode;
    }

    public void setCreationDate(String value)   {
        this.creationDate = value;
    }

    /**
     * The value is stored without any range check, so the caller must pass one of the three close
     * constants.
     */
    public void setCloseRequested(short value)   {
        this.closeRequested = value;
    }

    /**
     * Also resets rfrStatus to match the mode. The value must not be null, since intValue is
     * called on it.
     */
    public void setSettlementMode(Integer value)
    {
        this.settlementMode = value;

        /**
         Offline settlement (mode 1) gets RFR status 8, online settlement starts at 0.
         **/
        if (this.settlementMode.intValue() == 1 )
        {
            // For example, mode 1 gives rfrStatus 8, and any other mode such as 0 gives 0.
            this.rfrStatus = 8;
        }
        else
        {
            this.rfrStatus = 0;
        }

    }

    /**
     * Must be set before an RFR callback runs with isPendingWorkItem true, because those callbacks
     * call methods on this operation.
     */
    public void setPendingRFROperation(PaymentechPendingOperation value) { this.pendingRFROperation = value ; }
}
