/*
 * Keeps the cassette-side record of a refund credit next to the framework Credit it wraps. It
 * moves that credit through refund, reversal and close states and persists three reply fields in a
 * PaymentechCredit table. A credit is either built fresh or reloaded from that table by its key of
 * merchant name, order number and credit number. refund, refundReversal, closeCredit and update
 * change state or fields, then queue the credit, its batch or its order on the current thread's
 * commit point instead of writing at once. createRecord, updateRecord and deleteRecord write the
 * row through a JDBC connection the caller supplies, and turn any SQLException into an
 * ETillAbortOperation with primary code 14.
 */
package com.ibm.etill.paymentechcassette;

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
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Pairs one framework Credit with the reply data the cassette keeps for it. The framework object
 * owns the state, amount, batch and key values, while this class holds only the reason code, the
 * response date and the merchant order number.
 */
public final class PaymentechCredit
implements CassetteTransaction,
           PaymentechConstants,
           PaymentechReturnCodes 
{
    private static String Copyright()
    {
        return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    }

    /**
     * Supplies the three key columns (merchant name, order number, transaction number) for every
     * query and receives each state change; every method dereferences it, so it must be non-null.
     */
    private Credit              frameworkCredit        = null;
    /**
     * Reason code from an RFR reply; it stays null until update or resurrectCredit sets it, and
     * createRecord and updateRecord write it through addInteger.
     */
    private Integer             responseReasonCode     = null;
    private String              responseDate           = null;
    /**
     * Drawn afresh on each refund from the cassette admin object; update uses it as the key to
     * find this credit's entries in an RFR reply.
     */
    private String              merchantOrderNumber    = null;


    /**
     * Used for a credit with no stored row. Nothing is read from the database, so the three reply
     * fields stay null until refund or update fills them. The protocolData argument is not read
     * here.
     */
    public PaymentechCredit(Credit frameworkCredit, ParameterTable protocolData)
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.PaymentechCredit()");

        this.frameworkCredit = frameworkCredit;

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.PaymentechCredit()");
    }


    /**
     * Used for a credit that is already persisted. frameworkCredit must be assigned before
     * resurrectCredit runs, because the lookup key is built from it. Any abort from that lookup
     * propagates out of the constructor.
     */
    public PaymentechCredit(Credit frameworkCredit)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.PaymentechCredit()");

        this.frameworkCredit = frameworkCredit;

        resurrectCredit();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.PaymentechCredit()");
    }


    public void resetTransaction()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.resetTransaction()");



        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.resetTransaction()");
    }


    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String escapeQuotes(String value)
    {
        // Null passes through as null; for example O'Neil becomes O''Neil, so the embedded quote
        // does not end the SQL literal early.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Reloads the three reply fields from the row that matches this credit's key. Unlike the write
     * methods it puts the key into the SQL text itself, which is why each value goes through
     * escapeQuotes first.
     */
    private void resurrectCredit()
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.resurrectCredit()");

        String sqlSelect =

            // Construct the SQL string.
            " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + 
                "." + "PaymentechCredit" +
            " WHERE " + "MerchantNumber" + " = '" + escapeQuotes(frameworkCredit.getMerchantName()) + "' AND " +
                        "OrderNumber" + " = '" + escapeQuotes(frameworkCredit.getOrderNumber()) + "' AND " +
                        "CreditNumber" + " = '" + escapeQuotes(frameworkCredit.getTransactionNumber()) + "'";

        try
        {
            ETillArchive database = new ETillArchive();

            try
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceDatabaseRead("Paymentech",
                                            "\n" + sqlSelect);

                ResultSet rs = database.beginQuery(sqlSelect);

                // No matching row logs message 6005 and aborts with 14/25000; the finally block
                // still ends the query before the exception leaves.
                if (!rs.next())
                {
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("Paymentech",
                                                 "PaymentechCredit Credit resurrection failed.\n" +
                                                 "\tPRC = 14\n" +
                                                 "\tSRC = 25000");

                    ErrorLog.logError("Paymentech",
                                      "6005",
                                      null,
                                      frameworkCredit.getMerchantName(),
                                      frameworkCredit.getOrderNumber(),
                                      frameworkCredit.getTransactionNumber());

                    throw new ETillAbortOperation((short) 14,
                                                  (short) 25000);
                }

                // Only the first matching row is read. These column names must stay the same as
                // the ones createRecord inserts.
                responseReasonCode = ETillArchive.readInteger(rs, "ReasonCode");
                responseDate       = ETillArchive.readString(rs, "ResponseDate");
                merchantOrderNumber= ETillArchive.readString(rs, "MerchantOrderNum");
            }
            finally {  database.endQuery();  }

        }
        catch (SQLException exception)
        {
            // A database failure during the read logs message 6000 with the exception and aborts
            // with 14/25001.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                                         "PaymentechCredit SQLException caught.\n" +
                                         "\tPRC = 14\n" +
                                         "\tSRC = 25001");

            ErrorLog.logError("Paymentech",
                              "6000",
                              exception,
                              frameworkCredit.getMerchantName(),
                              frameworkCredit.getOrderNumber(),
                              frameworkCredit.getTransactionNumber());

            throw new ETillAbortOperation((short) 14,
                                          (short) 25001);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.resurrectCredit()");
    }

    /**
     * Inserts one row for this credit through the caller's connection; the code here neither
     * commits nor closes that connection. Parameters are bound by a running index, so their order
     * must match the column list: the three key columns first, then reason code, date and merchant
     * order number.
     */
    public void createRecord(Connection database)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.createRecord()");

        try
        {
            String sqlInsert = " INSERT INTO " + ETillArchive.geteTillDatabaseOwner() +
                                    "." + "PaymentechCredit" +
                               " (" + "MerchantNumber"   + ", " +
                                      "OrderNumber"      + ", " +
                                      "CreditNumber"     + ", " +
                                      "ReasonCode"       + ", " +
                                      "ResponseDate"     + ", " +
                                      "MerchantOrderNum" +
                               ") VALUES (?, ?, ?, ?, ?, ?)";

            // Tracing toString logs the exact values that are bound to the placeholders below.
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                                         "\n" + sqlInsert           + "\n" +
                                                this.toString());

            PreparedStatement insertStatement = database.prepareStatement(sqlInsert);

            insertStatement.clearParameters();

            int index = 1;

            ETillArchive.addString   (frameworkCredit.getMerchantName(),  insertStatement, index++);
            ETillArchive.addString   (frameworkCredit.getOrderNumber(),   insertStatement, index++);
            ETillArchive.addString   (frameworkCredit.getTransactionNumber(), insertStatement, index++);
            ETillArchive.addInteger  (responseReasonCode,   insertStatement, index++);
            ETillArchive.addString   (responseDate,         insertStatement, index++);
            ETillArchive.addString   (merchantOrderNumber,  insertStatement, index++);

            // A failure while preparing, binding or executing logs message 6001 and aborts with
            // 14/25002.
            insertStatement.executeUpdate();

            insertStatement.close();
        }
        catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                                         "PaymentechCredit SQLException caught.\n" +
                                         "\tPRC = 14\n" +
                                         "\tSRC = 25002");

            ErrorLog.logError("Paymentech",
                              "6001",
                              exception,
                              frameworkCredit.getMerchantName(),
                              frameworkCredit.getOrderNumber(),
                              frameworkCredit.getTransactionNumber());

            throw new ETillAbortOperation((short) 14,
                                          (short) 25002);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.createRecord()");
    }


    /**
     * Rewrites the three reply columns of the row matched by the key. Binding goes in two groups:
     * the SET values take positions 1 to 3 and the WHERE keys take positions 4 to 6. Adding a
     * column means shifting both groups.
     */
    public void updateRecord(Connection database)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.updateRecord()");

        try
        {
            String sqlUpdate = " UPDATE " + ETillArchive.geteTillDatabaseOwner() + 
                                    "." + "PaymentechCredit" +
                               " SET " + "ReasonCode" + "= ?," +
                                         "ResponseDate" + "= ?," +
                                         "MerchantOrderNum" + "= ? " +
                               " WHERE " + "MerchantNumber" + " = ? AND " +
                                           "OrderNumber"    + " = ? AND " +
                                           "CreditNumber"   + " = ?";

            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                                         "\n" + sqlUpdate           + "\n" +
                                                this.toString());

            PreparedStatement updateStatement = database.prepareStatement(sqlUpdate);

            updateStatement.clearParameters();

            int index = 1;

            ETillArchive.addInteger  (responseReasonCode,   updateStatement, index++);
            ETillArchive.addString   (responseDate,         updateStatement, index++);
            ETillArchive.addString   (merchantOrderNumber,  updateStatement, index++);

            ETillArchive.addString   (frameworkCredit.getMerchantName(),    updateStatement, index++);
            ETillArchive.addString   (frameworkCredit.getOrderNumber(),     updateStatement, index++);
            ETillArchive.addString   (frameworkCredit.getTransactionNumber(),   updateStatement, index++);

            updateStatement.executeUpdate();

            updateStatement.close();
        }
        catch (SQLException exception)
        {
            // Any SQLException from this update logs message 6002 and aborts with 14/25003.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                                         "PaymentechCredit SQLException caught.\n" +
                                         "\tPRC = 14\n" +
                                         "\tSRC = 25003");

            ErrorLog.logError("Paymentech",
                              "6002",
                              exception,
                              frameworkCredit.getTransactionNumber(),
                              frameworkCredit.getMerchantName(),
                              frameworkCredit.getOrderNumber());

            throw new ETillAbortOperation((short) 14,
                                          (short) 25003);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.updateRecord()");
    }


    /**
     * Removes the row for this credit's key. The three WHERE values are bound at fixed positions 1
     * to 3, in the same order as in the SQL text.
     */
    public void deleteRecord(Connection database)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.deleteRecord()");

        // Construct the SQL string.
        try
        {
            String sqlDelete = " DELETE FROM " + ETillArchive.geteTillDatabaseOwner() +
                                "." + "PaymentechCredit" +
                               " WHERE " + "MerchantNumber" + " = ? AND " +
                                           "OrderNumber"    + " = ? AND " +
                                           "CreditNumber"   + " = ?";

            // The trace lists only the key values, because the reply fields play no part in a
            // delete.
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                                         "\n" + sqlDelete + "\n" +
                                                "MerchantNumber" + " = " + frameworkCredit.getMerchantName() + "\n" +
                                                "OrderNumber"    + " = " + frameworkCredit.getOrderNumber()  + "\n" +
                                                "CreditNumber"   + " = " + frameworkCredit.getTransactionNumber() +  "\n");

            PreparedStatement deleteStatement = database.prepareStatement(sqlDelete);

            deleteStatement.clearParameters();

            ETillArchive.addString   (frameworkCredit.getMerchantName(),     deleteStatement, 1);
            ETillArchive.addString   (frameworkCredit.getOrderNumber(),      deleteStatement, 2);
            ETillArchive.addString   (frameworkCredit.getTransactionNumber(),    deleteStatement, 3);

            deleteStatement.executeUpdate();

            deleteStatement.close();
        }
        catch (SQLException exception)
        {
            // A failed delete logs message 6003 and aborts with 14/25004.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                                         "PaymentechCredit SQLException caught.\n" +
                                         "\tPRC = 14\n" +
                                         "\tSRC = 25004");

            ErrorLog.logError("Paymentech",
                              "6003",
                              exception,
                              frameworkCredit.getTransactionNumber(),
                              frameworkCredit.getMerchantName(),
                              frameworkCredit.getOrderNumber());

            throw new ETillAbortOperation((short) 14,
                                          (short) 25004);

        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.deleteRecord()");
    }


    /**
     * Moves a credit from state 0, 3 or 4 into state 1 and places it in a settlement batch. Any
     * other state aborts with 11/206 before anything is changed. Example: a credit left in state 4
     * by refundReversal passes this check, so it can be refunded again and gets a new merchant
     * order number.
     */
    public void refund(RefundRequest refundRequest, APIResponse apiResponse)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.refund()");

        if (frameworkCredit.getCurrentState() != 0 &&
            frameworkCredit.getCurrentState() != 3 &&
            frameworkCredit.getCurrentState() != 4)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                                         "PaymentechCredit Refund was requested but the " +
                                         " credit is not in CREDIT_RESET, CREDIT_DECLINED, " +
                                         " or CREDIT_VOID state.\n" +
                                         "\tPRC    = 11\n" +
                                         "\tSRC    = 206\n" +
                                         "\tState  = " + frameworkCredit.getCurrentState());

            throw new ETillAbortOperation((short) 11,
                                          (short) 206);
        }

        Order                  frameworkOrder   = refundRequest.getOrder();
        // The cast requires the order's cassette order to be a PaymentechOrder; any other type
        // throws ClassCastException here, after the state check but before anything is changed.
        PaymentechOrder        cassetteOrder    = (PaymentechOrder) frameworkOrder.getCassetteOrder();
        PaymentechAccount      acct             = cassetteOrder.getAccount();

        // Set the current state.
        frameworkCredit.setCurrentState(1);

        // A new number is drawn on every refund and copied into the framework reference number, so
        // update later looks up the reply under the number from the latest refund.
        merchantOrderNumber = PaymentechCassetteAdmin.obtainObject().nextMerchantOrderNumber();
        frameworkCredit.setReferenceNumber(merchantOrderNumber);

        // The account chooses the batch from the order. The batch is queued for update because
        // adding the credit has changed it.
        Batch paymentechBatch = acct.selectBatch(frameworkOrder);
        paymentechBatch.addCredit(frameworkCredit);

        Supervisor.getThreadCommitPoint().addToUpdateList(paymentechBatch);

        // Both return codes set to 0 report success to the caller.
        apiResponse.setReturnCodes((short) 0, (short) 0);
    
        // isNewTransaction must be read before the flag is cleared below. It decides whether the
        // commit point inserts or updates the credit, and clearing it means any later refund of
        // the same credit is queued as an update.
        if (frameworkCredit.isNewTransaction())
            Supervisor.getThreadCommitPoint().addToCreateList(frameworkCredit); 
        else 
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkCredit);
        frameworkCredit.setNewTransaction(false);

        // Indicate to the commitPoint that the framework order needs 
        // to be written to the database.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.refund()");
    }


    /**
     * Undoes a refund. Only state 1 is accepted; any other state aborts with 11/206. The credit
     * moves to state 4, is taken out of the batch that holds it and has its amount set to 0. Then
     * the batch and the credit are queued for update. Unlike refund, it does not queue the order.
     */
    public void refundReversal(RefundReversalRequest refundReversalRequest, APIResponse apiResponse)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.refundReversal()");

        if (frameworkCredit.getCurrentState() != 1)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                                         "PaymentechCredit RefundReversal was requested but the " +
                                         " credit is not in CREDIT_REFUNDED state.\n" +
                                         "\tPRC    = 11\n" +
                                         "\tSRC    = 206\n" +
                                         "\tState  = " + frameworkCredit.getCurrentState());

            throw new ETillAbortOperation((short) 11,
                                          (short) 206);
        }

        Order          frameworkOrder = refundReversalRequest.getOrder();
        PaymentechOrder    cassetteOrder  = (PaymentechOrder) frameworkOrder.getCassetteOrder();
        PaymentechAccount      acct       = cassetteOrder.getAccount();

        frameworkCredit.setCurrentState(4);

        // Remove the credit from the batch it is currently in.
        Batch paymentechBatch = acct.retrieveBatch(frameworkCredit);
        paymentechBatch.removeCredit(frameworkCredit);
        frameworkCredit.setAmount(0);
        Supervisor.getThreadCommitPoint().addToUpdateList(paymentechBatch);

        apiResponse.setReturnCodes((short) 0, (short) 0);

        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkCredit);


        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.refundReversal()");
    }

    /**
     * Closes a refunded credit by moving it from state 1 to state 2 and queueing it for update.
     * Any other state logs 6004 and throws ETillCassetteException. The method declares no throws
     * clause, so that exception must be unchecked and reaches callers who do not catch it.
     */
    public void closeCredit()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.closeCredit()");

        if (frameworkCredit.getCurrentState() != 1)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                                         "PaymentechCredit CloseCredit was requested but the" +
                                         " credit is not in CREDIT_REFUNDED state.\n" +
                                         "\tPRC    = 11\n" +
                                         "\tSRC    = 206\n" +
                                         "\tState  = " + frameworkCredit.getCurrentState());

            // The same params list feeds both the log entry and the exception message, so both
            // carry merchant, batch, order, credit number and current state in that order.
            Vector params = new Vector();
            params.addElement(frameworkCredit.getMerchantName());
            params.addElement(frameworkCredit.getBatchNumber());
            params.addElement(frameworkCredit.getOrderNumber());
            params.addElement(frameworkCredit.getTransactionNumber());
            params.addElement(Integer.toString(frameworkCredit.getCurrentState()));

            ErrorLog.log("Paymentech",
                         "6004",
                         params);

            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech",
                                                                    "6004",
                                                                    params));
        }

        frameworkCredit.setCurrentState(2);

        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkCredit);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.closeCredit()");
    }


    /**
     * Applies one RFR reply to this credit, looked up by merchantOrderNumber, and returns whether
     * the refund was deposited. The result starts true and becomes false if the deposit flag is
     * exactly "N" or if the reason code is anything but 100. Example: flag "Y" with code 100
     * returns true, while flag "Y" with code 201 returns false and logs 6006. In every case the
     * code and date are stored and the credit is queued, so a rejected reply is still persisted.
     */
    public boolean update(PaymentechRFRResponse rfrResponse)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                                     "PaymentechCredit.update()");

        boolean refundDeposited = true;

        // merchantOrderNumber must already be set, either by refund or by resurrectCredit, because
        // it is the key into the reply.
        String depositFlag = rfrResponse.getDepositFlag(merchantOrderNumber);
        if (depositFlag.equals("N"))
            refundDeposited = false;

        // The int code is boxed so that createRecord, updateRecord and toString can handle it the
        // same way as a value loaded from the table.
        responseReasonCode = new Integer(rfrResponse.getResponseReasonCode(merchantOrderNumber));
        responseDate = rfrResponse.getResponseDate(merchantOrderNumber);

        if (responseReasonCode.intValue() != 100)
        {
            refundDeposited = false;

            Vector params = new Vector();
            params.addElement(responseReasonCode.toString());
            params.addElement(frameworkCredit.getMerchantName());
            params.addElement(frameworkCredit.getBatchNumber());
            params.addElement(frameworkCredit.getOrderNumber());
            params.addElement(frameworkCredit.getTransactionNumber());
            params.addElement(merchantOrderNumber);

            ErrorLog.log("Paymentech",
                         "6006",
                         params);

           if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                                        "PaymentechCredit: RFR returned bad reasonCode" +
                                        " for the following Credit:\n" +
                                        "\tReasonCode  = " + responseReasonCode                     + "\n" +
                                        "\tMerchantNum = " + frameworkCredit.getMerchantName()      + "\n" +
                                        "\tBatchNum    = " + frameworkCredit.getBatchNumber()       + "\n" +
                                        "\tOrderNum    = " + frameworkCredit.getOrderNumber()       + "\n" +
                                        "\tCreditNum   = " + frameworkCredit.getTransactionNumber() + "\n" +
                                        "\tMerOrderNum = " + merchantOrderNumber);
        }

        // The credit is queued whether or not the refund was deposited, so the new reason code and
        // date reach the table on commit.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkCredit);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                                    "PaymentechCredit.update()");
        return refundDeposited;
    }


    public Credit
    getFrameworkCredit()
    {
        return frameworkCredit;
    }

    public Integer
    getResponseReasonCode()
    {
        // Null for a credit built with the two-argument constructor until update runs.
        return responseReasonCode;
    }

    public String
    getResponseDate()
    {
        return responseDate;
    }

    public String
    getMerchantOrderNumber()
    {
        // Null until refund draws a number or resurrectCredit loads one.
        return merchantOrderNumber;
    }

    public String
    toString()
    {
        // Used by the insert and update traces. Unset reply fields print as the word null through
        // string concatenation.
        StringBuffer temp = new StringBuffer();
        temp.append("MerchantName =  "        + frameworkCredit.getMerchantName()      + "\n" +
                    "OrderNumber  =  "        + frameworkCredit.getOrderNumber()       + "\n" +
                    "TransactionNumber =  "   + frameworkCredit.getTransactionNumber() + "\n" +
                    "ResponseReasonCode =  "  + getResponseReasonCode()                + "\n" +
                    "ResponseDate =  "        + getResponseDate()                      + "\n" +
                    "MerchantOrderNumber =  " + getMerchantOrderNumber()               + "\n");
        return temp.toString();
    }
}
