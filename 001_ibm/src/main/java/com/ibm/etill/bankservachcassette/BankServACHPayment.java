package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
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
  Contains information about a BankServACH payment.
*/
public final class BankServACHPayment implements CassetteTransaction,
                                              BankServACHConstants,
                                              BankServReturnCodes
{
    private static String Copyright() { return " Licensed Materials - Property of Example Systems (c) Copyright Example Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Systems."; }

//   Underlying eTill payment object.
    private Payment                        frameworkPayment        = null;

//  Instance variables.
    private String                         authResponseCode        = null;
    private String                         authResponseMsg         = null;
    private String                         trxReferenceNum         = null;
    private String                         approvalCode            = null;
    private String                         merchantTrxID           = null;
    private String                         transactionStatus       = null;
    private int                            paymentState            = 0;

//  Reference to pending operation tracking object.
    private BankServACHPendingOperation    pendingOperation        = null;

    private final int      PAYMENT_AUTH_REVERSED      = 100;

//**********************************************************************


    /**
      Public constructor for the BankServACHPayment class.
    */

    public BankServACHPayment(Payment framworkPaymentObject,
                              ParameterTable parms)
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.BankServACHPayment()");
        }

//      Set the reference to the framework payment object.
        frameworkPayment = framworkPaymentObject;

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.BankServACHPayment()");
        }
    }


    /**
      Constructor for the BankServACHPayment class.
      Resurrects the payment state using the payment key from the framework object.
    */

    public BankServACHPayment(Payment framworkPaymentObject) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.BankServACHPayment()");
        }

//      Set the reference to the framework payment object.
        frameworkPayment = framworkPaymentObject;

//      Resurrect the payment.
        resurrectPayment( );

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.BankServACHPayment()");
        }
    }


    // **********************************************************************
    //   General public and public API methods
    // **********************************************************************


    /**
     Resets this object.  This method is called if a transaction must be
     retried.

     @return  none
    */

    public void resetTransaction( )
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.resetTransaction()");
        }

        // Only the cassette fields are cleared. frameworkPayment and pendingOperation are kept
        // across the retry.
        authResponseCode     = null;
        authResponseMsg      = null;
        trxReferenceNum      = null;
        approvalCode         = null;
        merchantTrxID        = null;
        transactionStatus    = null;
        paymentState         = 0;

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.resetTransaction()");
        }
        return;
    }


    /**
      Invoked from constructor, looks up BankServACHPayment row for the payment
      specified by the framework payment object.
      Sets the internal fields based on the contents of the row.
      If the row cannot be found, throws an ETillAbortOperation.
    */

    private void resurrectPayment( ) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.resurrectPayment()");
        }

//      Select the specified row.
        String sqlSelect = " SELECT * FROM "   +
                            ETillArchive.geteTillDatabaseOwner( ) + "." + "BankServACHPayment" + " WHERE " +
                            "MerchantNumber" + " = '" + quoteSql(frameworkPayment.getMerchantName( ))      + "' AND " +
                            "OrderNumber"    + " = '" + quoteSql(frameworkPayment.getOrderNumber( ))       + "' AND " +
                            "PaymentNumber"  + " = '" + quoteSql(frameworkPayment.getTransactionNumber( )) + "'" ;

        ETillArchive database = new ETillArchive( );
        ResultSet rs = null;

        try
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceDatabaseRead ("BankServACH",
                                         "\n" + sqlSelect);
            }

            rs = database.beginQuery(sqlSelect);

//          If the row cannot be found, then the result set is empty.
            if (rs.next( ) != true)
            {
                if (Trace.isAnyoneTracing( ))
                {
                    Trace.traceErrorOccurred("BankServACH",
                                                   "BankServACHPayment Resurrection failure.\n" +
                                                   "\tPRC = 14\n" +
                                                   "\tSRC = 24000");
                }

                ErrorLog.logError("BankServACH", "5000", null, frameworkPayment.getMerchantName( ),
                                                      frameworkPayment.getOrderNumber( ),
                                                      frameworkPayment.getTransactionNumber( ) );

                throw new ETillAbortOperation((short)14, (short)24000);
            }

//          Set the instance variables from the buffered row.
            setAuthResponseCode        (ETillArchive.readString(rs, "AuthResponseCode"));
            setAuthResponseMsg         (ETillArchive.readString(rs, "AuthResponseMsg"));
            setTrxReferenceNum         (ETillArchive.readString(rs, "TrxReferenceNum"));
            setApprovalCode            (ETillArchive.readString(rs, "ApprovalCode"));
            setMerchantTrxID           (ETillArchive.readString(rs, "MerchantTrxID"));
            setTransactionStatus       (ETillArchive.readString(rs, "TransactionStatus"));

            // A null PaymentState column leaves paymentState at its initial 0.
            Integer tempInt = ETillArchive.readInteger(rs, "PaymentState");
            if (tempInt != null) {
                setPaymentState(tempInt.intValue( ));
            }

        }

//      SQL exception while executing the select.
        catch (SQLException exceptionObj)
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment SQLException caught.\n" +
                                               "\tPRC = 14\n" +
                                               "\tSRC = 24001");
            }

            ErrorLog.logError("BankServACH", "5001", exceptionObj, frameworkPayment.getMerchantName( ),
                                                                    frameworkPayment.getOrderNumber( ),
                                                                    frameworkPayment.getTransactionNumber( ) );

            throw new ETillAbortOperation((short)14, (short)24001);
        }

        finally
        {
            // endQuery runs on every path. Its own failure is logged as 5002 but not thrown, so it
            // never hides the abort or the result from the try block.
            try
            {
                database.endQuery( );
            }
            catch(SQLException exceptionObj)
            {
                if (Trace.isAnyoneTracing( ))
                {
                    Trace.traceErrorOccurred("BankServACH",
                                                   "BankServACHPayment SQL Exception caught.\n" +
                                                   "\tPRC = 14\n" +
                                                   "\tSRC = 24005");
                }

                ErrorLog.logError("BankServACH", "5002", exceptionObj, 
                                                                     frameworkPayment.getMerchantName( ),
                                                                     frameworkPayment.getOrderNumber( ),
                                                                     frameworkPayment.getTransactionNumber( ) );
            }
        }

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.resurrectPayment()");
        }
    }


    // **********************************************************************
    //   createRecord / updateRecord / deleteRecord
    // **********************************************************************


    /**
     Creates a row in the BankServACHPayment table containing the payment data.

     @param    connection         database connection object

     @return   none
     @throws   eTillAbortOperation
    */

    public void createRecord(Connection connection) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.createRecord()");
        }

        try
        {
//          Construct the insert statement with bind markers.
            String sqlInsert = " INSERT INTO " + ETillArchive.geteTillDatabaseOwner( ) + "." + "BankServACHPayment" + " (" +
                                "MerchantNumber"        + ", " +
                                "OrderNumber"           + ", " +
                                "PaymentNumber"         + ", " +
                                "AuthResponseCode"      + ", " +
                                "AuthResponseMsg"       + ", " +
                                "TrxReferenceNum"       + ", " +
                                "ApprovalCode"          + ", " +
                                "MerchantTrxID"         + ", " +
                                "TransactionStatus"     + ", " +
                                "PaymentState"          + 
                              ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" ;

            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceDatabaseWrite("BankServACH",
                                         "\n" + sqlInsert +
                                         "\n" + toString( ));
            }

//          Prepare the statement, clear bind markers and add row data.
            PreparedStatement pstmt = connection.prepareStatement(sqlInsert);
            // Clearing parameters makes sure no value from an earlier use of the statement is
            // carried into this one.
            pstmt.clearParameters( );

            // The order of the bind values must match the column list, with merchant, order and
            // payment numbers first and PaymentState tenth.
            int i = 1;
            ETillArchive.addString(frameworkPayment.getMerchantName( ), pstmt, i++);
            ETillArchive.addString(frameworkPayment.getOrderNumber( ), pstmt, i++);
            ETillArchive.addString(frameworkPayment.getTransactionNumber( ), pstmt, i++);
            ETillArchive.addString(authResponseCode, pstmt, i++);
            ETillArchive.addString(authResponseMsg, pstmt, i++);
            ETillArchive.addString(trxReferenceNum, pstmt, i++);
            ETillArchive.addString(approvalCode, pstmt, i++);
            ETillArchive.addString(merchantTrxID, pstmt, i++);
            ETillArchive.addString(transactionStatus, pstmt, i++);
            ETillArchive.addInteger(new Integer(paymentState), pstmt, i++);

//          Execute the insert and close the statement.
            pstmt.executeUpdate( );
            pstmt.close( );
        }

//      SQL exception while executing the insert.
        catch(SQLException exceptionObj)
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment SQLException caught.\n" +
                                               " SQLException message = " +
                                                       exceptionObj.getMessage( ) + "\n" +
                                               "\tPRC = " + 14 + "\n" +
                                               "\tSRC = " + 24002);
            }

            // The identifying values are passed with the transaction number first here, an order
            // that differs from resurrectPayment's log call.
            ErrorLog.logError("BankServACH", "5003", exceptionObj, frameworkPayment.getTransactionNumber( ),
                                                                    frameworkPayment.getMerchantName( ),
                                                                    frameworkPayment.getOrderNumber( ) );

            throw new ETillAbortOperation((short)14, (short)24002);
        }

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.createRecord()");
        }
    }


    /**
     Updates the row in the BankServACHPayment table that contains the payment
     specified by this object.

     @param    connection         database connection object

     @return   none
     @throws   eTillAbortOperation
    */

    public void updateRecord(Connection connection) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.updateRecord()");
        }

        try
        {
//          Construct the update statement with bind markers.
            String sqlUpdate = " UPDATE " + ETillArchive.geteTillDatabaseOwner( ) + "." + "BankServACHPayment" + " SET " +
                                  "AuthResponseCode"     + "= ?, " +
                                  "AuthResponseMsg"      + "= ?, " +
                                  "TrxReferenceNum"      + "= ?, " +
                                  "ApprovalCode"         + "= ?, " +
                                  "MerchantTrxID"        + "= ?, " +
                                  "TransactionStatus"    + "= ?, " +
                                  "PaymentState"         + "= ?  " +
                                " WHERE " +
                                 "MerchantNumber" + " = ? AND " +
                                 "OrderNumber"    + " = ? AND " +
                                 "PaymentNumber"  + " = ?" ;

            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceDatabaseWrite("BankServACH",
                                         "\n" + sqlUpdate +
                                         "\n" + toString( ));
            }

//          Prepare the statement, clear bind markers and add row data.
            PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);
            pstmt.clearParameters( );

            // The seven SET values come first and the three key values last, matching the marker
            // order in the statement.
            int i = 1;
            ETillArchive.addString(authResponseCode, pstmt, i++);
            ETillArchive.addString(authResponseMsg, pstmt, i++);
            ETillArchive.addString(trxReferenceNum, pstmt, i++);
            ETillArchive.addString(approvalCode, pstmt, i++);
            ETillArchive.addString(merchantTrxID, pstmt, i++);
            ETillArchive.addString(transactionStatus, pstmt, i++);
            ETillArchive.addInteger(new Integer(paymentState), pstmt, i++);
            ETillArchive.addString(frameworkPayment.getMerchantName( ), pstmt, i++);
            ETillArchive.addString(frameworkPayment.getOrderNumber( ), pstmt, i++);
            ETillArchive.addString(frameworkPayment.getTransactionNumber( ), pstmt, i++);

//          Execute the update and close the statement.
            pstmt.executeUpdate( );
            pstmt.close( );
        }

//      SQL exception while executing the update.
        catch(SQLException exceptionObj)
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment SQLException caught.\n" +
                                               " SQLException message = " +
                                                       exceptionObj.getMessage( ) + "\n" +
                                               "\tPRC = " + 14 + "\n" +
                                               "\tSRC = " + 24003);
            }

            ErrorLog.logError("BankServACH", "5004", exceptionObj, frameworkPayment.getTransactionNumber( ),
                                                                    frameworkPayment.getMerchantName( ),
                                                                    frameworkPayment.getOrderNumber( ) );

            throw new ETillAbortOperation((short)14, (short)24003);
        }

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.updateRecord()");
        }
    }


    /**
     Deletes the row in the BankServACHPayment table that contains the payment
     specified by this object.

     @param    connection         database connection object

     @return   none
     @throws   eTillAbortOperation
    */

    public void deleteRecord(Connection connection) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.deleteRecord()");
        }

        try
        {
//          Construct the delete statement with bind markers.
            String sqlDelete = " DELETE FROM " + ETillArchive.geteTillDatabaseOwner( ) + "." + "BankServACHPayment" + " WHERE " +
                                "MerchantNumber" + " = ? AND " +
                                "OrderNumber"    + " = ? AND " +
                                "PaymentNumber"  + " = ?" ;

            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceDatabaseWrite("BankServACH",
                                         "\n" + sqlDelete +
                                         "\n" + toString( ));
            }

//          Prepare the statement, clear bind markers and add key data.
            PreparedStatement pstmt = connection.prepareStatement(sqlDelete);
            pstmt.clearParameters( );
            ETillArchive.addString(frameworkPayment.getMerchantName( ), pstmt, 1);
            ETillArchive.addString(frameworkPayment.getOrderNumber( ), pstmt, 2);
            ETillArchive.addString(frameworkPayment.getTransactionNumber( ), pstmt, 3);

//          Execute the delete and close the statement.
            pstmt.executeUpdate( );
            pstmt.close( );
        }

//      SQL exception while executing the delete.
        catch (SQLException exceptionObj)
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment SQLException caught.\n" +
                                               "\tPRC = 14\n" +
                                               "\tSRC = 24004");
            }

            ErrorLog.logError("BankServACH", "5005", exceptionObj, frameworkPayment.getTransactionNumber( ),
                                                                    frameworkPayment.getMerchantName( ),
                                                                    frameworkPayment.getOrderNumber( ) );
            throw new ETillAbortOperation((short)14, (short)24004);
        }

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.deleteRecord()");
        }
    }


    // **********************************************************************
    //  Transaction implementation
    // **********************************************************************


    /**
     approve method of the CassetteTransaction interface

     Validates the approval amount and sets the payment to the approved state.
     If immediate deposit is requested, attempts to capture payment.
    */

    public void approve(ApproveRequest approveRequest, APIResponse response)
                                                                  throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.approve()");
        }

//      Verify that the payment is in a valid state (reset, declined or void).
        if ((frameworkPayment.getCurrentState( ) != 0) &&
            (frameworkPayment.getCurrentState( ) != 4) &&
            (frameworkPayment.getCurrentState( ) != 5))
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment Approve was requested but the payment "
                                             + "is not in PAYMENT_RESET, PAYMENT_DECLINED,  or PAYMENT_VOID"
                                             + " state.\n\tPRC    = 11\n\tSRC    = "
                                             +  "205\n\tState  = "
                                             + frameworkPayment.getCurrentState( ));
            }

            throw new ETillAbortOperation((short)11, (short)205);
        }

//      Get the associated eTill and cassette orders.
        Order frameworkOrder = approveRequest.getOrder( );
        BankServACHOrder cassetteOrder = (BankServACHOrder)frameworkOrder.getCassetteOrder( );

//      Validate the approval amount.
        if (approvalAmountOK(frameworkOrder, cassetteOrder) == false)
        {
//          The approval amount exceeds the permitted limit, throw an exception.
            throw new ETillAbortOperation((short)7, (short)117);
        }

//      Update the eTill domain model to the approved state.
        frameworkPayment.setCurrentState(1);

        response.setReturnCodes((short)0,(short)0);

//      Ensure that the payment will be updated/created at the next commit.
        if (frameworkPayment.isNewTransaction( ))
           Supervisor.getThreadCommitPoint( ).addToCreateList(frameworkPayment);
        else
            Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkPayment);

//      Register the order to be updated at the next commit.
        Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkOrder);

//      Clear the new transaction flag so that subsequent operations
//      will cause the payment to be updated instead of created.
        frameworkPayment.setNewTransaction(false);

//      If DepositFlag == "true", then immediately deposit amount specified.
        if ((frameworkPayment.getCurrentState( ) == 1) &&
                                       autoDeposit(approveRequest))
        {
            // The amount comes from the approve request when it carries one, otherwise from the
            // payment. capturePayment is not checked against the approved amount here the way
            // deposit checks it.
            int depositAmount = depositAmount(approveRequest, frameworkPayment);

//          Get a reference to the associated BankServACHAccount object.
            BankServACHAccount cassetteAccount = cassetteOrder.getAccount( );

//          Attempt to 'capture' the payment.
//          Since this is not a retry operation, the 'retry' flag is set to 'false'.
            capturePayment(depositAmount,           // amount
                           frameworkOrder,          // eTill order object
                           cassetteAccount,         // cassette account object
                           approveRequest,          // APIRequest object
                           response,                // APIResponse object
                           false);                  // retry operation
        }

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.approve()");
        }
    }


    /**
      Checks the payment amount against the outstanding balance on the associated order.
      Returns TRUE if the approval amount is acceptable.
      Returns FALSE if the approval amount exceeds the current unapproved balance.
    */

    private boolean approvalAmountOK(Order order, BankServACHOrder cassetteOrder)
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.approvalAmountOK()");
        }

//      Assume that we are ok.
        boolean amountOK = true;

//      Get the amount associated with the payment and order objects.
        int paymentAmount = frameworkPayment.getAmount( );
        int approvedAmount = cassetteOrder.getTotalAuthAmount( );
        int orderAmount = order.getAmount( ).getAmount( );

//      Verify that the new total does not exceed the order amount.
        if ((paymentAmount + approvedAmount) > orderAmount)
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment Approval amount too large.\n" +
                                               "\tPRC = 7\n" +
                                               "\tSRC = 117");
            }

            amountOK = false;
        }

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                     "BankServACHPayment.approvalAmountOK()");
        }

        return amountOK;
    }


    /**
     Approve Reversal method of the CassetteTransaction interface.
     Changes the approved payment amount; a zero amount voids the payment.
    */

    public void approveReversal(ApproveReversalRequest approveReversalRequest,
                                                       APIResponse response)
                                                       throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.approveReversal()");
        }


//      Verify that the payment is in the approved state.
        if (frameworkPayment.getCurrentState( ) != 1)
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment ApproveReversal was requested but the payment "
                                             + "is not in APPROVED state.\n\tPRC    = 11"
                                             + "\n\tSRC    = 205\n\tState  = "
                                             + frameworkPayment.getCurrentState( ));
            }

            throw new ETillAbortOperation((short)11, (short)205);
        }

//      Get the associated eTill and cassette orders.
        Order frameworkOrder = approveReversalRequest.getOrder( );
        BankServACHOrder cassetteOrder = (BankServACHOrder)frameworkOrder.getCassetteOrder( );
        BankServACHAccount cassetteAccount = cassetteOrder.getAccount( );

//      Validate the approval reversal amount.
        if (reversalAmountOK(frameworkOrder, cassetteOrder,
                             approveReversalRequest.getAmount( ).getAmount( )) == false)
        {
//          The approval amount exceeds the permitted limit, throw an exception.
            throw new ETillAbortOperation((short)7, (short)117);
        }

//      Get the new payment amount and update the original payment object.
        int paymentAmount = approveReversalRequest.getAmount( ).getAmount( );
        frameworkPayment.setAmount(paymentAmount);

//      If the payment amount goes to zero, the payment is voided.
        if (paymentAmount == 0)
            frameworkPayment.setCurrentState(5);

//      Save the payment and order information.
        Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkPayment);
        Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkOrder);
        
        response.setReturnCodes((short)0,(short)0);

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.approveReversal()");
        }
    }


    /**
      Checks that replacing the payment amount with the new amount keeps the
      total approved amount within the order amount.
      Returns TRUE if the new amount is acceptable, FALSE otherwise.
    */

    private boolean reversalAmountOK(Order order, BankServACHOrder cassetteOrder,
                                                   int newAmount)
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.reversalAmountOK()");
        }

//      Assume that we are ok.
        boolean amountOK = true;

//      Get the amount associated with the payment and order objects.
        int paymentAmount = frameworkPayment.getAmount( );
        int approvedAmount = cassetteOrder.getTotalAuthAmount( );
        int orderAmount = order.getAmount( ).getAmount( );

//      Verify that the new total does not exceed the order amount.
        if ((approvedAmount - paymentAmount + newAmount) > orderAmount)
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment Approval amount too large.\n" +
                                               "\tPRC = 7\n" +
                                               "\tSRC = 117");
            }

            amountOK = false;
        }

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                     "BankServACHPayment.reversalAmountOK()");
        }

        return amountOK;
    }


    /**
     Deposit method of the CassetteTransaction interface.
     Forwards to the main deposit routine.
    */

    public void deposit(DepositRequest depositRequest,
                                  APIResponse response,
                       BankServACHPendingOperation pendingOp) throws ETillAbortOperation
    {
//      Forward operation.
        deposit((OrderRequest)depositRequest, response, pendingOp);
    }


    /**
     Deposit method of the CassetteTransaction interface.
     Forwards to the main deposit routine.
    */

    public void deposit(AcceptPaymentRequest acceptPaymentRequest,
                                        APIResponse response,
                                        BankServACHPendingOperation pendingOp) throws ETillAbortOperation
    {
//      Forward operation.
        deposit((OrderRequest)acceptPaymentRequest, response, pendingOp);
    }


    /**
     Deposit method of the CassetteTransaction interface.
     Forwards to the main deposit routine.
    */

    public void deposit(ApproveRequest approveRequest,
                                  APIResponse response,
                       BankServACHPendingOperation pendingOp) throws ETillAbortOperation
    {
//      Forward operation.
        deposit((OrderRequest)approveRequest, response, pendingOp);
    }


    /**
      Main deposit routine.
    */

    public void deposit(OrderRequest orderRequest, APIResponse response,
                                 BankServACHPendingOperation pendingOp) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.deposit()");
        }

        //  Verify that the payment is in the approved or pending state.
        if ((frameworkPayment.getCurrentState( ) == 1) ||
            (frameworkPayment.getCurrentState( ) == 6))
        {
//          Nothing to do.
        }
        else
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment Deposit was requested but the payment "
                                             + "is not in PAYMENT_APPROVED or PAYMENT_PENDING state.\n\tPRC    = 11"
                                             + "\n\tSRC    = 205\n\tState  = "
                                             + frameworkPayment.getCurrentState( ));
            }

            throw new ETillAbortOperation((short)11, (short)205);
        }

//      If this is a delayed operation, save the reference to the pending operation
//      object from the server.
        pendingOperation = pendingOp;

//      If the pending operation object is cached, save control flag.
        boolean retry = false;
        // The retry flag is passed through to the account call.
        if (pendingOp != null)
            retry = true;

//      Get the associated eTill and cassette orders.
        Order frameworkOrder = orderRequest.getOrder( );
        BankServACHOrder cassetteOrder = (BankServACHOrder)frameworkOrder.getCassetteOrder( );

//      Get a reference to the associated BankServACHAccount object.
        BankServACHAccount cassetteAccount = cassetteOrder.getAccount( );

//      Determine the deposit amount.
        int depositAmount = 0;

        // AcceptPaymentRequest is tested first. Its deposit amount is always the full order
        // amount, not an amount carried in the request.
        if (orderRequest instanceof AcceptPaymentRequest)
        {
//          The amount associated with the order must be used.
            depositAmount = frameworkOrder.getAmount( ).getAmount( );
        }
        else if (orderRequest instanceof ApproveRequest)
        {
//          The deposit amount is specified in the request object.
            ApproveRequest approveRequest = (ApproveRequest)orderRequest;
            depositAmount = approveRequest.getAmount( ).getAmount( );
        }
        else if (orderRequest instanceof DepositRequest)
        {
//          The deposit amount is specified in the request object.
            DepositRequest depositRequest = (DepositRequest)orderRequest;
            depositAmount = depositRequest.getAmount( ).getAmount( );
        }
        else
        {
//          Object is not recognized.
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment: Invalid request object.\n" +
                                               "\tPRC    = 15\n" +
                                               "\tSRC    = 4");
            }

            throw new ETillAbortOperation((short)15, (short)4);
        }

//      Validate the deposit amount against the approval amount.
        if (depositAmount > frameworkPayment.getAmount( ))
        {
//          The deposit amount is greater than the approved amount.
//          If this is a timed operation, reset the state to approved
//          and remove the pending operation from the queue.
            if (retry)
            {
                frameworkPayment.setCurrentState(1);
                Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkPayment);
                Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                Supervisor.getThreadCommitPoint( ).commit();
                pendingOperation = null;
            }

//          Throw an exception.
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment: Deposit amount that was requested "
                                               + "is greater than the payment amount.\n" +
                                               "\tPRC    = 7\n" +
                                               "\tSRC    = 10010");
            }

            throw new ETillAbortOperation((short)7, (short)10010);
        }


//      Attempt to 'capture' the payment.
        capturePayment(depositAmount,       // amount
                       frameworkOrder,      // eTill order object
                       cassetteAccount,     // cassette account object
                       orderRequest,        // APIRequest object
                       response,            // APIResponse object
                       retry);              // retry operation

//      Ensure that the payment is updated at the next commit.
        Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkPayment);

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.deposit()");
        }
    }


    /**
     Deposit Reversal method of the CassetteTransaction interface.
     Attempts to reverse a deposited payment.
    */

    public void depositReversal(DepositReversalRequest depositReversalRequest,
                                                       APIResponse response,
                                                       BankServACHPendingOperation pendingOp)
                                                       throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.depositReversal()");
        }

//      Verify that the payment is in the deposited or pending state.
        if ((frameworkPayment.getCurrentState( ) == 2) ||
            (frameworkPayment.getCurrentState( ) == 6))
        {
//          Nothing to do.
        }
        else
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment DepositReversal was requested but the payment "
                                             + "is not in PAYMENT_DEPOSITED or PAYMENT_PENDING state.\n\tPRC    = 11"
                                             + "\n\tSRC    = 205\n\tState  = "
                                             + frameworkPayment.getCurrentState( ));
            }

            throw new ETillAbortOperation((short)11, (short)205);
        }

        //  If this is a delayed operation, save the reference to the pending operation
//      object from the server.
        pendingOperation = pendingOp;

//      If the pending operation object is cached, save control flag.
        boolean retryAttempt = false;
        if (pendingOp != null)
            retryAttempt = true;

//      Get the associated eTill and cassette orders.
        Order frameworkOrder = depositReversalRequest.getOrder( );
        BankServACHOrder cassetteOrder = (BankServACHOrder)frameworkOrder.getCassetteOrder( );

//      Get a reference to the associated BankServACHAccount object.
        BankServACHAccount cassetteAccount = cassetteOrder.getAccount( );

//      Set the payment state to pending.
        frameworkPayment.setCurrentState(6);

//      Save the previous order state and set the order to pending if required.
        int saveOrderState = frameworkOrder.getCurrentState( );
        // An order already in state 4 is recorded as 1, so every exit path below restores state 1
        // rather than leaving the order in state 4. Otherwise the order is moved to state 4 and
        // its own earlier state is kept for restoring.
        if (saveOrderState == 4)
            saveOrderState = 1;
        else
            frameworkOrder.setCurrentState(4);

//      Log the transaction attempt.
        logAttempt(cassetteAccount, frameworkOrder, depositReversalRequest);

        try
        {
//          Attempt to reverse the payment.
            short returnCode = cassetteAccount.reversePayment(depositReversalRequest,
                                                              this, frameworkPayment.getDepositAmount( ),
                                                              retryAttempt);

//          Process the return code.
            switch (returnCode)
            {
//              SUCCESS.
                case 0:
                {
//                  Get a reference to the batch associated with this account.
                    Batch batch = cassetteAccount.retrieveBatch(frameworkPayment);

//                  Remove the payment from the batch.
                    batch.removePayment(frameworkPayment);
                    // The payment leaves its batch and its deposit amount is zeroed before it
                    // drops back to approved (1), so a later deposit starts from a clean amount.
                    frameworkPayment.setDepositAmount(0);

//                  Update the payment and order states.
                    frameworkPayment.setCurrentState(1);
                    frameworkOrder.setCurrentState(saveOrderState);

//                  Schedule an update of the batch.
                    Supervisor.getThreadCommitPoint( ).addToUpdateList(batch);

                    response.setReturnCodes((short)0,(short)0);

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }


//              PAYMENT DECLINED
                case 1041:
                {
//                  Set the payment state.
                    frameworkPayment.setCurrentState(2);
                    // A declined reversal leaves the payment deposited (2), because the money was
                    // not returned.
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short)34,
                                            (short)1041);

                    if (Trace.isAnyoneTracing( ))
                    {
                        Trace.traceErrorOccurred("BankServACH",
                                                       "BankServACHPayment: Deposit Reversal declined. \n" +
                                                       "\tPRC = 34\n" +
                                                       "\tSRC = 1041\n" +
                                                       "\tReason = " + this.getAuthResponseMsg( ));
                    }

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }


//              COMMUNICATION ERRORS - RETRY.
                case 30000:
                case 30002:
                case 30003:
                case 30011:
                case 30012:
                {
//                  Increment the retry count and attempt to insert into the
//                  timer queue.
                    boolean result = pendingOperation.addOperationToTimerQueue( );
                    // The pending operation is not deleted in either branch, unlike every other
                    // outcome in this switch.
                    if (result == true)
                    {
//                      The operation will be retried.
                        response.setReturnCodes((short)1,
                                                (short)205);

                        if (Trace.isAnyoneTracing( ))
                        {
                            Trace.traceErrorOccurred("BankServACH",
                                                           "BankServACHPayment: Communication failure while "
                                                     + "trying to reverse payment. "
                                                     + "The operation will be retried later.  \n" +
                                                     "\tPRC = 1\n" +
                                                     "\tSRC = 205\n" +
                                                     "\tBnakServNetworkException returnCode = " + returnCode);
                        }

                    }
                    else
                    {
//                      The maximum number of attempts has been reached.
                        response.setReturnCodes((short)12,
                                        returnCode);

                        // Once the retries are exhausted, the reversal is abandoned and the
                        // payment stays deposited.
                        frameworkPayment.setCurrentState(2);
                        frameworkOrder.setCurrentState(saveOrderState);

                        if (Trace.isAnyoneTracing( ))
                        {
                            Trace.traceErrorOccurred("BankServACH",
                                                           "BankServACHPayment: Communication failure while "
                                                     + "trying to reverse payment. "
                                                     + "The retry limit has been exhausted.  \n" +
                                                     "\tPRC = 12\n" +
                                                     "\tSRC = " + returnCode);
                        }
                    }
                    break;
                }


//              CONNECTION FAILURE
                case 30001:
                {
                    // A connection failure is not retried, unlike the communication error group
                    // above. The payment stays deposited.
                    frameworkPayment.setCurrentState(2);
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short)12,
                              (short)30001);

                    if (Trace.isAnyoneTracing( ))
                    {
                        Trace.traceErrorOccurred("BankServACH",
                                                       "BankServACHPayment: Connection failure while "
                                                 + "trying to reverse payment. \n" +
                                                 "\tPRC = 12\n" +
                                                 "\tSRC = 30001");
                    }

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }


//              MESSAGE FORMAT ERRORS
                case 30004:
                case 30005:
                case 30006:
                case 30007:
                case 30008:
                case 30009:
                case 30010:
                case 30013:
                {
                    frameworkPayment.setCurrentState(2);
                    frameworkOrder.setCurrentState(saveOrderState);
                    // All message format codes are reported under the single secondary code 30014,
                    // whichever case matched.
                    response.setReturnCodes((short)15,
                                            (short)30014);

                    if (Trace.isAnyoneTracing( ))
                    {
                        Trace.traceErrorOccurred("BankServACH",
                                                       "BankServACHPayment: Electronic Check message "
                                                     + "format error. \n" +
                                                     "\tPRC = 15\n" +
                                                     "\tSRC = 30014");
                    }

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }


//              UNEXPECTED / UNKNOWN RETURN CODE
                default:
                {
                    frameworkPayment.setCurrentState(2);
                    frameworkOrder.setCurrentState(saveOrderState);
                    response.setReturnCodes((short)15,
                                            (short)4);

                    if (Trace.isAnyoneTracing( ))
                    {
                        Trace.traceErrorOccurred("BankServACH",
                                                       "BankServACHPayment: Payment reversal received "
                                                     + "an unexpected return code. Return code = " + returnCode + "\n" +
                                                     "\tPRC = " + 15 + "\n" +
                                                     "\tSRC = " + 4);
                    }

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }

            }   // end SWITCH
        }

//      Pass along any exception objects and reset the state.
        catch (ETillAbortOperation abortException)
        {
            // An abort from the account call is turned into response codes rather than rethrown.
            // The payment stays deposited (2), the order goes back to its saved state, and the
            // tracking row is removed.
            frameworkPayment.setCurrentState(2);
            frameworkOrder.setCurrentState(saveOrderState);

            response.setReturnCodes(abortException.getPrimaryRC( ),
                                    abortException.getSecondaryRC( ));

            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment: Payment reversal received "
                                               + "an unexpected return code. \n" +
                                               "\tPRC = " + abortException.getPrimaryRC( ) + "\n" +
                                               "\tSRC = " + abortException.getSecondaryRC( ));
            }

//          Clean up the tracking object.
            Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
            pendingOperation = null;
        }

//      Put the payment and order back in the commit queue.
        finally
        {
            // This runs on every path, including the abort catch, so the payment and order states
            // set above, or the pending ones if nothing reset them, are always scheduled for the
            // next commit.
            Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkPayment);
            Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkOrder);
        }

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.depositReversal()");
        }
    }


    /**
     Common routine used to attempt payment capture.
     Invoked from method Approve if immediate deposit is specified or from the method
     Deposit.
    */

    private void capturePayment(int amount,
                                Order frameworkOrder,
                                BankServACHAccount cassetteAccount,
                                APIRequest apiRequest,
                                APIResponse response,
                                boolean retry) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH", "BankServACHPayment.capturePayment()");
        }

//      Set the payment state to pending.
        frameworkPayment.setCurrentState(6);

//      Save the previous order state and set the order to pending if required.
        int saveOrderState = frameworkOrder.getCurrentState( );
        // An order already in state 4 is recorded as 1, so every exit path restores state 1 rather
        // than 4. Otherwise the order is moved to state 4 and its own earlier state is kept for
        // restoring.
        if (saveOrderState == 4)
            saveOrderState = 1;
        else
            frameworkOrder.setCurrentState(4);

//      Set the transaction information required by this protocol.
        merchantTrxID = frameworkOrder.getOrderNumber( ) + "_" + frameworkPayment.getTransactionNumber( );

//      Log the transaction attempt.
        logAttempt(cassetteAccount, frameworkOrder, apiRequest);

        try
        {
//          Attempt to capture the payment.
            short returnCode = cassetteAccount.capturePayment(apiRequest, this, amount, retry);

//          Process the return code.
            switch (returnCode)
            {
//              SUCCESS.
                case 0:
                {
//                  Set the deposited amount in the payment object and set the
//                  payment state to 'deposited'.
                    frameworkPayment.setReferenceNumber(trxReferenceNum);
                    // The deposited amount is the requested amount, which may be less than the
                    // approved payment amount. For example, 4000 may be deposited against an
                    // approval of 5000.
                    frameworkPayment.setDepositAmount(amount);
                    frameworkPayment.setCurrentState(2);
                    frameworkOrder.setCurrentState(saveOrderState);

//                  Select an available batch for the order.
                    Batch batch = cassetteAccount.selectBatch(frameworkOrder);

//                  Add the payment to the batch.
                    batch.addPayment(frameworkPayment);

//                  Schedule an update of the batch.
                    Supervisor.getThreadCommitPoint( ).addToUpdateList(batch);

                    response.setReturnCodes((short)0,(short)0);

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }


//              REQUEST DECLINED
                case 1041:
                {
//                  Set the payment state.
                    frameworkPayment.setCurrentState(4);
                    // A declined capture sets the payment to state 4, which approve accepts again.
                    // A later approve can therefore be made on the same payment.
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short)34,
                                            (short)1041);

                    if (Trace.isAnyoneTracing( ))
                    {
                        Trace.traceErrorOccurred("BankServACH",
                                                       "BankServACHPayment: Electronic Check request declined. \n" +
                                                       "\tPRC = 34\n" +
                                                       "\tSRC = 1041\n" +
                                                       "\tReason = " + this.getAuthResponseMsg( ));
                    }

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }


//              COMMUNICATION ERRORS - RETRY.
                case 30000:
                case 30002:
                case 30003:
                case 30011:
                case 30012:
                {
//                  Increment the retry count and attempt to insert into the
//                  timer queue.
                    boolean result = pendingOperation.addOperationToTimerQueue( );
                    // The pending operation is not deleted in either branch, unlike every other
                    // outcome in this switch.
                    if (result)
                    {
//                      The operation will be retried.
                        response.setReturnCodes((short)1,
                                                (short)205);

                        if (Trace.isAnyoneTracing( ))
                        {
                            Trace.traceErrorOccurred("BankServACH",
                                                           "BankServACHPayment: Communication failure "
                                                     + "while trying to capture payment. "
                                                     + "The operation will be retried later.  \n" +
                                                     "\tPRC = 1\n" +
                                                     "\tSRC = 205\n" +
                                                     "\tBankServACHNetworkException returnCode = " +
                                                     returnCode);
                        }

                    }
                    else
                    {
//                      The maximum number of attempts has been reached.
                        response.setReturnCodes((short)12,
                                                returnCode);

                        // Once the retries are exhausted, the capture is abandoned and the payment
                        // returns to approved, so a new deposit can be requested.
                        frameworkPayment.setCurrentState(1);
                        frameworkOrder.setCurrentState(saveOrderState);

                        if (Trace.isAnyoneTracing( ))
                        {
                            Trace.traceErrorOccurred("BankServACH",
                                                           "BankServACHPayment: Communication failure "
                                                     + "while trying to capture payment. "
                                                     + "The retry limit has been exhausted.  \n" +
                                                     "\tPRC = 12\n" +
                                                     "\tSRC = " + returnCode);
                        }
                    }
                    break;
                }


//              CONNECTION FAILURE
                case 30001:
                {
                    // A connection failure is not retried, unlike the communication error group.
                    // The payment returns to approved.
                    frameworkPayment.setCurrentState(1);
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short)12,
                                            (short)30001);

                    if (Trace.isAnyoneTracing( ))
                    {
                        Trace.traceErrorOccurred("BankServACH",
                                                       "BankServACHPayment: Connection failure while trying "
                                                     + "to capture payment. \n" +
                                                     "\tPRC = 12\n" +
                                                     "\tSRC = 30001");
                    }

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }


//              MESSAGE FORMAT ERRORS
                case 30004:
                case 30005:
                case 30006:
                case 30007:
                case 30008:
                case 30009:
                case 30010:
                case 30013:
                {
                    frameworkPayment.setCurrentState(1);
                    frameworkOrder.setCurrentState(saveOrderState);

                    // All message format codes are reported under the single secondary code 30014,
                    // whichever case matched.
                    response.setReturnCodes((short)15,
                                            (short)30014);

                    if (Trace.isAnyoneTracing( ))
                    {
                        Trace.traceErrorOccurred("BankServACH",
                                                       "BankServACHPayment: Electronic Check message "
                                                     + "format error. \n" +
                                                     "\tPRC = 15\n" +
                                                     "\tSRC = 30014");
                    }

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }


//              UNEXPECTED / UNKNOWN RETURN CODE
                default:
                {
                    frameworkPayment.setCurrentState(1);
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short)15,
                                            (short)4);
                    if (Trace.isAnyoneTracing( ))
                    {
                        Trace.traceErrorOccurred("BankServACH",
                                                       "BankServACHPayment: Payment capture received "
                                                 + "an unexpected return code. Return code = " + returnCode + "\n" +
                                                 "\tPRC = " + 15 + "\n" +
                                                 "\tSRC = " + 4);
                    }

//                  Clean up the tracking object.
                    Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
                    pendingOperation = null;
                    break;
                }
            }   // end SWITCH
        }

//      Pass along any exception objects.
        catch (ETillAbortOperation abortException)
        {
            // An abort from the account call is turned into response codes rather than rethrown.
            // The payment goes back to approved, the order goes back to its saved state, and the
            // tracking row is removed.
            frameworkPayment.setCurrentState(1);
            frameworkOrder.setCurrentState(saveOrderState);

            response.setReturnCodes(abortException.getPrimaryRC( ),
                                    abortException.getSecondaryRC( ));
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment: Payment capture received "
                                               + "an unexpected return code. \n" +
                                               "\tPRC = " + abortException.getPrimaryRC( ) + "\n" +
                                               "\tSRC = " + abortException.getSecondaryRC( ));
            }

//          Clean up the tracking object.
            Supervisor.getThreadCommitPoint( ).addToDeleteList(pendingOperation);
            pendingOperation = null;
        }

//      Put the payment and order back in the commit queue.
        finally
        {
            // This runs on every path, including the abort catch, so the final payment and order
            // states are always scheduled for the next commit.
            Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkPayment);
            Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkOrder);
        }


        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH", "BankServACHPayment.capturePayment()");
        }
    }


    /**
      Closes the payment by setting the state to closed.
    */

    public void closePayment( )
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH",
                                     "BankServACHPayment.closePayment()");
        }

//      Verify that the payment is in the deposited state.
        if (frameworkPayment.getCurrentState( ) != 2)
        {
            if (Trace.isAnyoneTracing( ))
            {
                Trace.traceErrorOccurred("BankServACH",
                                               "BankServACHPayment ClosePayment was requested but the payment "
                                             + "is not in PAYMENT_DEPOSITED state.\n\tPRC    = 11"
                                             + "\n\tSRC    = 205\n\tState  = "
                                             + frameworkPayment.getCurrentState( ));
            }

//          Log the error.
            Vector parms = new Vector( );
            parms.addElement(frameworkPayment.getMerchantName( ));
            parms.addElement(frameworkPayment.getBatchNumber( ));
            parms.addElement(frameworkPayment.getOrderNumber( ));
            parms.addElement(frameworkPayment.getTransactionNumber( ));
            parms.addElement(Integer.toString(frameworkPayment.getCurrentState( )));

            ErrorLog.log("BankServACH", "5006", parms);
            throw new ETillCassetteException(ErrorLog.lookupMessage("BankServACH", "5006", parms));
        }

//      Close the payment.
        frameworkPayment.setCurrentState(3);

//      Mark the eTill payment object to be updated at the next commit.
        Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkPayment);

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH",
                                    "BankServACHPayment.closePayment()");
        }
    }


    // **********************************************************************
    //   Common methods.
    // **********************************************************************

    /**
      Records the operation attempt in a pending operation object and
      commits it together with the payment and order.
    */


    private void logAttempt(BankServACHAccount cassetteAccount,
                            Order frameworkOrder,
                            APIRequest serverRequest) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionEntry("BankServACH", "BankServACHPayment.logAttempt()");
        }

        // A null pendingOperation means this is a first attempt, so a row is created. A non-null
        // one was passed in by a retried deposit or reversal, so its retry information is updated
        // instead of inserting a second row for the same key.
        if (pendingOperation == null)
        {
//          This is a new operation.  Create a pending operation object and
//          schedule it to be created.
            pendingOperation = new BankServACHPendingOperation(frameworkPayment.getMerchantNumber( ),
                                                        cassetteAccount.getAccountNumber( ),
                                                        frameworkPayment.getOrderNumber( ),
                                                        frameworkPayment.getTransactionNumber( ),
                                                        serverRequest);

            Supervisor.getThreadCommitPoint( ).addToCreateList(pendingOperation);
        }
        else
        {
//          The operation is being retried.  The retry info is updated
//          and the entry is marked to be updated at the next commit.
            pendingOperation.updateRetryInfo( );
            Supervisor.getThreadCommitPoint( ).addToUpdateList(pendingOperation);
        }

//      Mark the eTill payment and order objects for update at next commit.
        Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkPayment);
        Supervisor.getThreadCommitPoint( ).addToUpdateList(frameworkOrder);

//      Explicit commit.
        Supervisor.getThreadCommitPoint( ).commit( );

        if (Trace.isAnyoneTracing( ))
        {
            Trace.traceFunctionExit("BankServACH", "BankServACHPayment.logAttempt()");
        }
    }


    /**
      Returns TRUE if the immediate deposit flag is set.
      Returns FALSE otherwise.
    */

    private boolean autoDeposit(OrderRequest orderRequeset)
    {
        boolean deposit = false;

//      Check the appropriate request object for the deposit flag.
        if (orderRequeset instanceof AcceptPaymentRequest)
        {
            AcceptPaymentRequest acceptPaymentObj = (AcceptPaymentRequest)orderRequeset;
            deposit = acceptPaymentObj.getDepositFlag( );
        }
        else if (orderRequeset instanceof ApproveRequest)
        {
            ApproveRequest approveObj = (ApproveRequest)orderRequeset;
            deposit = approveObj.getDepositFlag( );
        }

        return deposit;
    }


    /**
      Returns the amount that should be deposited based on the request object
      or the payment object.
    */

    private int depositAmount(OrderRequest orderRequest, Payment payment)
    {
        int amount = 0;

//      Payment transaction requests carry their own amount.
        if (orderRequest instanceof PaymentTransactionRequest)
        {
            PaymentTransactionRequest paymentRequest = (PaymentTransactionRequest)orderRequest;
            amount = paymentRequest.getAmount( ).getAmount( );
        }
        else
        {
            amount = payment.getAmount( );
        }

        return amount;
    }


    /**
      Doubles single quotes so the value can be placed inside a quoted SQL literal.
    */

    private static String quoteSql(String value)
    {
        // Doubling each quote keeps a value such as O'Neil inside its quoted literal as O''Neil. A
        // null value stays null.
        return (value == null) ? null : value.replace("'", "''");
    }

    // **********************************************************************
    //   Public get/set methods.
    // **********************************************************************


    public Payment getFrameworkPayment( )
    {
        return frameworkPayment;
    }


    public String getAuthResponseCode( )
    {
        return authResponseCode;
    }

    public String getAuthResponseMsg( )
    {
        return authResponseMsg;
    }

    public String getTrxReferenceNum( )
    {
        return trxReferenceNum;
    }

    public String getApprovalCode( )
    {
        return approvalCode;
    }

    public String getMerchantTrxID( )
    {
        return merchantTrxID;
    }

    public String getTransactionStatus( )
    {
        return transactionStatus;
    }

    public int getPaymentState( )
    {
        return paymentState;
    }



    public void setAuthResponseCode(String str)
    {
        authResponseCode = str;
    }

    public void setAuthResponseMsg(String str)
    {
        authResponseMsg = str;
    }

    public void setTrxReferenceNum(String str)
    {
        trxReferenceNum = str;
    }

    public void setApprovalCode(String str)
    {
        approvalCode = str;
    }

    public void setMerchantTrxID(String str)
    {
        merchantTrxID = str;
    }

    public void setTransactionStatus(String str)
    {
        transactionStatus = str;
    }

    public void setPaymentState(int i)
    {
        paymentState = i;
    }


    public String toString( )
    {
        StringBuffer outputBuffer = new StringBuffer( );

        outputBuffer.append("MerchantName      = " + frameworkPayment.getMerchantName() + "\n");
        outputBuffer.append("OrderNumber       = " + frameworkPayment.getOrderNumber() + "\n");
        outputBuffer.append("TransactionNumber = " + frameworkPayment.getTransactionNumber() + "\n");
        outputBuffer.append("approvalCode      = " + approvalCode + "\n");
        outputBuffer.append("authResponseCode  = " + authResponseCode + "\n");
        outputBuffer.append("authResponseMsg   = " + authResponseMsg + "\n");
        outputBuffer.append("trxReferenceNum   = " + trxReferenceNum + "\n");
        outputBuffer.append("merchantTrxID     = " + merchantTrxID + "\n");
        outputBuffer.append("transactionStatus = " + transactionStatus + "\n");
        outputBuffer.append("paymentState      = " + paymentState + "\n");

        return outputBuffer.toString( );
    }
}
